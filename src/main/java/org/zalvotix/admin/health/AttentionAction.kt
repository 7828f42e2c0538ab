package org.zalvotix.admin.health

/**
 * One tap-to-fix action suggested for a problem. [kind] names what to do, with
 * [app], [tool], [key] or [url] as its target. [then] is an optional follow-up
 * action.
 */
class AttentionAction(
    val kind: String,
    val label: String,
    val app: String?,
    val tool: String?,
    val key: String?,
    val url: String?,
    val then: AttentionAction? = null,
)
