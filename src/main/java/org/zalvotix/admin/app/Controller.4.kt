/*
 * Holds the server list and each server's reachability as Compose state, and answers questions
 * over them. joinSameServerEntries rewrites the list in place and moves the selection and the
 * last-server setting over to the entry it keeps. whereIs gathers addresses and direct ways
 * through the pair hub, and takes the vault address from vaultUrlOf, which asks backup documents
 * or the member vault hub. permissionRows is rebuilt after each resume, and allowPermission starts
 * installs or platform requests, then retries services after a grant.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.vpn.WhereWay

class Controller(private val platform: Platform) {
/**
 * Compose snapshot state, so anything reading servers or reach in a composable is recomposed when
 * they change.
 */
private val servers = mutableStateListOf<Server>()
private val reach = mutableStateMapOf<String, Reach>()
private val pair = PairHub(platform)
/**
 * The member vault hub is given the same pair hub instance this controller uses.
 */
private val memberVault = MemberVaultHub(platform, pair)

/** Whether this server is part of a move that has not gone back. */
private fun inMove(s: Server) = settings.serverMoves.any {
    // Any state other than "back" counts, and the server may be on either side of the move.
    it.state != "back" && (it.aId == s.id || it.bId == s.id)
}

/** Joins entries paired with the same server id into one. The entry kept is
 *  [prefer] if it is one of them, else an online one, else the last. Entries
 *  in a move are left alone. Returns how many entries were joined away. */
@Suppress("SameParameterValue")
fun joinSameServerEntries(prefer: String? = null): Int {
    var joined = 0
    // Keys are gathered once, before any change to the list, and a missing or blank server id
    // never takes part.
    val keys = servers.mapNotNull { s -> s.paired?.serverId?.takeIf { it.isNotBlank() } }
        .distinct()
    keys.forEach { key ->
        // A server id held by a single entry has nothing to join.
        val sameAs = servers.filter { it.paired?.serverId == key && !inMove(it) }
        if (sameAs.size < 2) return@forEach
        // Example: entries A, B and C share one id, none is preferred and only B is online, so B
        // is kept and A, then C, are folded into it.
        val keep = sameAs.firstOrNull { it.id == prefer }
            ?: sameAs.firstOrNull { reach[it.id] == Reach.ONLINE }
            ?: sameAs.last()
        sameAs.filter { it.id != keep.id }.forEach { gone ->
            val k = servers.first { it.id == keep.id }
            val notes = when {
                // Nothing is added when the kept notes already contain the other notes, and joined
                // notes are cut to 400 characters.
                gone.notes.isBlank() || k.notes.contains(gone.notes) -> k.notes
                k.notes.isBlank() -> gone.notes
                else -> (k.notes + "\n" + gone.notes).take(400)
            }
            // The kept entry's values win, and the other entry only fills a null group or a blank
            // host. Links and quick commands are joined, kept ones first, with duplicates dropped
            // by url and by command.
            val merged = k.copy(
                group = k.group ?: gone.group,
                notes = notes,
                host = k.host.ifBlank { gone.host },
                privateHost = k.privateHost.ifBlank { gone.privateHost },
                links = (k.links + gone.links).distinctBy { it.url },
                quickCommands = (k.quickCommands + gone.quickCommands).distinctBy { it.command },
            )
            servers[servers.indexOfFirst { it.id == k.id }] = merged
            // Both are moved before remove, so neither the selection nor the last server is left
            // on the joined-away id.
            if (selected == gone.id) selected = k.id
            if (settings.lastServer == gone.id) settings = settings.copy(lastServer = k.id)
            remove(gone)
            platform.log("two entries for one server: ${gone.name} joined into ${k.name}")
            say("${gone.name} was the same server as ${k.name}, so the two were joined.")
            joined++
        }
    }
    return joined
}

/** Where a server can be found: its name, its addresses, its vault address and
 *  the direct ways to it with their pins. An empty reply when no server has the id. */
fun whereIs(id: String): WhereReply {
    if (id.isBlank()) return WhereReply()
    val s = serverByAnyId(id) ?: return WhereReply()
    val addresses = (listOf(s.host, s.privateHost) + (s.paired?.addresses ?: emptyList()))
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(12)
    val ways = if (s.paired == null) emptyList() else pair.directWays(s)
        .map { it.trimEnd('/') }
        .distinct()
        .take(4)
        .map { WhereWay(it, pair.pinOf(s, it).orEmpty()) }
    return WhereReply(true, s.name, addresses, vaultUrlOf(s), ways)
}

/** Where this server's LibreVault can be reached, or an empty string. */
internal fun vaultUrlOf(s: Server): String {
    // A backup server's vault address comes from its document.
    if (backupServers.isBackupServer(s)) return backupServers.doc(s)?.vaultServer?.url.orEmpty()
    val t = s.paired ?: return ""
    // A member's vault address comes from the member vault hub.
    if (t.isMember) return memberVault.addressOf(s)
    val p = t.vaultPort ?: return ""
    // The VPN address if there is one, else the host only when it is a private address.
    val host = t.publicAddresses?.vpnAddress?.takeIf { it.isNotBlank() }
        ?: s.host.takeIf { it.matches(Regex("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*")) }
        ?: return ""
    return "${if (t.vaultHttps) "https" else "http"}://$host:$p"
}

// ---------------------------------------------------------------------------
// Permissions
// ---------------------------------------------------------------------------

/** What this device has to allow, one row each, in a fixed order. */
fun permissionRows(): List<Permission> {
    resumed // read so the list is built again after each resume
    // LibreVPN gets its own row unless it is not needed.
    val st = vpnGate
    // The button reads Allow once LibreVPN is installed, and a note is shown only for the skipped
    // and allow states.
    val vpn = if (st == VpnGate.State.NOT_NEEDED) null else Permission(
        id = "librevpn",
        title = "LibreVPN",
        why = "Reaches your servers privately.",
        granted = st == VpnGate.State.OK,
        without = "No private way in to your servers.",
        note = when (st) {
            VpnGate.State.SKIPPED -> "Skipped. Invites can't connect this device."
            VpnGate.State.ALLOW -> "Installed. Android still has to allow it."
            else -> ""
        },
        button = if (libreVpnInstalled()) "Allow" else "Install",
    )
    // LibreVault is an app, not a permission, but gets a row when it is needed.
    val vault = if (!libreVaultNeeded()) null else Permission(
        id = "librevault",
        title = "LibreVault",
        why = "Keeps your passwords safe.",
        granted = libreVaultInstalled(),
        without = "Passwords and keys can't be kept.",
        button = "Install",
    )
    // The platform's own permissions without always-on; the microphone is always optional.
    val os = (
        if (!platform.permissions.available) emptyList()
        else platform.permissions.list().filter { it.id != "alwayson" }.map { p ->
            if (p.id == "mic" && !p.optional) Permission(p.id, p.title, p.why, p.granted, p.without, true, p.note, p.button) else p
        }
    )
    // Sort into one fixed order; ids not in the list go last.
    val order = listOf("librevpn", "librevault", "notifications", "camera", "mic", "battery", "install")
    return listOfNotNull(vpn, vault)
        .plus(os)
        .sortedWith(compareBy { p -> order.indexOf(p.id).takeIf { it >= 0 } ?: Int.MAX_VALUE })
}

fun allowPermission(id: String, then: (granted: Boolean) -> Unit = {}) {
    // LibreVPN and LibreVault are apps: they are installed or allowed, and report no grant.
    if (id == "librevpn") {
        if (libreVpnInstalled()) allowLibreVpn() else installLibreVpn()
        // then(false) runs right after the install or allow starts, so here false means no grant
        // was reported, not a refusal.
        then(false)
        return
    }
    if (id == "librevault") {
        installLibreVault()
        then(false)
        return
    }
    // then gets the result before any retry, and nothing is retried after a refusal.
    platform.permissions.request(id) { ok ->
        then(ok)
        // After a grant, services that could not run get another try.
        if (!ok) return@request
        (platform as? Platform.Android)?.resume?.vaultGranted?.let { it() }
        // The vault-granted hook runs only on Android and only when set, and it runs before dead
        // services get another try.
        retryDeadServices()
    }
}

}
