package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A record of a notice, with the time [at] it was recorded, its [title] and [body].
 *
 * [read] tells whether the notice has been marked as read.
 */
@Serializable
data class LocalNotice(
    val id: String,
    val at: Long,
    val title: String,
    val body: String = "",
    val read: Boolean = false,
)
