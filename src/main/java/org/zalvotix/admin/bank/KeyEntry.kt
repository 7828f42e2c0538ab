package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

/** Public-key metadata only. */
@Serializable
data class KeyEntry(
    val user: String,
    val fp: String,
    val comment: String = "",
    val forced: Boolean = false,
)
