/*
 * Serializable record pairing a title with text mode and kind.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Missing mode or kind fields decode to these defaults.
 */
@Serializable
data class NetInfo(
    val title: String,
    val mode: String = "AUTO",
    val kind: String = "config",
)
