package org.zalvotix.admin.health

import org.zalvotix.admin.vpn.VpnDevice

/**
 * How long a key has been in use. The box reports the time the key
 * changed; for rows without it the creation time anchors it.
 */
object KeyAge {

    /** The cutoffs offered, in days. */
    val CHOICES = listOf(30, 60, 90, 180)

    /** The minimum core version that reports key change times. */
    const val NEEDS = "0.10.59"

    /** The line the UI shows when the box is too old to report a key's age. */
    const val NEEDS_TEXT = "Needs ZalvoTix $NEEDS"

    /** One day, in milliseconds. */
    const val DAY = 86_400_000L

    /** The epoch-millisecond time this key has been in use since, whichever
     *  column the core filled. */
    fun since(d: VpnDevice): Long =
        if (d.keyChangedAt > 0) d.keyChangedAt else d.createdAt

    /** How long ago that was, spoken small. */
    fun ago(ms: Long, now: Long): String {
        // Whole days, rounded toward zero. A time in the future gives zero or less, which reads
        // "today".
        val days = ((now - ms) / DAY).toInt()
        return when {
            days <= 0 -> "today"
            days == 1 -> "yesterday"
            // From 60 days the count switches to months of 30 days. Example: 75 days reads "2
            // months ago".
            days < 60 -> "$days days ago"
            else -> "${days / 30} months ago"
        }
    }

    /** The sentence for one device: how long this key has been in use. The
     *  words follow what the box actually knows. */
    fun line(d: VpnDevice, now: Long): String = when {
        // A refresh stamped by the box.
        d.keyChangedAt > 0 -> "Refreshed ${ago(d.keyChangedAt, now)}"
        // No refresh on record: all the box can say is when it was made.
        d.createdAt > 0 -> "Made ${ago(d.createdAt, now)}, not refreshed since"
        // Neither column is filled.
        else -> "Not recorded"
    }

    /** Whether the key has been in use past the cutoff. */
    fun due(d: VpnDevice, now: Long, days: Int): Boolean {
        // A key change time, when present, wins over the creation time.
        val since = since(d)
        // With no time recorded, the age is unknown, so the key is never due.
        if (since <= 0) return false
        // Strictly past the cutoff, so exactly that many days is not yet due.
        return now - since > days * DAY
    }
}
