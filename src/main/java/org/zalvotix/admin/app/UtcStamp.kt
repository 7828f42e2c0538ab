package org.zalvotix.admin.app

/**
 * Timestamp formatting done by hand from epoch milliseconds.
 */
object UtcStamp {
    /** `2001-09-09 01:46`, UTC, via a days-to-civil-date conversion. */
    fun stamp(ms: Long): String {
        // Floor division puts times before 1970 on the earlier day, with a time of day that is
        // never negative.
        val days = Math.floorDiv(ms, 86_400_000L)
        val secs = Math.floorMod(ms, 86_400_000L)
        // Counts days from 0000-03-01, which puts each leap day at the end of its year.
        var z = days + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        // Years here start in March, so January and February belong to the next calendar year.
        if (m <= 2) z = y + 1 else z = y
        val h = secs / 3_600_000
        val mi = (secs / 60_000) % 60
        return "$z-${pad(m)}-${pad(d)} ${pad(h)}:${pad(mi)}"
    }

    /** The [stamp] in compact form, `20010909T0146`, followed by `00`
     *  for the seconds. */
    fun stsId(ms: Long): String =
        stamp(ms).replace("-", "").replace(" ", "T").replace(":", "") + "00"

    private fun pad(n: Long): String = n.toString().padStart(2, '0')
}
