package org.zalvotix.admin.health

import org.zalvotix.admin.model.UptimeDay
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/**
 * The weekly digest: the daily uptime rollup it is summed from, the weekly
 * schedule, and the plain-English writer.
 *
 * Uptime is counted in whole days.
 */
object Weekly {

    /** Whole days are the granularity. */
    const val DAY = 86_400_000L

    /** Days of rollup kept; older days are dropped by [add]. */
    const val KEEP_DAYS = 30

    /**
     * floorDiv keeps times before the epoch on the earlier day. The offset moves UTC into the
     * local day, so 23:00 UTC at +2h counts as the next day.
     */
    fun dayOf(ms: Long, offsetMs: Long): Int = Math.floorDiv(ms + offsetMs, DAY).toInt()

    /** Weekday of a day counted from the Unix epoch, with Monday as 0. */
    fun weekday(day: Int): Int = Math.floorMod(day + 3, 7)

    /** The next Monday 08:00 local time that comes after [lastSent], as UTC millis. */
    fun nextDue(lastSent: Long, offsetMs: Long): Long {
        val shifted = lastSent + offsetMs; var day = Math.floorDiv(shifted, DAY)
        while (true) {
            // The candidate is in local time and has the offset taken off on return. A send at
            // exactly Monday 08:00 moves on to the following Monday. The loop ends within eight
            // days.
            val candidate = day * DAY + 8 * 3_600_000
            if (weekday(day.toInt()) == 0 && candidate > shifted) return candidate - offsetMs
            day++
        }
    }

    /** Count one check into its day of a rollup, and drop anything older than the keep window. */
    fun add(list: List<UptimeDay>, day: Int, up: Boolean): List<UptimeDay> {
        val out = list.toMutableList(); val i = out.indexOfLast { it.day == day }
        // Every check raises the total. Only an up check raises the up count.
        if (i >= 0) out[i] = UptimeDay(day, out[i].up + if (up) 1 else 0, out[i].total + 1) else
            out.add(UptimeDay(day, if (up) 1 else 0, 1))
        // The window is (day − 30, day], so day 100 keeps days 71..100. Later days are kept too.
        return out.sortedBy { it.day }.filter { it.day > day - KEEP_DAYS }
    }

    /** Uptime as a percentage over the last [days], or null when there was no measuring. */
    fun uptime(list: List<UptimeDay>, today: Int, days: Int): Double? {
        // With days = 7 this covers today and the six days before it.
        val window = list.filter { it.day > today - days &&
          it.day <= today }
        val total = window.sumOf { it.total }
        return if (total == 0) null else 100.0 * window.sumOf { it.up } / total
    }

    /**
     * Values from 99.95 up would round to 100.0, so they print as "100%". A value of 99.94 prints
     * as "99.9%".
     */
    fun pct(p: Double): String = if (p >= 99.95) "100%" else Fmt.fixed(p, 1) + "%"

    /**
     * The week's title and body as plain sentences.
     *
     * [counts] carries down / restarted / keys / ports for the week.
     */
    fun compose(rows: List<WeekRow>, counts: Map<String, Int>): Pair<String, String> {
        val measured = rows.filter { it.uptimePct != null }
        val shaky = measured.filter { it.uptimePct!! <
          99.9 }
        val uptimeLine = when {
            measured.isEmpty() -> "There were not enough looks this week to say how they did."

            shaky.isEmpty() -> if (measured.size == 1) "${measured[0].name} was up the whole week." else
              "All ${measured.size} servers were up the whole week."

            else -> shaky.take(2).joinToString(" ") {
                "${it.name} was up ${pct(it.uptimePct!!)} of the week."
            } +
              if (shaky.size > 2) " ${shaky.size - 2} more were below 99.9%." else ""
        }
        // A missing or zero "down" count drops the line. "restarted" is worded as all of the apps
        // when it equals down, and otherwise as a bare count.
        val downLine = counts["down"]?.takeIf { it > 0 }?.let { down ->
            val fixed = counts["restarted"] ?: 0
            "${if (down == 1) "1 app or service went down" else "$down apps or services went down"}" +
              if (fixed > 0) " and ${if (fixed == down) if (down == 1) "was restarted for you." else
                      "were restarted for you."
                  else "$fixed were restarted for you."}"
              else "."
        }
        val newStuff = listOfNotNull(counts["keys"]?.takeIf { it > 0 }?.let {
            "${plural(it, "new SSH key")}"
        }, counts["ports"]?.takeIf { it > 0 }?.let { "${plural(it, "new open port")}" })
            .takeIf { it.isNotEmpty() }?.let { "${it.joinToString(" and ")}${if (it.size == 1 && it[0].startsWith("1 ")) " was noticed." else " were noticed."}" }
        val updates = rows.sumOf { it.updates }
        val updateLine = updates.takeIf { it > 0 }?.let {
            if (updates == 1) "1 update is waiting." else "$it updates are waiting."
        }
        val late = rows.filter { it.backupLate }
        val backupLine = if (late.isEmpty()) "Backups are fresh." else "A backup is late on ${late.joinToString(", ") { it.name }}."
        // The title counts rows' downNow, not counts["down"].
        val title = rows.sumOf { it.downNow }.takeIf { it > 0 }?.let {
            "Your servers this week: ${if (it == 1) "something is down now" else "$it things are down now"}"
        } ?: "Your servers this week"
        // Absent lines are dropped, and the backup line is always present.
        return title to listOfNotNull(uptimeLine, downLine, newStuff, updateLine,
            backupLine).joinToString(" ")
    }
}
