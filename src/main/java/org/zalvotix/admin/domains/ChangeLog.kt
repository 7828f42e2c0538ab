package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/**
 * What the admin did, kept so it can be undone.
 */
@Serializable
data class ChangeLog(
    val at: Long,
    val host: String,
    val summary: String,
    val changes: List<LoggedChange>,
    val undone: Boolean = false,
    /** Whether this entry IS an undo. */
    val wasUndo: Boolean = false,
)
