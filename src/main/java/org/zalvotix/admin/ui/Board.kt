/*
 * Turns the Controller's backup-server docs, notices, health docs, status and settings into short,
 * sorted lists of view objects for the board. Each public function reads that state directly and
 * returns a fresh list. ago and inWords turn millisecond spans into the labels the lists show.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** The board's derived data — upcoming work, recent happenings, disk
 *  pressure, recently opened servers. Pure view-model math, no UI. */
object Board {

    /**
     * Lists running backups and future scheduled backups, and returns the five soonest.
     */
    fun upcoming(c: Controller): List<Upcoming> {
        val now = c.p.now()
        val out = mutableListOf<Upcoming>()
        for (bs in c.backupServers.backupServers()) {
            val go = { c.openSection(bs, ServerSection.BACKUPS) }
            // A backup server with no doc adds nothing.
            val doc = c.backupServers.doc(bs) ?: continue
            for (s in doc.sources.orEmpty()) {
                val due = s.nextMs
                // A running backup gets the current time as its `at`, so it sorts ahead of every
                // scheduled one.
                when {
                    s.running ->
                        out += Upcoming(now, bs, LpIcons.drive, Lp.cyan,
                            "Backup running", "${s.name} is backing up to ${bs.name}",
                            "Backup running", go)
                    // Sources that are disabled, paused, missing a next time or already due are
                    // left out.
                    s.scheduleEnabled && !s.paused && due != null && due > now -> {
                        // A blank schedule time counts as absent, so the title falls back to the
                        // relative form, for example "Backup in 2 hours".
                        val time = s.scheduleTime?.ifBlank { null }
                        out += Upcoming(due, bs, LpIcons.drive, Lp.cyan,
                            "Backup of ${s.name}",
                            listOfNotNull(time, "in ${inWords(due - now)}", "to ${bs.name}")
                                .joinToString(" · "),
                            if (time != null) "Backup at $time" else "Backup in ${inWords(due - now)}",
                            go)
                    }
                }
            }
        }
        return out.sortedBy { it.at }.take(5)
    }

    /**
     * Merges server notices, this device's notices, each server's newest health backup, and
     * backup-server sources and restore tests, then keeps the six newest.
     */
    fun activity(c: Controller): List<Happened> {
        val out = mutableListOf<Happened>()
        for (s in c.notices.servers())
            for (n in c.notices.shown(s)) {
                // Notices whose timestamp will not parse are dropped.
                val at = Iso.parse(n.atIso) ?: continue
                out += Happened(at, LpIcons.bell, Lp.cyan, s.name,
                    n.title.ifBlank { n.event })
            }
        for (t in c.settings.localNotices)
            out += Happened(t.at, LpIcons.bell, Lp.cyan, "This device", t.title)
        for (s in c.servers) {
            // Pairs each backup with its newestMs, drops those without one and keeps the latest.
            // Servers with no such backup are skipped.
            val newest = c.health.doc(s)?.backups.orEmpty()
                .mapNotNull { it to (it.newestMs ?: return@mapNotNull null) }
                .maxByOrNull { it.second } ?: continue
            out += Happened(newest.second, LpIcons.drive, Lp.green, s.name,
                "Backup of ${HealthView.pretty(newest.first.app)} finished")
        }
        for (bs in c.backupServers.backupServers()) {
            val doc = c.backupServers.doc(bs) ?: continue
            for (s in doc.sources.orEmpty()) {
                s.lastBackupMs?.let {
                    out += Happened(it, LpIcons.drive, Lp.green, bs.name, "${s.name} backed up")
                }
                val d = s.drill
                // A restore-test result other than "ok" is shown in amber.
                if (d?.atMs != null)
                    out += Happened(d.atMs, LpIcons.shield,
                        if (d.result == "ok") Lp.green else Lp.amber,
                        bs.name, "Restore test of ${s.name}: ${d.result}")
            }
        }
        return out.sortedByDescending { it.at }.take(6)
    }

    /**
     * Covers only online servers that are not paired members. The health doc's disk is preferred
     * over status, and servers with neither are dropped.
     */
    fun space(c: Controller): List<SpaceUse> =
        c.servers
            .filter { it.paired?.isMember != true && c.reach[it.id] == Reach.ONLINE }
            .mapNotNull { s ->
                val disk = c.health.doc(s)?.worstDisk
                // toInt truncates, so 87.9 becomes 87.
                if (disk != null) return@mapNotNull SpaceUse(s, disk.usedPct.toInt(), disk.mount)
                val d = c.status[s.id]?.worstDisk ?: return@mapNotNull null
                SpaceUse(s, d.pct, d.mount)
            }

    /**
     * Keeps the settings order, skips ids no longer among the servers, and returns at most four.
     */
    fun recent(c: Controller): List<Pair<Server, Long>> =
        c.settings.recent
            .mapNotNull { r -> c.servers.firstOrNull { it.id == r.id }?.let { it to r.at } }
            .take(4)

    fun ago(then: Long, now: Long): String {
        // A future `then` clamps to 0 and reads "just now". For example, 7300 s gives "2 hours
        // ago".
        val s = ((now - then) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${plural((s / 60).toInt(), "minute")} ago"
            s < 86400 -> "${plural((s / 3600).toInt(), "hour")} ago"
            // 86400 to 172799 s reads "yesterday". Day counts start at 2.
            s < 172800 -> "yesterday"
            else -> "${plural((s / 86400).toInt(), "day")} ago"
        }
    }

    /** A duration in milliseconds as words, rounded to the nearest unit. */
    fun inWords(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return when {
            // Anything under 90 s, including zero or negative input, reads "1 minute".
            s < 90 -> "1 minute"
            // Adding half a unit before dividing rounds to the nearest unit: 150 s gives 3 minutes
            // and 5400 s gives 2 hours.
            s < 3600 -> plural(((s + 30) / 60).toInt(), "minute")
            s < 86400 -> plural(((s + 1800) / 3600).toInt(), "hour")
            else -> plural(((s + 43200) / 86400).toInt(), "day")
        }
    }
}
