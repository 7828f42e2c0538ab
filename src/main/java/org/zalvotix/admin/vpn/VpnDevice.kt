package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * id, name and publicKey have no defaults, so decoding fails without them; every other field may
 * be absent and takes its default.
 */
@Serializable
data class VpnDevice(
    val id: String,
    val name: String,
    /** Device platform. Defaults to "other". */
    val platform: String = "other",
    val publicKey: String,
    val createdAt: Long = 0L,
    val peers: List<DevicePeer> = emptyList(),
    val mullvad: MullvadPeer? = null,
    val revokePending: List<String> = emptyList(),
    /** Last time this device's public key changed. 0 = never. */
    val keyChangedAt: Long = 0L,
    /** Timestamp of the latest refresh request. 0 = no refresh requested. */
    val refreshRequestedAt: Long = 0L,
    /** Who requested the refresh. */
    val refreshRequestedBy: String = "",
    val deviceId: String? = null,
)
