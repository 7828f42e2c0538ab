package org.zalvotix.admin.ui

import java.time.LocalDate

/**
 * Pure formatting and grouping for the Notifications page. No Compose and no
 * Android, so it is JVM-testable.
 */
object NoticeWords {

    /** Epoch day of a timestamp like 2026-07-18T04:02:00.000Z, -1 if unreadable. */
    fun dayOf(iso: String): Long {
        val g = ISO.find(iso)?.groupValues ?: return -1
        // Digits that match but form no date, such as month 13, make LocalDate.of throw; only a
        // non-match gives -1.
        return LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()).toEpochDay()
    }

    /** HH:MM as written in a timestamp, or "" if unreadable. */
    fun hm(iso: String): String {
        val g = ISO.find(iso)?.groupValues ?: return ""
        return "${g[4]}:${g[5]}"
    }

    /** HH:MM of an epoch-millisecond instant, taken in UTC. */
    fun hm(ms: Long): String {
        // floorMod keeps instants before 1970 in range; e.g. 90_060_000 ms leaves 3_660_000, which
        // is 61 minutes, or "01:01".
        val m = Math.floorMod(ms, 86_400_000L) / 60_000L
        return "%02d:%02d".format(m / 60, m % 60)
    }

    /** "Today", "Yesterday" or day and month for an epoch day; "Earlier" when the day is unknown. */
    fun dayLabel(day: Long, nowMs: Long): String {
        if (day < 0) return "Earlier"
        // Days break at UTC midnight, the same as in dayOf and msOf.
        val today = Math.floorDiv(nowMs, 86_400_000L)
        return when (today - day) {
            0L -> "Today"
            1L -> "Yesterday"
            else -> LocalDate.ofEpochDay(day).let { "${it.dayOfMonth} ${MONTHS[it.monthValue - 1]}" }
        }
    }

    /** The detail line of a notice: its present parts joined by a middle dot. */
    fun line(v: NoticeView, time: String, server: String?): String =
        listOfNotNull(v.versionChip, if (v.checked) "checked \u2713" else null, time.ifBlank { null }, server)
            .joinToString(" \u00b7 ")

    /** Epoch milliseconds of a timestamp, read as UTC and to the minute. -1 if unreadable. */
    fun msOf(iso: String): Long {
        val g = ISO.find(iso)?.groupValues ?: return -1
        // E.g. 1970-01-02T01:30 gives 86_400_000 + 3_600_000 + 1_800_000 = 91_800_000.
        return LocalDate.of(g[1].toInt(), g[2].toInt(), g[3].toInt()).toEpochDay() * 86_400_000L + g[4].toLong() * 3_600_000L + g[5].toLong() * 60_000L
    }

    /** Relative age of atMs against nowMs; in the future or older than six hours, the clock time instead. */
    fun ago(atMs: Long, nowMs: Long): String {
        if (atMs < 0) return ""
        val d = nowMs - atMs
        return when {
            d < 0 -> hm(atMs)
            d < 60_000 -> "Just now"
            // Truncates, so 150_000 ms shows "2 min ago".
            d < 3_600_000 -> "${d / 60_000} min ago"
            d < 6 * 3_600_000 -> "${d / 3_600_000} h ago"
            else -> hm(atMs)
        }
    }

    /**
     * The right-side stamp: the relative age within the last six hours,
     * otherwise the day label and clock time. atMs and nowMs must come from
     * the same clock.
     */
    fun stamp(atMs: Long, nowMs: Long): String {
        if (atMs < 0) return ""
        val d = nowMs - atMs
        // Future instants also take the day-label form.
        return if (d >= 0 && d < 6 * 3_600_000) ago(atMs, nowMs)
        else "${dayLabel(Math.floorDiv(atMs, 86_400_000L), nowMs)} ${hm(atMs)}"
    }

    /**
     * Resolves an app name to (id, label), or null when it is blank. A known
     * title maps back to its key and curated name; anything else gets an id
     * made of its lowercased letters, digits, '_' and '-'.
     */
    fun appOf(name: String): Pair<String, String>? {
        val n = name.trim().ifBlank { return null }
        val label = n.replace(" \u00b7 ", " ")
        val known = AppIconData.titles.entries.firstOrNull { it.value.equals(n, ignoreCase = true) }?.key
        // " · " is replaced before single spaces, so "My App · Beta" becomes "my_app_beta" rather
        // than "my_app__beta".
        val id = known ?: n.lowercase().replace(" \u00b7 ", "_").replace(' ', '_')
            .filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        // A name made only of symbols filters down to empty.
        if (id.isBlank()) return null
        return id to (if (known != null) AppNames.of(known) else label)
    }

    /**
     * Page lines, newest first. Two or more plain updates of the same server
     * collapse into one grouped line; every other notice stays a line of its own.
     */
    fun lines(list: List<NoticeEntry>): List<NoticeLine> {
        val out = ArrayList<NoticeLine>()
        val grouped = list
            .filter { it.kind == NoticeKind.UPDATE && !it.failed && !it.needsYou && it.server != null }
            .groupBy { it.server!!.id }
            .filterValues { it.size > 1 }
        // Grouped members are matched by key, so they get no single line.
        val inGroup = grouped.values.flatten().map { it.key }.toSet()
        for (e in list) {
            if (e.key !in inGroup) out.add(NoticeLine.One(e))
        }
        for (g in grouped.values) {
            out.add(NoticeLine.Many(g.sortedByDescending { it.sort }))
        }
        return out.sortedByDescending { it.sort }
    }

    /**
     * Anchored at the start and read only to the minute, so seconds and any zone suffix are
     * ignored and every timestamp counts as UTC.
     */
    private val ISO = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})""")

    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
}
