package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetInfo
import org.zalvotix.admin.vpn.NetSpec

/**
 * The platform's VPN engine. Most operations have no-op defaults so targets
 * without an engine only need to supply [kind], [setupNeeded], [apply] and [status].
 */
interface NetEngine {
    /** True unless the engine's kind is "none". */
    val available: Boolean get() = kind != "none"

    /** What kind of engine this is, e.g. "android" or "none". */
    val kind: String

    /** Whether traffic to LAN hosts follows the tunnel's routes; true for the Android engine. */
    val lanByRoutes: Boolean get() = kind == "android"

    /** Null when the engine is ready, otherwise the reason it is not. */
    fun setupNeeded(): String?

    /** Bring up the given networks with the given upstream list. */
    fun apply(nets: List<NetSpec>, upstream: List<String> = emptyList()): EngineAnswer

    /** Current state of the tunnels. */
    fun status(): EngineAnswer

    /** Ask for the engine's setup; the default reports failure. */
    fun requestSetup(then: (Boolean) -> Unit) { then(false) }

    /** State of another app competing for the VPN, or NONE. */
    fun partner(): PartnerState = PartnerState.NONE

    /** Open the partner app; false by default. */
    fun openPartner(allow: Boolean): Boolean = false

    /** Pass per-network info to the engine; ignored by default. */
    fun describe(info: Map<String, NetInfo>) {}

    /** Switch on the networks with these ids; ignored by default. */
    fun switchOn(ids: Set<String>) {}
}
