package org.zalvotix.admin.status

object Backoff {
    /** The longest the doubling goes: 10 minutes. */
    const val MAX_MS = 600_000L

    /**
     * How long to wait before probing a server again, given how many probes in a row have failed
     * ([failures]) and the base cadence ([intervalMs]). Doubles each failure, capped at [MAX_MS],
     * and never less than the base (a slower user choice stays slower).
     */
    fun delayMs(failures: Int, intervalMs: Long): Long {
        if (failures <= 0) return intervalMs
        var d = intervalMs
        // Example: a 30 s base with 3 failures gives 240 s, and 5 failures reaches the 600 s cap.
        repeat(failures.coerceAtMost(12)) { d = (d * 2).coerceAtMost(MAX_MS) }
        // A base above the cap is kept as is.
        return d.coerceAtLeast(intervalMs)
    }
}
