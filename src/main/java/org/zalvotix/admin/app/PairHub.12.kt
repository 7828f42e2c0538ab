package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.BackupRedeemed
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.WgKeys

class PairHub(internal val c: Controller) {
    val vpn = mutableStateMapOf<String, VpnInfo>()
    /** Short status shown beside a server row while it finishes setup, keyed by server id. */
    val finishing = mutableStateMapOf<String, String>()
    val vpnNote = mutableStateMapOf<String, Pair<String, String>>()

    /** When each server started waiting for its unlock, keyed by server id. */
    val unlockPending = mutableStateMapOf<String, Long>()
    /** Why the last unlock attempt for a server failed, keyed by server id. */
    val unlockFailed = mutableStateMapOf<String, String>()

    /**
     * Record a paired LibreBackup as a backup destination, then bring its private network up and
     * finish like a server.
     */
    private suspend fun saveBackup(
        link: AppLink.Backup, redeemed: BackupRedeemed, keys: WgKeys, sshPub: String, address: String,
    ) {
        // A code is tied to the machine it was read off, so a different server id means the wrong
        // address: say so instead of filing away a server that is not the one the code is for.
        if (link.serverId != null && redeemed.serverId != link.serverId) {
            setPhase(PairPhase.FAILED)
            message = "That address answered as a different server, so nothing was kept."
            return
        }
        // Refuse to keep a backup server with no working login, saying what failed and what to do
        // next, instead of filing away a server that could never be reached.
        val ssh = redeemed.ssh?.takeIf { it.failed == null }
        if (ssh == null) {
            setPhase(PairPhase.FAILED)
            val why = redeemed.ssh?.failed ?: "no login given"
            message = "The LibreBackup paired but would not let this device's SSH key in ($why). " +
                "Make a new code on it and try again."
            return
        }

        val host = redeemed.sshAddress
            ?: origin(address).substringAfter("://").substringBeforeLast(':').trim('[', ']')
        val panel = redeemed.panels.firstOrNull()
        // Pin the panel's origin to the code's first pin as well.
        val pins = link.pins + (panel?.let { p ->
            link.pins.values.firstOrNull()?.let { h ->
                if (p.startsWith("https://")) mapOf(origin(p) to h) else null
            }
        } ?: emptyMap())
        // Matching by host or by backup id makes re-pairing the same LibreBackup update its
        // existing row instead of adding a second one.
        val marked = c.servers.firstOrNull {
            c.backupServers.isBackupServer(it) && (it.host == host || it.backupId == redeemed.serverId)
        }
        val base = marked ?: Server(
            newId(),
            redeemed.serverName.ifBlank { "LibreBackup" },
            "server",
            host = host,
        )
        val server = base.copy(
            host = host,
            sshUser = ssh.user ?: base.sshUser,
            sshPort = ssh.port ?: base.sshPort,
            hostKeys = ssh.hostKeys.ifEmpty { base.hostKeys },
            apps = ((base.apps ?: emptyList()) + Product.BACKUP.id).distinct(),
            webUrl = panel ?: base.webUrl,
            webPins = base.webPins + pins,
            backupId = redeemed.serverId.lowercase().takeIf { it.matches(Regex("[0-9a-f]{16}")) }
                ?: base.backupId,
        )
        c.upsert(server)
        pinHostKeys(server)
        c.enroll.recordKey(server, sshPub)
        // A failure to delete the stored secret must not undo a pairing that is already saved.
        runCatching { c.p.secrets.delete("pair:wg") }

        c.select(server.id)
        c.screen = Screen.Home
        setPhase(PairPhase.DONE)
        message = "Paired with ${server.name}."

        finishing[server.id] = "Finishing setup"
        c.noteJoined(server.id)
        val offer = redeemed.vpn
        val note: String? = when {
            offer == null -> "The LibreBackup gave no private network, so it is reached over its " +
                "public address only."
            offer.failed != null -> vpnWhy(offer.failed)
            else -> joinVpn(server, keys, offer, admin = true)
        }
        if (note != null) {
            message = note
            // Only a missing or failed offer ends setup here; a note from joining is shown but
            // setup carries on.
            if (offer == null || offer.failed != null) { finishing.remove(server.id); return }
        }
        message = "Joining ${server.name}'s private network"
        c.networks.connectAll()
        c.networks.announce(server)

        awaitBackup(server)
    }

    /**
     * Wait for the backup's private network to come up, then for it to answer over SSH, noting
     * progress in [finishing].
     */
    private suspend fun awaitBackup(server: Server) {
        var waited = 0
        // The count is of sleeps, not clock time: at most 60 polls of 500 ms before moving on to
        // the SSH check.
        while (waited < 30_000) {
            val mine = c.networks.rows().firstOrNull { it.serverId == server.id }
            if (mine != null && c.networks.state(mine) == NetState.Done) break
            // Do not wait on a tunnel that is held down.
            if (c.networks.blockedBy != null) {
                message = c.networks.blockedNotice().orEmpty()
                finishing[server.id] = message
                return
            }
            c.p.sleep(500L); waited += 500
        }
        // Then confirm the server answers over SSH.
        waited = 0
        // Up to 12 checks, 2.5 s apart; reach is read after each sleep so the check just started
        // has time to report.
        while (waited < 30_000) {
            c.checkOne(server)
            c.p.sleep(2_500L); waited += 2_500
            if (c.reach[server.id] == Reach.ONLINE) {
                finishing.remove(server.id)
                message = "Connected to ${server.name}."
                c.backupServers.refresh(server)
                return
            }
        }
        finishing[server.id] = "The private network is on, but ${server.name} has not " +
            "answered over SSH yet."
    }

    /**
     * True while an unlock on this server started less than 15 minutes ago, its key is not yet
     * in the unlock and no failure was recorded for it.
     */
    internal fun unlockIsPending(s: Server): Boolean {
        val since = unlockPending[s.id] ?: return false
        // 900,000 ms is 15 minutes; older starts no longer count as pending.
        if (c.p.now() - since >= 900_000L) return false
        return s.paired?.keyInUnlock != true && s.id !in unlockFailed
    }

}
