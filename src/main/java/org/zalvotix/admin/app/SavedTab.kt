package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/**
 * One saved tab: its [url] and [title], plus the optional [serverId],
 * [path] and [owner] it belongs to.
 */
@Serializable
data class SavedTab(
    val url: String = "",
    val title: String = "",
    val serverId: String? = null,
    val path: String? = null,
    val owner: String? = null,
)
