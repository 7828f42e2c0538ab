package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.RevokeDoc
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.health.RevokeView
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Revokes an enrolled device: after a preview, its SSH key and VPN peer are removed from the
 * servers this device can reach, and the device is dropped from the enrolled list once nothing is left.
 */
class RevokeHub(
    private val c: Controller,
) {
    enum class Phase { IDLE, PREVIEWING, READY, WORKING, DONE }

    var device: EnrolledDevice? by mutableStateOf(null)
    val rows = mutableStateListOf<RevokeRow>()
    var phase by mutableStateOf(Phase.IDLE)

    /** Servers this device can ask directly: not a paired member and reachable over SSH. */
    fun targets(): List<Server> = c.servers.filter { it.paired?.isMember != true && c.hasSsh(it) }

    fun targets(d: EnrolledDevice): List<Server> {
        val self = targets()
        val granted = d.servers.mapNotNull { id -> c.servers.firstOrNull { it.id == id } }
        // Own targets come first and win on duplicate ids. Granted ids with no known server are
        // dropped. Granted servers may fail askable(), so ask() checks again.
        return (self + granted).distinctBy { it.id }
    }

    private fun askable(s: Server) = s.paired?.isMember != true && c.hasSsh(s)

    fun isThisDevice(d: EnrolledDevice): Boolean = d.id == c.enroll.deviceId()

    /**
     * An exact device id match wins. Otherwise a VPN device with no id and the same name is taken,
     * but only when exactly one such device exists. Zero or several matches give null.
     */
    fun vpnOf(d: EnrolledDevice): VpnDevice? =
        c.settings.vpnDevices.firstOrNull { it.deviceId == d.id }
            ?: c.settings.vpnDevices.filter { it.deviceId == null && it.name == d.name }.singleOrNull()

    /** The device's VPN public key, if one is on record and plain. */
    fun vpnKey(d: EnrolledDevice): String? =
        vpnOf(d)?.publicKey?.takeIf { LpCli.plain(it) }

    fun open(d: EnrolledDevice) {
        // The device running this app cannot revoke itself.
        if (isThisDevice(d)) return
        device = d
        rows.clear()
        phase = Phase.IDLE
        c.scope.launch { preview() }
    }

    fun close() {
        device = null
        rows.clear()
        phase = Phase.IDLE
    }

    /**
     * The stored fingerprint is preferred. Otherwise it is computed from the public key, and it is
     * empty when neither is usable.
     */
    fun fp(d: EnrolledDevice) = d.sshFp.ifBlank { KeyFacts.parsePub(d.sshPublic, c.p.crypto)?.fp.orEmpty() }

    private fun words(
        d: EnrolledDevice,
        yes: Boolean,
    ): Array<String> =
        buildList {
            add("security")
            add("revoke-device")
            add("--fingerprint")
            add(fp(d))
            vpnKey(d)?.let {
                add("--vpn-peer")
                add(it)
            }
            // --yes is only passed on apply, so the preview runs the same command without changing
            // anything. For a preview with no VPN key the words are: security revoke-device
            // --fingerprint <fp> --json.
            if (yes) add("--yes")
            add("--json")
        }.toTypedArray()

    /** Ask every server what it would do, so the operator sees the whole of it before anything is cut. */
    suspend fun preview() {
        val d = device ?: return
        // An empty or short fingerprint would match too broadly, so at least 8 plain characters
        // are required. Otherwise no server is asked and the run ends at DONE.
        if (!LpCli.plain(fp(d)) || fp(d).length < 8) {
            phase = Phase.DONE
            c.say("${d.name} has no key on record to revoke.", true)
            return
        }
        phase = Phase.PREVIEWING
        rows.clear()
        targets(d).forEach { rows += RevokeRow(it) }
        try {
            // Iterates a copy, because open() or close() can clear rows while a server call is
            // suspended.
            for (r in rows.toList()) ask(d, r, apply = false)
        } finally {
            // Only the device that started this preview may be moved to READY. If the operator
            // closed the panel or opened another device meanwhile, that device's phase is left
            // alone.
            if (device?.id == d.id) phase = Phase.READY
        }
    }

    /** Cut the key out of every server whose preview found something to remove; the others are asked
     * again only if the operator presses Try again. */
    suspend fun apply() {
        val d = device ?: return
        if (phase != Phase.READY) return
        phase = Phase.WORKING
        try {
            for (r in rows.toList()) {
                // Only rows the preview marked removable are cut. Unreachable, failed, refused and
                // empty rows keep their preview state for retry() or finish().
                if (r.state != RevokeState.WILL_REMOVE && r.state != RevokeState.OLD_SERVER) continue
                r.state = RevokeState.CHECKING
                r.note = ""
                ask(d, r, apply = true)
            }
            finish(d)
        } finally {
            if (device?.id == d.id) phase = Phase.DONE
        }
    }

    /** A server that could not be reached or failed is asked again; nothing else is. */
    suspend fun retry() {
        val d = device ?: return
        // Unlike apply(), this runs from any phase.
        phase = Phase.WORKING
        try {
            for (r in rows.toList()) {
                if (r.state != RevokeState.UNREACHABLE && r.state != RevokeState.FAILED) continue
                r.state = RevokeState.CHECKING
                r.note = ""
                ask(d, r, apply = true)
            }
            finish(d)
        } finally {
            if (device?.id == d.id) phase = Phase.DONE
        }
    }

    /** Runs revoke-device on one server, as a preview or for real, and fills in its row. */
    private suspend fun ask(
        d: EnrolledDevice,
        r: RevokeRow,
        apply: Boolean,
    ) {
        val s = r.server
        // Granted servers can reach this point without an SSH route, so the askable() rule is
        // applied per row.
        if (!askable(s)) {
            r.state = RevokeState.UNREACHABLE
            r.note = "This device has no SSH way into ${s.name}, so ${d.name} could not be asked to leave it. Remove its key there by hand."
            return
        }
        if (c.reach[s.id] == Reach.WAITING_UNLOCK) {
            r.state = RevokeState.UNREACHABLE
            r.note = "${s.name} is waiting for its disk password. Unlock it first."
            return
        }
        val res =
            withContext(c.p.io) {
                c.ssh.run(
                    SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", LpCli.script(words(d, apply), timeoutSec = 30), 45_000),
                )
            }
        val doc = RevokeDoc.parse(res.out)
        // Output and error together, capped at 4000 characters for display.
        r.raw = (res.out + "\n" + res.err).trim().take(4000)
        // 255 is the exit code OpenSSH itself uses for connection failures. A timeout is treated
        // the same way, so such rows count as unreachable and can be retried.
        if (res.exit == 255 || res.timedOut) {
            r.state = RevokeState.UNREACHABLE
            r.note = "${s.name} didn't answer. It is tried again when you press Try again."
            return
        }
        // A server without the revoke-device command, or one whose answer could not be read, is handled the older way.
        if (res.out.contains("lp-no-cli") || (doc == null && res.exit != 64)) {
            older(d, r, apply)
            return
        }
        if (doc == null) {
            r.state = RevokeState.FAILED
            r.note = "The server didn't take the request."
            return
        }
        r.lines = RevokeView.lines(doc, d.name)
        r.state = RevokeView.state(doc)
        if (doc.keyFound) r.user = c.users.appLogin(s)
        // On the preview, warn when this is the last key on the server.
        if (!apply && doc.keyAction == "refused" && doc.keyRefused == "last_key") {
            r.note = "Add another key to ${s.name} first (Users or SSH keys), then revoke."
        }
        if (apply && r.state == RevokeState.FAILED) {
            r.note = if (doc.keyAction == "refused") "The key stays." else "Part of it didn't work."
        }
        if (apply && doc.keyRemoved) remember(d, r)
        // On apply the key is swept out of every account's file; on the preview the other accounts holding it are named.
        if (apply) {
            sweep(s, d, r)
            return
        }
        val others = otherHolders(s, d, except = r.user)
        if (others.isNotEmpty()) r.lines = r.lines + RevokeLine("key", "SSH key will also be removed from ${others.joinToString(", ")}")
    }

    /** Which other accounts on the server hold this exact key. Empty when the users could not be loaded. */
    private suspend fun otherHolders(
        s: Server,
        d: EnrolledDevice,
        except: String,
    ): List<String> {
        // load() returns an error text on failure, so non-null means no user list is available.
        if (c.users.load(s) != null) return emptyList()
        return c.users.users(s).orEmpty()
            .filter { it.name != except && it.keys.any { k -> k.fp == fp(d) } }
            .map { it.name }
    }

    /** Removes the key from every account's file on the server and reports where it was left or cleaned. */
    private suspend fun sweep(
        s: Server,
        d: EnrolledDevice,
        r: RevokeRow,
    ) {
        // Without a parsable key body there is nothing to match, so the row keeps its state.
        val key = KeyFacts.parsePub(d.sshPublic, c.p.crypto) ?: return
        val body = key.body ?: return
        val res =
            withContext(c.p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", UsersHub.removeEverywhere(body), 40_000))
            }
        if (res.exit == 255 || res.timedOut) {
            r.state = RevokeState.FAILED
            r.note = "${s.name} didn't answer while other accounts were checked. It is tried again when you press Try again."
            return
        }
        val left = res.out.lines().filter { it.startsWith("lp-left ") }.map { it.removePrefix("lp-left ") }
        val cleaned =
            res.out.lines().filter { it.startsWith("lp-cleaned ") }.map {
                it.removePrefix("lp-cleaned ")
            }
        // A key still left in some account's file overrides every other state with FAILED. Cleaned
        // accounts only turn NOTHING into DONE.
        if (left.isNotEmpty()) {
            r.state = RevokeState.FAILED
            r.note = "The key is still in ${left.joinToString(", ")}'s file."
        } else if (cleaned.isNotEmpty()) {
            r.lines = r.lines + RevokeLine("key", "Also removed from ${cleaned.joinToString(", ")}")
            if (r.state == RevokeState.NOTHING) r.state = RevokeState.DONE
        }
    }

    /** For a server without the revoke-device command: the key is found and removed through the users hub. */
    private suspend fun older(
        d: EnrolledDevice,
        r: RevokeRow,
        apply: Boolean,
    ) {
        val s = r.server
        val loaded = c.users.load(s)
        if (loaded != null) {
            r.state = RevokeState.UNREACHABLE
            r.note = loaded
            return
        }
        val users = c.users.users(s).orEmpty()
        val holder = users.firstOrNull { u -> u.keys.any { it.fp == fp(d) } }
        val vpn = if (vpnKey(d) != null) "The VPN device needs ZalvoTix 0.10.58." else ""
        if (holder == null) {
            r.state = RevokeState.NOTHING
            r.lines = listOf(RevokeLine("key", "No SSH key of ${d.name} is on this server"))
            r.note = vpn
            return
        }
        r.user = holder.name
        val refusal = c.users.refusal(s, holder.name, "removekey", fp(d))
        if (!apply) {
            val line = refusal ?: "SSH key will be removed from ${holder.name}"
            r.lines = listOf(RevokeLine("key", line, refusal != null))
            r.state = if (refusal == null) RevokeState.OLD_SERVER else RevokeState.REFUSED
            r.note = listOf("Needs ZalvoTix 0.10.58.", vpn).filter { it.isNotBlank() }.joinToString(" ")
            return
        }
        val err = c.users.removeKey(s, holder.name, fp(d))
        // Once the key is removed, the other accounts' files are swept for it too.
        if (err == null) sweep(s, d, r)
        // If removeKey succeeded but the sweep left the key somewhere, the FAILED state set by
        // sweep() stays.
        if (err == null && r.state != RevokeState.FAILED) {
            r.state = RevokeState.DONE
            r.lines = listOf(RevokeLine("key", "SSH key removed from ${holder.name}"))
            r.note = vpn
            remember(d, r)
        } else if (err != null) {
            r.state = RevokeState.FAILED
            r.note = err
        }
    }

    /** Records the removed key with its holder and logs the removal on the server. */
    private fun remember(
        d: EnrolledDevice,
        r: RevokeRow,
    ) {
        val key = KeyFacts.parsePub(d.sshPublic, c.p.crypto)
        if (key != null) {
            c.users.remember(r.server, r.user.ifBlank { c.users.appLogin(r.server) }, key, "Device removed")
        }
        c.users.log(r.server, "Device removed: ${d.name}")
    }

    /** Updates the enrolled list after a run: a device still on some server stays enrolled without the servers
     * it was removed from; otherwise it is dropped together with its VPN device. */
    private fun finish(d: EnrolledDevice) {
        // The rows belong to the device on screen; if another one is open now, they say nothing about d.
        if (device?.id != d.id) return
        // REFUSED also keeps the device enrolled, next to unreachable and failed servers.
        val left = rows.filter { it.state == RevokeState.UNREACHABLE || it.state == RevokeState.FAILED || it.state == RevokeState.REFUSED }
        val done = rows.filter { it.state == RevokeState.DONE }.map { it.server.id }.toSet()
        val cur = c.settings.enrolled.firstOrNull { it.id == d.id } ?: return
        if (left.isEmpty()) {
            // Fully revoked: drop its VPN key and take it off the enrolled list.
            vpnOf(d)?.let { dev -> c.p.secrets.delete("vpnkey:" + dev.id) }
            val vpnDevices = c.settings.vpnDevices.filter { it.id != vpnOf(d)?.id }
            c.updateSettings(
                c.settings.copy(
                    enrolled = c.settings.enrolled.filter { it.id != d.id },
                    vpnDevices = vpnDevices,
                ),
            )
            c.secretsRev++
            c.say("${d.name} was taken off ${plural(rows.size)}.")
        } else {
            c.updateSettings(
                c.settings.copy(
                    enrolled =
                        c.settings.enrolled.map {
                            // Only servers that reached DONE are taken out of the device's server
                            // list. It is rebuilt from the stored entry, not from d.
                            if (it.id == d.id) cur.copy(servers = cur.servers.filterNot { s -> s in done }) else it
                        },
                ),
            )
            c.say("${d.name} is still on ${left.joinToString(", ") { it.server.name }}.", true)
        }
    }

    private fun plural(n: Int): String = if (n == 1) "1 server" else "$n servers"
}
