package org.zalvotix.admin.vpn

/**
 * A short window that opens when a consent request is made deliberately.
 */
object EditionAsk {
    private const val WINDOW_MS = 8_000L
    @Volatile private var at: Long = -1L

    /** Records a deliberate request at [now]; [active] holds for [WINDOW_MS] ms after it. */
    fun deliberate(now: Long) { at = now }
    /**
     * Reads as inactive when nothing is recorded (-1) or now is earlier than the recorded time.
     */
    fun active(now: Long): Boolean = at >= 0 && now - at in 0..WINDOW_MS
}
