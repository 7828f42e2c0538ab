package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.vpn.WgKeys

/**
 * Folds what a redeemed invite says about SSH and the private network into the
 * paired server and this device's networks.
 *
 * After pairing, the message is polled for a bounded while, because the tunnel needs
 * a moment to come up before it can be reported as connected.
 *
 * @property c The app controller: servers, platform and networks.
 * @property sshKeyFailed Why a server gave this device no SSH login, by server id.
 * @property vpnNote Title and detail per server id when its private network was refused.
 * @property unlockPending When a server reported a pending disk unlock, by server id.
 */
class PairHub(
    internal val c: Controller,
    private val sshKeyFailed: SnapshotStateMap<String, String>,
    private val vpnNote: SnapshotStateMap<String, Pair<String, String>>,
    val unlockPending: SnapshotStateMap<String, Long>,
) {
    /** Folds a redemption's SSH and VPN answers into the server and the network. */
    internal suspend fun afterPairing(redeemed: InviteRedeemed, wg: WgKeys?, sshPublicKey: String?) {
        // A redemption for a server not in the list changes nothing.
        val srv = c.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId } ?: return
        // Only a successful SSH answer changes the server; a failed one is handled below.
        redeemed.ssh?.takeIf { it.failed == null }?.let { ssh ->
            val fresh = c.servers.firstOrNull { it.id == srv.id } ?: srv
            // A re-pair may report where SSH now listens as well as who it uses.
            val kept = fresh
                .copy(
                    sshUser = ssh.user ?: fresh.sshUser,
                    sshPort = ssh.port ?: fresh.sshPort,
                    hostKeys = ssh.hostKeys.ifEmpty { fresh.hostKeys },
                )
            // Stamps when the pending unlock was reported.
            if (ssh.unlockPending) unlockPending[srv.id] = c.p.now()
            // Record the server's disk-unlock answers on the pairing, keeping the old ones
            // where the server gave none.
            val updated = kept.paired?.let { p ->
                kept.copy(
                    paired = p.copy(
                        diskUnlock = ssh.diskUnlock ?: p.diskUnlock,
                        keyInUnlock = ssh.keyInUnlock ?: p.keyInUnlock,
                    )
                )
            } ?: kept
            // The updated server is stored before its host keys are pinned.
            c.upsert(updated)
            pinHostKeys(updated)
            // A server that already knows this device's key reports "no-key"; nothing to record then.
            if (sshPublicKey != null && ssh.status != "no-key") {
                // The key is recorded against the server as it stood before this update.
                c.enroll.recordKey(fresh, sshPublicKey)
            }
        }
        // SSH could not be prepared: keep the reason next to the server.
        redeemed.ssh?.failed?.let {
            // The server's own reason wins over the generic sentence.
            sshKeyFailed[srv.id] = redeemed.ssh.why ?: "${srv.name} gave this device no SSH login ($it)."
            c.p.log("afterPairing: the server gave no SSH login ($it)")
        }
        // Joining the server's VPN needs both the server's answer and this device's keys.
        val vpn = (redeemed.vpn ?: return)
        wg ?: return
        // A server that refused the network: keep its message next to the server and tell the person.
        vpn.failed?.let {
            // Any device kind other than "android" is called a computer.
            val dev = if (c.p.device.kind == "android") "phone" else "computer"
            // Error and reason are joined by a blank line, and either one is dropped when absent.
            vpnNote[srv.id] = "Paired, but ${srv.name} didn't make this $dev's private network." to listOfNotNull(vpn.error, vpnWhy(it)).joinToString("\n\n")
            c.p.log("afterPairing: the server refused the network ($it)")
            c.p.notifier.notify("${srv.name} couldn't add this $dev's private network", "Open ${srv.name} and press Fix it.")
        }
        // A refusal with a known reason needs no attempt to join.
        val problem = vpn.failed?.let { vpnWhy(it) } ?: joinVpn(srv, wg, vpn, vpn.admin)
        c.p.log("afterPairing: ${if (problem == null) "network stored" else "no network"}")
        // Any problem, from a refusal or a failed join, ends pairing with that message.
        problem?.let { setMessage(it); return }
        setMessage("Joining ${srv.name}'s private network")
        c.networks.connectAll()
        // Clearing the server here means the add below succeeds, so each pairing gives one "added"
        // notice even after an earlier one.
        c.networks.addedTold.remove(srv.id)
        val couldNot = c.networks.announce(srv)
        if (couldNot != null) {
            setMessage(couldNot)
            // Setup still needs the person, or something blocks the network: stop here.
            if (c.networks.setupWords() != null || c.networks.blockedBy != null) return
        } else {
            setMessage("${srv.name}'s private network was added to LibreVPN.")
            // Notify only the first time this server's network is added.
            if (c.networks.addedTold.add(srv.id)) c.p.notifier.notify("${srv.name}'s private network was added to LibreVPN", "It starts by itself whenever it is needed.")
        }
        // It takes a moment to come up: wait up to 30 seconds for it to connect.
        var waited = 0
        // Polls every 100 ms, so at most 300 checks before giving up at 30 seconds.
        while (waited < 30_000) {
            val n = c.networks.rows().firstOrNull { it.serverId == srv.id }
            if (n != null && c.networks.state(n) == NetState.Done) { setMessage("${srv.name}'s private network was added to LibreVPN and is connected."); return }
            // A block ends the wait at once; with no notice text the message is left empty.
            if (c.networks.blockedBy != null) { setMessage(c.networks.blockedNotice() ?: ""); return }
            withContext(c.p.io) { delay(100) }
            waited += 100
        }
        // Reached only when 30 seconds pass without the network connecting or being blocked.
        setMessage("Paired. The private network is on but has not answered yet.")
    }

}
