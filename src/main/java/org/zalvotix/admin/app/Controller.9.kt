/*
 * Holds the server list and the selection as Compose snapshot state, and builds the sidebar from
 * them. grouped splits the servers by role or by their own group name, and visibleGroups narrows
 * those groups by the search and the hidden roles. step and select then move or change the
 * selection over that result. select also updates the last server and the recents, and saves only
 * when the settings actually changed; move reorders servers inside a group and saves.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.RecentOpen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform

class Controller(private val platform: Platform) {
    /**
     * With SupervisorJob, one failing launched reconcile does not cancel the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val servers: SnapshotStateList<Server> = mutableStateListOf()
    /**
     * Read only in select: when it is true, opening a server launches reconcileOne for that
     * server.
     */
    private var reconcileOnOpen = false

    // Roles whose servers are left out of the visible lists (not applied when grouping by own groups).
    var hiddenRoles by mutableStateOf<Set<Role>>(emptySet())

    /**
     * Recomputed on every read by scanning servers; it is null when nothing is selected or the id
     * is no longer in the list.
     */
    val selectedServer: Server? get() = servers.find { it.id == selected }
    private val pair = PairHub(scope, { selectedServer }, { toast(it) }, ::afterCrypto)

    fun select(id: String?) {
        // The section is reset only when the selection moves to a different server, so selecting
        // the same one again keeps it.
        if (id != selected) section = ServerSection.OVERVIEW
        selected = id
        opened = id
        activeTab = null
        var next = settings
        if (next.lastServer != id) next = next.copy(lastServer = id)
        // Recents: move the opened host to the front (capped); skip a bounce-back within a minute.
        if (id != null) {
            val now = platform.now()
            val head = next.recent.firstOrNull()
            // Example: the same host opened 30,000 ms ago at the head leaves recents unchanged;
            // after 60,000 ms, or for another host, it goes to the front, its older entry is
            // dropped and the list is cut to 8.
            if (head == null || head.id != id || now - head.at >= 60_000L) {
                next = next.copy(recent = (listOf(RecentOpen(id, now)) + next.recent.filter { it.id != id }).take(8))
            }
        }
        // Comparing with the current settings skips the save when neither the last server nor the
        // recents changed.
        if (next != settings) {
            settings = next
            save()
        }
        if (id != null && reconcileOnOpen) servers.find { it.id == id }?.let { scope.launch { reconcileOne(it) } }
    }

    // Case-insensitive multi-word search: every space-separated word must occur somewhere in the
    // name, host, SSH alias, group, notes or provider name.
    fun matches(s: Server, q: String): Boolean {
        // Splitting on single spaces leaves empty pieces for repeated spaces; those are dropped,
        // and a blank query matches every server.
        val words = q.trim().lowercase().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = listOfNotNull(s.name, s.host, s.sshAlias, s.group, s.notes, Commands.providerName(s))
            .joinToString(" ").lowercase()
        // Each word is a substring test, so "web pro" matches a server named "webserver" on host
        // "prod1".
        return words.all { it in hay }
    }

    /**
     * The sidebar list: the groups of [grouped], narrowed by the search and the hidden roles
     * (roles are not filtered when grouping by own groups). Groups left empty are dropped.
     */
    fun visibleGroups(): List<Pair<String?, List<Server>>> = grouped().map { (k, g) ->
        k to g.filter { matches(it, search) && (settings.groupBy == "mine" || Roles.of(it) !in hiddenRoles) }
    }.filter { it.second.isNotEmpty() }

    /** All servers of [visibleGroups] in display order. */
    fun visibleServers(): List<Server> = visibleGroups().flatMap { (_, g) -> g }

    /**
     * Moves the selection by [delta] through the visible servers; with nothing selected it
     * starts at the first or the last one.
     */
    fun step(delta: Int) {
        val flat = visibleServers()
        if (flat.isEmpty()) return
        val at = flat.indexOfFirst { it.id == selected }
        // Example: with five servers and the last one selected, delta +1 stays on index 4 (no
        // wrap); with nothing selected, delta -1 picks index 4.
        select(flat[if (at < 0) (if (delta > 0) 0 else flat.lastIndex) else (at + delta).coerceIn(flat.indices)].id)
    }

    /** The group a server is shown under: its own non-blank group name when grouping by own
        groups, otherwise the title of its role. */
    fun groupKey(s: Server): String? = if (settings.groupBy == "mine") s.group?.takeIf { it.isNotBlank() } else Roles.of(s).title

    // Servers by group: by role in the order of the roles (only roles in use), or by own group
    // names in first-seen order.
    fun grouped(): List<Pair<String?, List<Server>>> {
        // When grouping by own groups, servers with no group or a blank one share the null key,
        // and that group takes its first-seen place.
        val keys = if (settings.groupBy == "mine") servers.map(::groupKey).distinct()
                   else Role.values().map { it.title }.filter { t -> servers.any { groupKey(it) == t } }
        return keys.map { k -> k to servers.filter { groupKey(it) == k } }
    }

    // Swaps a server with the one [delta] places away within its group, then saves.
    fun move(s: Server, delta: Int) {
        val k = groupKey(s)
        val same = servers.filter { groupKey(it) == k }
        val i = same.indexOfFirst { it.id == s.id }
        val j = i + delta
        // At either edge of the group the move does nothing and nothing is saved.
        if (j !in same.indices) return
        // The positions are looked up in the full list because members of one group need not be
        // next to each other there.
        val a = servers.indexOfFirst { it.id == s.id }
        val b = servers.indexOfFirst { it.id == same[j].id }
        val t = servers[a]
        servers[a] = servers[b]
        servers[b] = t
        save()
    }

    // The servers that have not been moved to another host.
    fun liveServers(): List<Server> = servers.filter { serverMove.movedTo(it) == null }

    // Servers matching the search whose role is not hidden, in one flat list.
    fun visibleFlat(): List<Server> = servers.filter { s ->
        matches(s, search) && Roles.of(s) !in hiddenRoles
    }

}
