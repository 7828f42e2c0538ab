package org.zalvotix.admin.status

/**
 * Per-endpoint poll gating. Tracks consecutive transient failures; the caller decides what counts
 * as transient. A definitive failure is stopped via [stop] with no retry, and re-armed only via
 * [reset].
 *
 * Pure, with an injected now, so it's unit-testable.
 */
class PollGate {
    var failures: Int = 0
        private set
    var stopped: Boolean = false
        private set
    private var nextAt: Long = 0L

    /**
     * A stop overrides the schedule. nextAt of 0 allows an immediate poll.
     */
    fun canPoll(now: Long): Boolean = !stopped && now >= nextAt

    fun success() {
        failures = 0; nextAt = 0L
    }

    /** Record one transient failure and schedule the next attempt via [Backoff]. */
    fun transient_(now: Long, intervalMs: Long) {
        failures += 1
        // Each consecutive transient failure raises the count passed to Backoff. Only success or
        // reset zeroes it.
        nextAt = now + Backoff.delayMs(failures, intervalMs)
    }

    /** A definitive failure: stop polling until an explicit [reset]. */
    fun stop() {
        // failures and nextAt stay as they are, so only reset re-arms polling.
        stopped = true
    }

    /** Clear the failure count and the stop, and allow polling again. */
    fun reset() {
        failures = 0; stopped = false; nextAt = 0L
    }
}
