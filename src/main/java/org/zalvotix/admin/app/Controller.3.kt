/*
 * Builds the link cards for the saved servers and tracks how long each server's join keeps
 * settling. vaultLinkServersAll merges each record's pairing, backup-server and vault facts into a
 * card. vaultLinkServers then hides the old sides of committed moves and lends their pairing facts
 * to the arrived side. joinSettling reads the pairing flow and the stamps in joinedAt and
 * joinBusyAt, and rewrites joinBusyAt while a join still runs, so the three-minute window counts
 * from the last time the join was seen busy. serverByAnyId resolves an id through current, former
 * and backup ids, preferring a record that reach marks online.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.vpn.VaultLinkServer

class Controller(
    private val platform: Platform,
    /** The saved server list. */
    val servers: SnapshotStateList<Server> = mutableStateListOf(),
    /** When each server's most recent join was noted (ms), per server id. */
    private val joinedAt: HashMap<String, Long> = HashMap(),
    /** When a join was last seen still running (ms), per server id: the settle
     *  window is measured from the later of this and [joinedAt]. */
    private val joinBusyAt: HashMap<String, Long> = HashMap(),
    /** Last-known reachability per server record (id -> ONLINE/OFFLINE). */
    val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf(),
    /** The pairing flow: its phase and the joins it is finishing. */
    val pair: PairHub = PairHub(platform),
) {
    /**
     * Member cards read their offered id, state, account and key receipt through this hub, which
     * is built from this controller.
     */
    private val memberVault: MemberVaultHub = MemberVaultHub(this)

    /** The link cards: one [VaultLinkServer] per linked server, where the arrived side
     *  of a committed move takes over the pairing facts of the side it replaced. */
    fun vaultLinkServers(): List<VaultLinkServer> {
        // Starts from every card-bearing record; the steps below only drop or rewrite cards, never
        // add them.
        val all = vaultLinkServersAll()
        // Committed moves that were not moved back.
        val movedAside = settings.serverMoves
            .filter { it.entriesSwapped && it.serverIdOk && it.state != "back" }
        // The old sides of those moves, when nothing was set aside for them: their cards are hidden.
        val zombies = movedAside.filter { it.asideId.isBlank() }.map { it.aId }.toSet()
        // Example: a committed move from A to B with a blank asideId hides A's card, while B's
        // card may take over A's pairing facts.
        return all.filter { it.id !in zombies }.map { ls ->
            val move = movedAside.lastOrNull { it.bId == ls.id } ?: return@map ls
            // If the old side is no longer in the list or was never paired, the card stays as
            // built.
            val paired = servers.find { it.id == move.aId }?.paired ?: return@map ls
            // The arrived side is claimed under the carried server id, or the old
            // side's own when the move carried none.
            val moveSid = move.carriedId.takeIf { it.isNotBlank() } ?: paired.serverId
            // A card that already has a server id, from its own pairing or backup id, keeps its
            // own facts; only an unclaimed arrived side borrows the old side's facts, and is
            // marked missing when that side was a paired non-member.
            val held = ls.serverId != null
            if (held) ls else ls.copy(
                serverId = moveSid,
                formerIds = if (move.carriedId.isNotBlank()) move.carriedFormer else paired.formerIds,
                keyringKept = paired.keyringKept,
                missing = !paired.isMember,
            )
        }
    }

    /** Every server record that gets a link card: one with a host or private host,
     *  a paired one, or a backup server link. */
    private fun vaultLinkServersAll(): List<VaultLinkServer> = servers
        .filter { !(it.host.isBlank() && it.privateHost.isBlank() && it.paired == null
            && !linkIsBackup(it)) }.map { s ->
        VaultLinkServer(
            id = s.id, name = s.name,
            host = s.host.ifBlank { s.privateHost },
            sshPort = s.sshPort, sshUser = s.sshUser,
            hostKeys = s.hostKeys,
            vaultTag = if (s.paired?.isMember == true) "none" else vaultCopy.stateOf(s),
            vaultUrl = vaultUrlOf(s),
            // Only a backup server carries a vault server certificate fingerprint.
            sha256 = if (backupServers.isBackupServer(s)) {
                // Empty when the backup server has no doc or no vault server.
                backupServers.doc(s)?.vaultServer?.certSha256.orEmpty()
            } else {
                ""
            },
            offeredSid = if (s.paired?.isMember == true) memberVault.offered(s) else "",
            memberState = if (s.paired?.isMember == true) memberVault.stateOf(s) else "",
            email = vaultJoin.emailFor(s),
            // A member's account comes from the member vault; for any other server it is
            // read from the join hub, which also remembers it.
            account = if (s.paired?.isMember == true) memberVault.accountOf(s)
                else vaultJoin.accountFor(s).also { vaultJoin.learnAccount(s) },
            standbys = if (s.paired?.isMember == true) emptyList()
                else vaultCopy.linkStandbys(s),
            serverId = linkServerId(s),
            formerIds = s.paired?.formerIds ?: emptyList(),
            keyringKept = s.paired?.keyringKept ?: (linkIsBackup(s) && s.keyringKept),
            missing = (s.paired != null && !s.paired.isMember) || linkIsBackup(s),
            keyringChecked = if (s.paired != null) {
                // A member always counts as checked; a paired non-member uses its own flag.
                s.paired.isMember || s.paired.keyringChecked
            } else {
                // An unpaired record that is not a backup link counts as checked; a backup link
                // needs the record's own flag.
                !linkIsBackup(s) || s.keyringChecked
            },
            ownKeyring = keepsOwnKeyring(s),
            keyReceipt = s.paired?.isMember == true && memberVault.asked(s),
        )
    }

    /** A member with its own keyring, as long as no server in the list is a paired non-member. */
    internal fun keepsOwnKeyring(s: Server): Boolean {
        val p = s.paired ?: return false
        // Members without their own keyring, and non-members, never keep one.
        if (!p.isMember || !p.ownKeyring) return false
        // A single paired non-member anywhere in the list turns this off for every member.
        return servers.none { it.paired?.isMember == false }
    }

    /** Stamps the time a server was joined, which starts its settle window. */
    fun noteJoined(id: String) { joinedAt[id] = platform.now() }

    /** Whether a join on this server is still settling: while the pairing flow works,
     *  finishes this server or the first run holds it (each such call refreshes
     *  [joinBusyAt]), and for three minutes after the latest stamp. */
    fun joinSettling(s: Server): Boolean {
        val now = platform.now()
        // While the flow is working, is finishing this server, or first run holds it, the join
        // counts as settling and its busy stamp moves to now.
        if (pair.phase != PairPhase.WORKING
            && pair.finishing[s.id] == null && !firstRun.holding(s)
        ) {
            // Takes the later of the two stamps; a missing stamp counts as 0, which means never
            // joined.
            val joined = maxOf(joinedAt[s.id] ?: 0L, joinBusyAt[s.id] ?: 0L)
            // Example: stamped at 1,000,000 ms and now 1,179,999 ms is still settling; at
            // 1,180,000 ms, 180,000 ms have passed and it is done.
            if (joined <= 0 || now - joined >= 180_000) return false
        } else joinBusyAt[s.id] = now // refresh while the join still runs
        return true
    }

    /** Whether any join is still settling: the pairing flow is working, the vault
     *  secrets are still opening, or a non-member or backup server is settling. */
    fun anyJoinSettling(): Boolean {
        // A working pairing flow returns true without checking the vault or any server.
        if (pair.phase != PairPhase.WORKING) {
            // Only LibreVaultSecrets has an opening state; any other secrets kind never holds
            // settling here.
            val vault = platform.serverSecrets as? LibreVaultSecrets
            if (vault?.opening == true) return true
            // Members and plain unpaired servers are skipped. Each call to joinSettling may
            // refresh that server's busy stamp, and any stops at the first server still settling.
            if (!servers.any {
                    (it.paired?.isMember == false || (it.paired == null && backupServers.isBackupServer(it)))
                        && joinSettling(it)
                }) return false
        }
        return true
    }

    /** An unpaired server that links as a backup server. */
    private fun linkIsBackup(s: Server): Boolean = s.paired == null &&
        backupServers.idOf(s) != null && (s.backupId != null || backupServers.isBackupServer(s))

    /** The server id a link card tracks: the paired server id, else a backup server's id. */
    private fun linkServerId(s: Server): String? = s.paired?.serverId
        ?: if (linkIsBackup(s)) backupServers.idOf(s) else null

    /** The server an id belongs to: by current server id, then by a former id, then by
     *  a backup server's id, then by the record's own id. */
    fun serverByAnyId(id: String): Server? {
        // A blank id resolves to nothing, even if some record has a blank id.
        if (id.isBlank()) return null
        // A current server id always wins over a former id held by another record.
        sameServer(id)?.let { return it }
        return servers.firstOrNull { it.paired?.formerIds?.contains(id) == true }
            ?: servers.firstOrNull { it.paired == null && linkIsBackup(it) && backupServers.idOf(it) == id }
            ?: servers.find { it.id == id }
    }

    /** Of the records paired under this server id, an online one, else the last one. */
    private fun sameServer(id: String): Server? {
        val same = servers.filter { it.paired?.serverId == id }
        // Example: r1 offline and r2, r3 with no known reach, all under one server id, give r3,
        // the last one.
        return same.firstOrNull { reach[it.id] == Reach.ONLINE } ?: same.lastOrNull()
    }
}
