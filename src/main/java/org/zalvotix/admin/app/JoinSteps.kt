package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Number of steps in the join timeline.
private const val JOIN_STEP_COUNT = 4

/**
 * The step timeline shown while a device joins a new server. A step reads as
 * DONE only once a later step was reached, so a slow step is shown as still running.
 */
internal class JoinSteps(val network: Boolean = true, val device: String = "phone") {
    enum class Mark { WAITING, NOW, DONE, FAILED }

    /** How many steps this timeline has, on either path. */
    val size: Int = JOIN_STEP_COUNT

    fun labels(server: String): List<String> = listOf(
        if (server.isBlank()) "Reaching the server" else "Reaching $server",
        if (network) "Checking your code and setting up this $device's private connection"
        else "Checking your code",
        "Saving its keys",
        "Connecting",
    )

    /** The one line a tile needs to explain its own wait, or null. */
    fun hint(step: Int): String? =
        if (step == 1 && network) "This takes up to a minute." else null

    // Index of the step in flight: -1 before start, size once finished.
    var at by mutableStateOf(-1)
        private set

    // Whether the step in flight stopped.
    var failed by mutableStateOf(false)
        private set

    // when the active step began; 0 until the first step starts
    var since by mutableStateOf(0L)
        private set

    /**
     * Steps below [at] are DONE, so with at = 2 steps 0 and 1 are DONE, step 2 is NOW or FAILED,
     * and step 3 is WAITING. Once finished, every step is DONE.
     */
    fun markOf(step: Int): Mark = when {
        step < at -> Mark.DONE
        step == at && failed -> Mark.FAILED
        step == at -> Mark.NOW
        else -> Mark.WAITING
    }

    val finished: Boolean get() = at >= size

    /** Move the timeline forward, unless it has stopped. A moved step restarts
     *  the clock; failure does not, so the failed row keeps the time it spent. */
    private fun to(step: Int, now: Long) {
        // Drops repeated or late calls, such as sent after accepted, and holds everything once
        // failed until start.
        if (failed || step <= at) return
        at = step
        since = now
    }

    /**
     * failed is cleared and at reset to -1 first, or to(0) would return without moving.
     */
    fun start(now: Long) { failed = false; at = -1; to(0, now) }
    fun sent(now: Long) = to(1, now)
    fun accepted(now: Long) = to(2, now)
    fun saved(now: Long) = to(3, now)
    /**
     * Jumps past the last index to size, so finished turns true.
     */
    fun connected(now: Long) = to(size, now)

    /** Fail the step in flight and stop the clock. No-op on a finished timeline. */
    fun fail() { if (at in 0 until size) failed = true }

    companion object {
        /** A running time in milliseconds as m:ss. Clamped so a negative
         *  duration reads 0:00 instead of printing a negative. */
        fun elapsed(ms: Long): String {
            // 125000 ms gives 2:05.
            val s = (ms / 1000).coerceAtLeast(0)
            return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }
    }
}
