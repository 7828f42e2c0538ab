/*
 * Turns device counts and connection state into display text, plus a palette colour for the tag.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.model.plural

/**
 * Wording for devices: the device count, a status tag with its colour, and a one-line status.
 */
object DeviceWords {
    fun count(n: Int, connected: Int): String = when {
        // For example, count(3, 0) falls back to the plural wording, while count(3, 2) gives "2 of
        // 3 connected".
        connected == 0 -> plural(n, "device")
        else -> "$connected of $n connected"
    }

    fun tag(connected: Boolean, busy: Boolean): Pair<String, Color> = when {
        // Busy is checked first, so a connected device that is busy still reads Working….
        busy -> "Working…" to Lp.cyan
        connected -> "Connected" to Lp.green
        else -> "Not connected" to Lp.muted
    }

    /**
     * A null owner drops out of the list, leaving only the status phrase.
     */
    fun line(connected: Boolean, lastSeenMs: Long?, now: Long, owner: String?, app: Boolean): String =
        listOfNotNull(
            when {
                connected -> "On the private network · seen now"
                lastSeenMs != null -> "Seen ${KeyAge.ago(lastSeenMs, now)}"
                app -> "Signed in on the app"
                else -> "Not connected yet"
            },
            owner,
        ).joinToString(" · ")
}
