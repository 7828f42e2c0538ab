package org.zalvotix.admin.web

/**
 * The brake on the bar's self-injection: injections must be at least [gapMs] apart, and no
 * more than [maxInARow] may run without a confirmed sign-in between them.
 *
 * [streak] counts the injections since the last confirmed sign-in.
 */
internal class ResignGate(
    private val gapMs: Long = 20_000,
    private val maxInARow: Int = 3
) {
    private var last: Long? = null
    private var streak = 0

    /** True when the brake says an injection may run now; counts it when it does. */
    fun allow(now: Long): Boolean {
        val prev = last
        // A refused call neither moves last nor counts, so only injections that ran set the gap.
        if (prev != null && now - prev < gapMs) return false
        // With the defaults, calls at 0s, 20s and 40s pass; a fourth is refused until signedIn()
        // clears the streak.
        if (streak >= maxInARow) return false
        last = now
        streak++
        return true
    }

    /** A sign-in was seen to finish: the rolls that led there stop counting. */
    fun signedIn() {
        streak = 0
    }
}
