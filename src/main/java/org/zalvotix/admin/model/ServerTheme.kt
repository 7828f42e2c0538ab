package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Per-server theme: optional accent and background for a server.
 */
@Serializable
data class ServerTheme(
    val id: String,
    val accent: String? = null,
    val background: String? = null,
)
