package org.zalvotix.admin.status

/**
 * Snapshot of a server's state.
 *
 * Most fields are nullable: a null value means it was not reported, and the UI
 * should render "unknown" rather than a fabricated zero.
 */
data class ServerStatus(
    val hostname: String? = null,
    val uptimeSec: Long? = null,
    val load1: Double? = null,
    val load5: Double? = null,
    val load15: Double? = null,
    val cpus: Int? = null,
    val memTotalKb: Long? = null,
    val memAvailKb: Long? = null,
    val swapTotalKb: Long? = null,
    val swapFreeKb: Long? = null,
    val disks: List<DiskUse> = emptyList(),
    val rebootRequired: Boolean = false,
    /** Packages that triggered the restart flag, when known. */
    val rebootPkgs: String? = null,
    val updates: Int? = null,
    val docker: DockerCounts? = null,
    val lp: LpState? = null,
    /** Running app names. null = not reported. */
    val apps: List<String>? = null,
    /** Host CPU busy %, or null if not reported. */
    val cpuPct: Int? = null,
    /** I/O-wait %, or null if not reported. */
    val cpuIowaitPct: Int? = null,
    /** Steal % (cycles the hypervisor took from the VM), or null if not reported. */
    val cpuStealPct: Int? = null,
    /** Top processes; empty if not reported. */
    val topProcs: List<TopProc> = emptyList(),
    /** Box's public IPv4; null when not reported. */
    val publicV4: String? = null,
    /** Box's public IPv6, if it has one; null when not reported. */
    val publicV6: String? = null,
    /** OS pretty name, e.g. "Ubuntu 24.04.3 LTS". */
    val os: String? = null,
    /** When this snapshot was taken. */
    val takenAt: Long = 0L,
) {
    /** The disk that is fullest, for the compact at-a-glance summary. */
    val worstDisk: DiskUse?
        get() = disks.maxByOrNull { it.pct }

    /** Memory used as a percentage, or null if memory was not reported. */
    val memUsedPct: Int?
        get() {
            val total = memTotalKb ?: return null
            val avail = memAvailKb ?: return null
            // A zero or negative total would divide by zero or give a meaningless ratio, so it
            // reads as unknown.
            if (total <= 0) return null
            // Long math keeps avail * 100 from overflowing, and truncating division rounds usage
            // up: total 8,000,000 and avail 2,000,001 give 25, so 75%. The clamp pins avail above
            // total to 0 and negative avail to 100.
            return (100 - (avail * 100 / total)).toInt().coerceIn(0, 100)
        }

    /** Swap used as a percentage, or null if no swap is configured / not reported. */
    val swapUsedPct: Int?
        get() {
            val total = swapTotalKb ?: return null
            val free = swapFreeKb ?: return null
            // A box with no swap reports a total of 0 and lands here, so it shows as unknown
            // rather than 0% used.
            if (total <= 0) return null
            return (100 - (free * 100 / total)).toInt().coerceIn(0, 100)
        }

    /**
     * True if a reboot was flagged, either host-side (reboot-required) or
     * by ZalvoTix.
     */
    val restartNeeded: Boolean
        get() = rebootRequired || (lp?.restartNeeded == true)

    /** Human phrasing of what prompted the restart flag, from the carried packages. */
    val restartReason: String?
        get() = RestartWhy.of(rebootPkgs)

    /** Containers Docker currently reports unhealthy (0 if Docker not reported). */
    val unhealthy: Int
        get() = docker?.unhealthy ?: 0

    /** True if the fullest disk is at or above [DISK_ALERT_PCT]. */
    val diskFull: Boolean
        get() = (worstDisk?.pct ?: 0) >= DISK_ALERT_PCT

    /**
     * "Needs attention" as human reasons for the dashboard card, derived purely
     * from values already in the status.
     */
    fun attention(): List<String> = buildList {
        // Reasons come out in a fixed order: disk, then restart, then unhealthy containers.
        if (diskFull)
            // diskFull can only be true when worstDisk is non-null, because a missing disk falls
            // back to 0, below DISK_ALERT_PCT.
            add("Disk ${worstDisk!!.pct}% full")
        if (restartNeeded) add("Restart needed")
        if (unhealthy > 0) add(
            if (unhealthy == 1) "1 container unhealthy" else "$unhealthy containers unhealthy",
        )
    }

    companion object {
        /** Disk fill percentage at or above which a disk counts as full. */
        const val DISK_ALERT_PCT = 90
    }
}
