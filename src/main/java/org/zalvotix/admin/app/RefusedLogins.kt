package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import java.util.concurrent.ConcurrentHashMap

/**
 * Backs off from a host that just turned a login away.
 *
 * Holds, per host, how many refusals there were and until when to wait before trying again.
 */
class RefusedLogins {
    private class State(var count: Int, var until: Long)
    private val states = ConcurrentHashMap<String, State>()

    /** Milliseconds left before [id] may be tried again; zero if it may be tried now. */
    fun waitMs(id: String, now: Long): Long =
        (states[id]?.until ?: return 0L).let { (it - now).coerceAtLeast(0L) }

    /** [id] just refused a login. */
    fun refused(id: String, now: Long) {
        // The first refusal makes count 1, so the wait is FIRST_MS.
        val st = states.getOrPut(id) { State(0, 0L) }
        st.count++
        st.until = now + delayMs(st.count)
    }

    /** Forget [id]'s refusals and start counting again. */
    fun cleared(id: String) {
        // After this, the next refusal waits FIRST_MS again.
        states.remove(id)
    }

    companion object {
        const val FIRST_MS = 60_000L
        const val MAX_MS = 30 * 60_000L

        /** Wait after the [count]th refusal: [FIRST_MS], doubling each time, capped at [MAX_MS]. */
        fun delayMs(count: Int): Long {
            var d = FIRST_MS
            // Waits run 1, 2, 4, 8, 16, then 30 minutes from the sixth refusal on; count 0 or
            // below gives FIRST_MS.
            repeat((count - 1).coerceIn(0, 12)) { d = (d * 2).coerceAtMost(MAX_MS) }
            return d.coerceAtMost(MAX_MS)
        }

        /** Message shown while a login is being held back. */
        val WORDS = "Permission denied (publickey). " +
            "${Brand.name} is waiting before it tries this login again, so the server doesn't lock this computer out."
    }
}
