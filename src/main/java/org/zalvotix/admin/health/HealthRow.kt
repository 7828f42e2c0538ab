package org.zalvotix.admin.health

/**
 * fix, reason and waitingFor stay null when the row has none of them.
 */
class HealthRow(
    val id: String,
    val title: String,
    val light: Light,
    val detail: String,
    val restart: Boolean = false,
    /** The action that fixes it, if there is one. */
    val fix: AttentionAction? = null,
    val reason: String? = null,
    /** What this row is waiting on, if anything. */
    val waitingFor: String? = null,
)
