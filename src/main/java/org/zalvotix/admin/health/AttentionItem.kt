package org.zalvotix.admin.health

/**
 * One problem to handle. [app] is the app it belongs to, [appsWaiting] the apps
 * it is holding up, and [action] the fix when there is one.
 */
class AttentionItem(
    val id: String,
    val app: String,
    val name: String,
    val severity: String,
    val reason: String,
    val appsWaiting: List<String>,
    val action: AttentionAction?,
)
