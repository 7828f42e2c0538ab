package org.zalvotix.admin.status

/**
 * One reading of how hard a server works. [pct] is the CPU percent, [load1] the 1-minute load
 * average, [cpus] the core count, so busy means flat out, not merely warm: CPU at 85%+, or load
 * reaching the number of cores. [top] names the busiest process, if it gave a name.
 */
data class CpuSample(
    val at: Long,
    val pct: Int?,
    val load1: Double?,
    val cpus: Int?,
    val top: String?,
) {
    /**
     * Either test is enough. Load 4.0 on 4 cores is busy even at 50% CPU. The load test is skipped
     * when cpus is missing or zero.
     */
    val busy: Boolean
        get() = (pct != null && pct >= Busy.PCT) ||
            (load1 != null && cpus != null && cpus > 0 && load1 >= cpus)
}
