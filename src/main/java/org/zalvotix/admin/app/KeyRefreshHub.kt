package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.KeyAnswer
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PlainWg
import org.zalvotix.admin.vpn.PlainWgStatus
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

/**
 * Rolls this device's WireGuard key out to the servers that know it over SSH, and switches this
 * device to the new key only once every one of them has confirmed it. If one fails, this device
 * keeps the old key.
 */
class KeyRefreshHub(private val c: Controller) {
    val steps: SnapshotStateList<RefreshStep> = mutableStateListOf()
    var running by mutableStateOf(false)
    /** The id of the device being refreshed. */
    var device: String? by mutableStateOf(null)
    /** A plain-language line about the last run. */
    var message by mutableStateOf("")

    /**
     * How long to wait between asking a server whether it accepted the new key, and how long to
     * keep asking before giving up and putting the old key back.
     */
    var pollMs = 2_000L
    var waitMs = 90_000L

    // ===== When things are due =====

    /** The key age in days after which a refresh is due: the setting if it is one of [KeyAge.CHOICES], else 90. */
    fun days(): Int {
        val n = c.settings.keyRefreshDays
        // Any value that isn't one of the choices, including 0, falls back to 90 days.
        return if (n in KeyAge.CHOICES) n else 90
    }

    fun setDays(d: Int) {
        c.updateSettings(c.settings.copy(keyRefreshDays = d))
    }

    // ===== Per-device mode =====

    private fun modeKey(d: VpnDevice) = "vpnkey:${d.id}"

    /**
     * A stored name that matches no mode falls back to AUTO.
     */
    fun mode(d: VpnDevice): StepMode =
        c.settings.stepModes[modeKey(d)]?.let { n -> StepMode.values().firstOrNull { it.name == n } } ?: StepMode.AUTO

    fun setMode(d: VpnDevice, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(d) to m.name)))
    }

    // ===== Status =====

    fun isThisDevice(d: VpnDevice): Boolean = c.networks.me()?.id == d.id

    fun due(d: VpnDevice): Boolean = KeyAge.due(d, c.p.now(), days())

    fun line(d: VpnDevice): String = KeyAge.line(d, c.p.now())

    /** What to show about one device's key. */
    fun status(d: VpnDevice): String = when {
        // A pending request is checked first, so it hides the age line.
        d.refreshRequestedAt > 0 && !isThisDevice(d) -> "Waiting for ${d.name}"
        d.refreshRequestedAt > 0 -> "Refresh requested by ${d.refreshRequestedBy.ifBlank { "another device" }}"
        // In AUTO mode a due key is not shown as due, because tick() refreshes it by itself.
        mode(d) != StepMode.AUTO && due(d) -> "Due for a refresh"
        else -> line(d)
    }

    private fun tell(subject: String, body: String) = c.notices.tell(subject, body)

    // ===== Refreshing =====

    private fun fresh(id: String): VpnDevice? = c.devices.devices.firstOrNull { it.id == id }

    private fun save(d: VpnDevice) {
        val s = c.settings
        c.updateSettings(s.copy(vpnDevices = s.vpnDevices.map { if (it.id == d.id) d else it }))
    }

    /**
     * Ask [d]'s own device to refresh its key: the key lives on that device, so only that one can
     * do it.
     */
    fun request(d: VpnDevice) {
        if (isThisDevice(d)) return
        save(d.copy(refreshRequestedAt = c.p.now(), refreshRequestedBy = c.enroll.deviceName()))
        c.say("Asked ${d.name} to refresh its VPN key. It does it the next time its app runs.")
    }

    /**
     * Roll [d0]'s key out to the servers that know it, and only switch once every one of them has
     * taken the new key. Returns null on success, or the first reason it could not.
     */
    suspend fun refresh(d0: VpnDevice, why: String = ""): String? {
        // Only one refresh runs at a time.
        if (running) return "A refresh is already running."
        var dev = fresh(d0.id) ?: return "That device isn't in the list."

        // This device needs an id before its first refresh; the servers are given it with --device-id.
        if (dev.deviceId == null && isThisDevice(dev)) {
            save(dev.copy(deviceId = c.enroll.deviceId()))
            // The save just above wrote this id, so the lookup finds it.
            dev = fresh(dev.id)!!
        }
        if (!isThisDevice(dev)) return "A device's key is refreshed on that device."
        if (!c.networks.available) return "Networks run by the app are not on this system yet."
        if (c.devices.privateKey(dev) == null) return "This device's VPN key isn't on this device."

        // The servers that know this device through SSH or WireGuard and are still in the list.
        val todo = dev.peers.filter { (it.via == "ssh" || it.via == "wg") && c.servers.any { s -> s.id == it.serverId } }
        if (todo.isEmpty()) return "No server knows this device through SSH, so there is nothing to refresh here."
        // A server that knows this device only through the app is never told the new key, so its network would break.
        if (dev.peers.any { it.via == "app" && c.servers.any { s -> s.id == it.serverId } })
            return "Some servers know this device only through the app and would keep the old key, so nothing was changed."

        // Set only once every check has passed. The finally below always resets it, even on the
        // early returns inside the try.
        running = true
        device = dev.id
        message = ""
        steps.clear()
        for (p in todo) steps.add(RefreshStep(c.servers.first { it.id == p.serverId }))

        tell("Refreshing this device's VPN key.", "The connection may pause for a second." + if (why.isNotBlank()) " ($why)" else "")
        return try {
            // A key made by an earlier, unfinished run is already on some servers, so it is reused
            // rather than replaced.
            val kept = todo.any { it.newKey }.takeIf { it }
                ?.let { c.p.secrets.get("vpnkey:${dev.id}:new") }
            if (todo.any { it.newKey } && kept == null)
                return "Some servers already have the new key, but this device no longer holds it, so it can't carry on safely. Nothing was changed."
            val keys = if (kept != null) {
                WgKeys(kept, Wg.publicOf(c.p.crypto, kept)
                    ?: return "The new key this device kept is damaged, so it can't carry on safely. Nothing was changed.")
            } else {
                // The new private key is stored before any server hears of it, so a run that stops
                // part way can pick it up again.
                Wg.generate(c.p.crypto).also { c.devices.keepNewKey(dev, it.privateKey) }
            }

            var failed: String? = null
            for ((i, p) in todo.withIndex()) {
                val step = steps[i]
                // This server already took the new key in an earlier run.
                if (p.newKey) {
                    step.state = RefreshStep.State.DONE; step.note = "Already on the new key"
                    continue
                }
                step.state = RefreshStep.State.WORKING
                val err = one(dev, p, step.server, keys.publicKey, keys.privateKey)
                if (err == null) {
                    step.state = RefreshStep.State.DONE; step.note = "New key works"
                } else {
                    step.state = RefreshStep.State.FAILED; step.note = err
                    failed = err
                    // Servers not yet tried keep the old key.
                    for (later in steps.drop(i + 1)) { later.state = RefreshStep.State.SKIPPED; later.note = "Not changed" }
                    break
                }
            }

            // Read the device again, because one() has saved the new-key flags on its peers.
            val ds = fresh(dev.id) ?: return "That device isn't in the list."
            if (failed != null) {
                // Say plainly which servers still use the old key.
                val onOld = steps.filter { it.state != RefreshStep.State.DONE }
                message = "${onOld.joinToString(", ") { it.server.name }} still use${if (onOld.size == 1) "s" else ""} the old key."
                tell("The new key didn't work, so the old one is back.", message)
                return failed
            }

            // Every server took the new key, so switch to it.
            c.devices.keepPrivateKey(dev, keys.privateKey)
            c.devices.dropNewKey(dev)
            val now = c.p.now()
            // Clears the new-key flags and any pending request together with the key switch, so
            // neither a resume nor a request is left behind.
            save(ds.copy(publicKey = keys.publicKey, keyChangedAt = now, peers = ds.peers.map { it.copy(newKey = false) },
                refreshRequestedAt = 0, refreshRequestedBy = ""))
            // The tunnel now runs on the new key; the per-network overrides are no longer needed.
            c.networks.keyOverride.clear()
            c.secretsRev++
            history(dev, dev.publicKey, todo.first().serverId)
            tell("VPN key refreshed.", "Everything is working.")
            // ds was read before the request was cleared, so this still sees whether one was
            // pending.
            if (ds.refreshRequestedAt > 0) done(ds)
            null
        } finally {
            running = false
        }
    }

    /** Change the key on one server and wait for it to confirm. Returns null, or the reason it failed. */
    private suspend fun one(d: VpnDevice, p: DevicePeer, s: Server, newPub: String, newPriv: String): String? {
        val netId = c.networks.netIdOf(p.serverId)
        val caps = c.caps.of(s)
        // Without the plain WireGuard path, the lp command needs a plain remote name.
        if ((caps == null || !caps.basic) && !LpCli.plainValue(p.remoteName))
            return "The name ${s.name} uses for this device looks wrong."

        var state: String
        var status: suspend () -> String
        if (caps != null && caps.basic) {
            val (id1, err) = startPlain(d, s, caps, newPub)
            err?.let { return it }
            // Poll the swap started under this marker.
            state = "pending"
            status = {
                when (val st = PlainWg.parseStatus(c.caps.run(s, PlainWg.statusScript(id1), 30).out)) {
                    PlainWgStatus.Confirmed -> "confirmed"
                    PlainWgStatus.Reverted -> "reverted"
                    is PlainWgStatus.Failed -> "failed:${st.why}"
                    else -> "pending"
                }
            }
        } else {
            val argv = mutableListOf("security", "device", "key", p.remoteName, newPub, "--confirm-within", "60")
            d.deviceId?.let { argv += "--device-id"; argv += it }
            argv += "--json"
            val started = c.health.lp(s, *argv.toTypedArray(), timeoutSec = 40)
            val ans = KeyAnswer.parse(started.out)
            // The missing-CLI marker is checked before the SSH exit code and before the parse
            // result.
            if (started.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."
            if (started.exit == 255) return "Couldn't reach ${s.name} over SSH."
            // An answer that can't be parsed is taken to mean the server's command doesn't support
            // this.
            ans ?: return "Needs ZalvoTix 0.10.59."
            if (ans.status == "reverted") return "${s.name} put the old key back."
            state = ans.status ?: ""
            status = {
                KeyAnswer.parse(c.health.lp(s, "security", "device", "key-status", p.remoteName, "--json", timeoutSec = 30).out)?.status
                    ?: state
            }
        }

        // Switch this server's network to the new key while the server waits for it to confirm.
        c.networks.keyOverride[netId] = newPriv
        c.networks.syncNow()

        var waited = 0L
        // Polls until the server reports a final state or the wait runs out. The wait is checked
        // before each poll, so with 2,000 ms and 90,000 ms this asks up to 46 times, about 92 s in
        // all.
        while (state != "confirmed" && state != "reverted" && !state.startsWith("failed") && waited <= waitMs) {
            delay(pollMs); waited += pollMs
            state = status()
        }

        if (state == "confirmed") {
            // Record that this server has the new key.
            val cur = fresh(d.id)!!
            save(cur.copy(peers = cur.peers.map { if (it.serverId == p.serverId) it.copy(newKey = true) else it }))
            c.networks.keyOverride.remove(netId)
            return null
        }

        // Put this network back on the old key at once. The server does the same for itself
        // when its confirm window expires.
        c.networks.keyOverride.remove(netId)
        // Sync at once so the tunnel goes back to the old key without waiting.
        c.networks.syncNow()

        return when {
            state.startsWith("failed") ->
                "${s.name} couldn't change the key: ${state.removePrefix("failed:").trim()}."
            state == "reverted" ->
                "The new key didn't work on ${s.name}, so the old one is back."
            else ->
                "${s.name} didn't confirm the new key in time. The server puts the old key back by itself."
        }
    }

    /** Start the swap on a plain WireGuard server. Returns the marker, or an error as the second value. */
    private suspend fun startPlain(d: VpnDevice, s: Server, caps: Capabilities, newPub: String): Pair<String, String?> {
        if (!caps.canAct) return "" to (caps.sudoNote ?: "${s.name} needs root or passwordless sudo to change a WireGuard key.")
        if (!caps.wg) return "" to "WireGuard isn't installed on ${s.name}."

        val found = c.caps.run(s, PlainWg.findScript(d.publicKey), 40)
        if (found.exit == 255) return "" to "Couldn't reach ${s.name} over SSH."
        val ifaces = PlainWg.parseFind(found.out)
            ?: return "" to "${s.name} didn't answer the WireGuard question."
        when {
            ifaces.isEmpty() -> return "" to "No WireGuard config on ${s.name} lists this device's key."
            // The key is only changed when exactly one interface matches. Otherwise the swap could
            // touch the wrong interface.
            ifaces.size > 1 -> return "" to "More than one WireGuard interface on ${s.name} lists this device's key. Refresh it there by hand."
        }
        val iface = ifaces.single()
        // A key can't be proven on an interface that isn't running.
        if (!iface.live) return "" to "${iface.iface} isn't running on ${s.name}, so a key can't be proven there."

        // Six random bytes become a 12-character hex marker. The "and 0xff" stops a negative byte
        // such as -1 from printing as "ffffffff" instead of "ff".
        val id = c.p.crypto.randomBytes(6).joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
        val started = c.caps.run(s, PlainWg.startScript(iface.iface, d.publicKey, newPub, 60, id), 40)
        if (started.exit == 255) return "" to "Couldn't reach ${s.name} over SSH."
        if (!started.out.contains("started"))
            // Reports the last non-blank line of stderr and stdout, cut to 140 characters, or a
            // generic refusal if there is none.
            return "" to (started.err + "\n" + started.out).lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }.orEmpty().take(140).ifBlank { "${s.name} refused." }
        return id to null
    }

    private fun history(d: VpnDevice, oldPub: String, serverId: String) {
        val h = KeyHistory(oldPub, "wireguard", d.name, oldPub, serverId, d.name, d.createdAt, c.p.now(),
            "Replaced (key refresh)", c.enroll.deviceName())
        // Only the newest 500 history entries are kept.
        c.updateSettings(c.settings.copy(keyHistory = (c.settings.keyHistory + h).takeLast(500)))
    }

    /** Tell that a refresh another device asked for was done here. */
    private fun done(d: VpnDevice) =
        c.notices.tell(
            "VPN key refreshed on ${c.enroll.deviceName()}",
            (d.refreshRequestedBy.ifBlank { "Another device" }) + " asked for it. Everything is working."
        )

    // ===== The two triggers =====

    /**
     * Do whatever is owed: a request addressed to this device first, then the automatic refresh
     * if it is due and the hours are quiet. Also reports refreshes this device asked others for.
     */
    fun tick() {
        if (running) return
        val me = c.networks.me() ?: return
        val now = c.p.now()
        val mine = fresh(me.id) ?: return
        // A request beats the clock.
        if (mine.refreshRequestedAt > 0) {
            // A pending request is handled here and the automatic check is skipped on this tick.
            c.scope.launch { refresh(mine, why = "asked by ${mine.refreshRequestedBy.ifBlank { "another device" }}") }
            return
        }
        if (mode(mine) == StepMode.AUTO && KeyAge.due(mine, now, days()) && quiet())
            c.scope.launch { refresh(mine, why = "it is more than ${days()} days old") }

        // And anything THIS device asked for, on others: say so when the new key is seen, and
        // forget the request.
        for (o in c.devices.devices) {
            if (o.id == me.id || o.refreshRequestedAt <= 0) continue
            // Only requests this device made are reported and cleared here.
            if (o.refreshRequestedBy != c.enroll.deviceName()) continue
            // The other device's key was made at or after the request time, so the request is
            // treated as done.
            if (KeyAge.since(o) >= o.refreshRequestedAt) {
                c.notices.tell("Done on ${o.name}", "Its VPN key was refreshed. Everything is working.")
                save(o.copy(refreshRequestedAt = 0, refreshRequestedBy = ""))
            }
        }
    }

    /** True from 01:00 to before 06:00, local time. */
    fun quietNow(): Boolean {
        // Hour of the local day from epoch milliseconds plus the offset. For example, a sum that
        // falls 2.5 h past midnight gives hour 2, which counts as quiet.
        val mine = ((c.p.now() + c.notices.offsetMs()) / 3_600_000 % 24).toInt()
        return mine in 1..5
    }

    /**
     * An overdue key also counts as quiet once it is 14 days past the refresh age, so it is not
     * held back forever. With 90 days that is 104 days, or 104 × 86,400,000 ms. A zero key time
     * never takes this path.
     */
    private fun quiet(): Boolean =
        quietNow() || (me()?.let { KeyAge.since(it) > 0 && c.p.now() - KeyAge.since(it) > (days() + 14) * 86_400_000L } == true)

    private fun me(): VpnDevice? = c.networks.me()
}
