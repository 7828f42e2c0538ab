package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec

/** No network layer: the app cannot reach LibreVPN here and shows the reason from [setupNeeded]. */
object NoNetEngine : NetEngine {
    /**
     * "none" makes the inherited available and lanByRoutes both false.
     */
    override val kind = "none"
    override fun setupNeeded() = "LibreVPN is not available for this system yet."
    override fun apply(nets: List<NetSpec>, upstream: List<String>) =
        EngineAnswer(false, setupNeeded())
    /**
     * Status answers true while apply always fails with the setupNeeded text.
     */
    override fun status() = EngineAnswer(true)
}
