package org.zalvotix.admin.status

/** The 10-minute "busy" rule. */
object Busy {
    /** CPU percent at or above which a sample counts as busy. */
    const val PCT = 85

    /** Busy for this long in a row is a noteworthy event worth a notification. */
    const val WINDOW_MS = 600_000L

    /** How long we keep samples; longer than [WINDOW_MS] so the window can fill. */
    const val KEEP_MS = 900_000L

    /** Build one sample from a server's latest reading. */
    fun sample(st: ServerStatus, now: Long): CpuSample =
        CpuSample(now, st.cpuPct, st.load1, st.cpus, st.topProcs.firstOrNull()?.let { "${it.cmd}${if (it.pct > 0) " (${it.pct}% of a core)" else ""}" })

    /** Add a sample then drop what is older than [KEEP_MS]. */
    fun keep(history: List<CpuSample>, s: CpuSample): List<CpuSample> =
        (history + s).filter { s.at - it.at <= KEEP_MS }

    /**
     * True when [history] covers the last [windowMs] and every reading in it was busy. [slackMs] lets
     * a reading nearly but not exactly [windowMs] old still count.
     */
    fun sustained(history: List<CpuSample>, now: Long, windowMs: Long = WINDOW_MS, slackMs: Long = 90_000L): Boolean {
        val w = history.filter { now - it.at <= windowMs }
        // One reading cannot show a streak.
        if (w.size < 2) return false
        // The oldest reading in the window must be at least 510 s old (600 000 − 90 000). Five
        // minutes of samples is not enough.
        if (now - w.minOf { it.at } < windowMs - slackMs) return false
        // A single calm reading anywhere in the window stops the alert.
        return w.all { it.busy }
    }
}
