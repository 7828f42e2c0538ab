package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

/**
 * Reconciliation over secondary Backup Servers.
 */
object Standbys {

    /**
     * 30 minutes: 30 × 60,000 = 1,800,000 ms.
     */
    const val LATE_MS = 30L * 60_000
    /**
     * 2 hours: 2 × 3,600,000 = 7,200,000 ms.
     */
    const val AMBER_NOTICE_MS = 2L * 3_600_000

    /**
     * This order is also the sort order for apps in reconcile; unknown apps sort after these.
     */
    val APPS = listOf("librevault", "vaultwarden")

    fun appLabel(app: String) = when (app) {
        "librevault" -> "LibreVault"
        "vaultwarden" -> "Vaultwarden"
        else -> app
    }

    /** Moves the single vaultCopy into vaultCopies. */
    fun migrate(s: Server): Server =
        if (s.vaultCopy == null) s
        else s.copy(vaultCopies = (s.vaultCopies + s.vaultCopy).distinct())

    /** Lowercase letters and digits only. */
    private fun norm(x: String) = x.lowercase().filter { it.isLetterOrDigit() }

    /** A vault-copy row is owned by the server with this id whenever the
     *  row still carries that id. Otherwise fall back to a name match,
     *  then a prefix match (the longest server name of at least five
     *  characters the key starts with). Ties stay unowned rather than
     *  guessed. */
    fun serverOf(row: VcCopyRow, servers: List<Server>): Server? {
        // An exact id match wins outright, before any name comparison.
        servers.firstOrNull { it.id == row.source }?.let { return it }
        val src = norm(row.source)
        val nm = norm(row.serverName)
        // A populated id that matched nothing still falls back to the name.
        for (key in listOf(src, nm)) {
            // Two servers with the same normalized name give no owner for this key, and the next
            // key is tried.
            servers.filter { norm(it.name) == key && key.isNotEmpty() }.singleOrNull()?.let { return it }
        }
        for (key in listOf(src, nm)) {
            // Example: servers "alpha" and "alphabeta", key "alphabeta2"; both are prefixes and
            // the longer "alphabeta" wins.
            val starts = servers.filter { key.isNotEmpty() && norm(it.name).length >= 5 && key.startsWith(norm(it.name)) }
            // No prefix candidate for this key moves on to the next key.
            val longest = starts.maxOfOrNull { norm(it.name).length } ?: continue
            starts.filter { norm(it.name).length == longest }.singleOrNull()?.let { return it }
        }
        return null
    }

    /** Tie-break: an active copy wins, a clean "ok" read beats any other
     *  state, then a copy that is not late, and freshness ranks last. */
    private fun rank(r: VcCopyRow): Long =
        (if (r.active) 4_000_000_000_000_000L else 0) +
            (if (r.state == "ok") 2_000_000_000_000_000L else 0) +
            (if (!r.late) 1_000_000_000_000_000L else 0) +
            (r.fetchedMs ?: 0)

    class Reading(
        /** One truth per (server id, app). */
        val chosen: Map<Pair<String, String>, VcCopyRow>,
        /** Conflicting losers, with the id of the server they belong to. */
        val extras: List<Pair<String, VcCopyRow>>,
    )

    fun read(rows: List<VcCopyRow>, servers: List<Server>): Reading {
        val chosen = LinkedHashMap<Pair<String, String>, VcCopyRow>()
        val extras = ArrayList<Pair<String, VcCopyRow>>()
        // Only active rows are read, so the active bonus in rank never separates two rows here.
        for (r in rows.filter { it.active }) {
            // Unowned rows are dropped and do not appear in extras either.
            val srv = serverOf(r, servers) ?: continue
            val k = srv.id to r.app
            val have = chosen[k]
            when {
                have == null -> chosen[k] = r
                // Strictly greater, so on equal rank the row seen first stays chosen.
                rank(r) > rank(have) -> { extras += (srv.id to have); chosen[k] = r }
                else -> extras += (srv.id to r)
            }
        }
        return Reading(chosen, extras)
    }

    /**
     * Build the desired config from a set of readings. `order` is the
     * current host order; hosts without a reading keep their saved entries;
     * hosts with a reading contribute exactly what they just reported.
     */
    fun reconcile(servers: List<Server>, order: List<String>, read: Map<String, Reading>): List<Server> =
        servers.map { s ->
            val kept = s.vaultCopies.filterNot { StandbyKey.host(it) in read }
            // A host that was read replaces all its saved entries, even with nothing, dropping
            // them.
            val added = read.flatMap { (host, r) ->
                r.chosen.filterKeys { it.first == s.id }.map { StandbyKey.of(host, it.key.second) }
            }
            // Hosts missing from order sort last, then the app position, then the key text.
            val all = (kept + added).distinct().sortedWith(
                compareBy({ order.indexOf(StandbyKey.host(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                          { APPS.indexOf(StandbyKey.app(it)).let { a -> if (a < 0) APPS.size else a } },
                          { it }),
            )
            // An equal list keeps the original object.
            if (all == s.vaultCopies) s else s.copy(vaultCopies = all)
        }

    /** The reason line for a standby's status. */
    fun line(r: VcCopyRow?, now: Long): String {
        if (r == null) return "Waiting to be read"
        // Never fetched means no time suffix on the line.
        val ago = r.fetchedMs?.let { Fmt.ago(it, now) }
        return when (r.state) {
            "version-skew" -> "The vault engine here is older than the server's. Update this Backup Server"
            "stale" -> "Old" + (ago?.let { " · last checked $it" } ?: "")
            "older-refused" -> "Holds newer data than the server. Check the server, then accept it"
            "failing" -> "Cannot reach the server" + (ago?.let { " · last checked $it" } ?: "")
            else -> if (r.late) "Late" + (ago?.let { " · last checked $it" } ?: "")
                    else "Up to date" + (ago?.let { " · checked $it" } ?: "")
        }
    }

    /** The moment a standby with trouble entered amber: LATE_MS after its
     *  last read (never later than now unless that read was "ok"), or now
     *  if it has never been read. */
    fun amberSince(r: VcCopyRow?, now: Long): Long? {
        if (r == null || r.ok) return null
        val f = r.fetchedMs ?: return now
        // Example: f = 0, now = 10 min. "failing" gives min(600,000, 1,800,000) = 600,000; "ok"
        // gives 1,800,000.
        val d = if (r.state == "ok") f + LATE_MS else minOf(now, f + LATE_MS)
        return d
    }
}
