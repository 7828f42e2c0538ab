package org.zalvotix.admin.status

/**
 * Client-side rate limit gate. Pure, with injected epoch-ms, so it's unit-testable.
 *
 *   - GLOBAL: allow at most [maxPerWindow] reads across everything in the trailing [windowMs].
 *   - PER-KEY: don't re-fire the same [key] within [sameGapMs] of its last allowed read.
 */
class RateLimit(
    private val maxPerWindow: Int = 4,
    private val windowMs: Long = 60_000L,               // the rolling minute
    private val sameGapMs: Long = 30 * 60_000L,         // min gap for the same key
) {
    /**
     * With the defaults, a fifth read within 60 s is denied, and the same key is denied for 30
     * minutes.
     */
    private val recent = ArrayList<Long>()              // allowed-read times (for the window count)
    private val last = HashMap<String, Long>()          // last allowed time per key (same-key gap)

    /**
     * Returns true and records the read if it is allowed now; false if it must be denied (either the
     * global window is full or this [key] fired within [sameGapMs]).
     */
    fun allow(key: String, now: Long): Boolean {
        // Pruning on every call, and adding only below the cap, keeps recent at no more than
        // maxPerWindow entries.
        recent.removeAll { now - it >= windowMs }       // drop timestamps that aged out of the window
        val lastKey = last[key]
        // The per-key check runs first. A denied call records nothing and uses no global slot.
        if (lastKey != null && now - lastKey < sameGapMs) return false       // same key too soon
        if (recent.size >= maxPerWindow) return false                        // global cap reached
        recent.add(now)
        last[key] = now
        return true
    }
}
