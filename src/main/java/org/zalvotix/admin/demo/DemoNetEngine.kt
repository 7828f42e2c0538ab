package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.NetEngine
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.NetStat

/**
 * An engine in demo mode: nothing reaches a socket or a process. It
 * remembers the answer to the last apply and reports it as its status.
 */
class DemoNetEngine(override val kind: String) : NetEngine {
    /**
     * Before any apply, status returns this bare successful answer.
     */
    private var last = EngineAnswer(true)
    override fun setupNeeded(): String? = null
    override fun status(): EngineAnswer = last
    /**
     * Each call replaces the stored answer; upstream is ignored, and an empty nets list gives an
     * empty stat list.
     */
    override fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer {
        // Pretend every requested net came up, with a fixed timestamp
        last = EngineAnswer(true, null, nets.map { NetStat(it.id, true, null, null, 1_793_960_400_000L) })
        return last
    }
}
