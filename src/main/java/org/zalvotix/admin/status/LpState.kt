package org.zalvotix.admin.status

import org.zalvotix.admin.model.VpnPeer

/**
 * The decoded server state that the Status tab reads. Kept as a pure, Android-free data class.
 *
 * Every field is null when absent.
 */
data class LpState(
    val restartNeeded: Boolean? = null,
    val engineUpdateWaiting: Boolean? = null,
    val osUpdateResult: String? = null,
    val osUpdateMode: String? = null,
    val crowdsecInstalled: Boolean? = null,
    val crowdsecRunning: Boolean? = null,
    val crowdsecAlerts24h: Int? = null,
    val crowdsecDecisions: Int? = null,
    val vpnPeers: List<VpnPeer>? = null,
    val vpnPort: Int? = null,
    val vpnOn: Boolean? = null,
    val vpnSubnet: String? = null,
)
