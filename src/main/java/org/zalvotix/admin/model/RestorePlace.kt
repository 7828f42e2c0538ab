package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Restore target of a record; only [kind] is required, the rest fall back to empty defaults. */
@Serializable
data class RestorePlace(
    val kind: String,
    val index: Int = -1,
    val name: String = "",
    val host: String = "",
    val port: String = "",
    val user: String = "",
    val path: String = "",
    val boxId: Long = 0,
    val subId: Long = 0,
)
