package org.zalvotix.admin.health

/** Date helpers. */
object Iso {

    /** An ISO date-time as epoch milliseconds, read with no library; any offset is ignored. */
    fun parse(s: String?): Long? {
        // Null, or text with no date-time in it, gives null. Text around the match is ignored.
        val m = RX.find(s ?: return null) ?: return null
        val (y, mo, d, h, mi, se) = m.destructured
        val days = daysFromCivil(y.toInt(), mo.toInt(), d.toInt())
        // The fields are read as UTC.
        return (days * 24 + h.toInt()) * 60 * 60 * 1000L +
            mi.toInt() * 60 * 1000L + se.toInt() * 1000L
    }

    private val RX = Regex("""(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2}):(\d{2})""")

    // Days since 1970-01-01 in the proleptic Gregorian calendar; exact and integer-only.
    fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // The year is counted from March, so that 29 February falls at its end. Example:
        // 1970-01-01 gives 0.
        val y = if (m <= 2) y0 - 1 else y0
        // Kotlin's / truncates, so years below zero step down to floor the era.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe.toLong() * 365 + yoe / 4 - yoe / 100 + doy
        return era.toLong() * 146097 + doe - 719468
    }

    /** Whole days from a past moment to now, rounded down. */
    fun daysBetween(thenMs: Long, nowMs: Long): Int {
        val delta = nowMs - thenMs
        // Floors in both directions. Example: -1 ms gives -1.
        return (if (delta >= 0) delta / 86_400_000L else -((-delta + 86_399_999L) / 86_400_000L)).toInt()
    }
}
