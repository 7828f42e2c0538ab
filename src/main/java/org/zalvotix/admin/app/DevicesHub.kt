package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgConfig

/**
 * Your VPN devices. A device's key is made here and kept on this
 * computer; each server the device is added on holds only its public
 * key. A server's way in is either the paired app's own API or
 * ZalvoTix's helper over SSH.
 */
class DevicesHub(internal val c: Controller) {

    /**
     * Each call to `add` replaces this flow.
     */
    var flow: AddFlow? by mutableStateOf(null)

    /** The id of the device whose card is shown. */
    var shown: String? by mutableStateOf(null)

    var mullvadBase = "https://api.mullvad.net"

    internal val helper = "/usr/local/lib/zalvotix/zalvotix-adminaccess"

    /**
     * After the prefix only letters, digits, '_' and '-' are allowed, so a matching card holds no
     * quote or space and stays inside its single-quoted argument.
     */
    private val cardRe = Regex("LPDEV1\\.[A-Za-z0-9_-]{10,600}")

    val devices: List<VpnDevice>
        get() = c.settings.vpnDevices

    fun devicesOf(s: Server): List<VpnDevice> =
        devices.filter { device ->
            // A device still waiting to be removed from this server stays on its list.
            device.peers.any { it.serverId == s.id } || s.id in device.revokePending
        }

    /**
     * These are devices with no peer and no pending removal on any server still in the list.
     */
    fun unlinked(): List<VpnDevice> =
        devices.filter { device ->
            device.peers.none { peer -> c.servers.any { it.id == peer.serverId } } &&
                device.revokePending.none { id -> c.servers.any { it.id == id } }
        }

    internal fun save(list: List<VpnDevice>) {
        c.updateSettings(c.settings.copy(vpnDevices = list))
    }

    internal fun replace(d: VpnDevice) {
        // The replaced device is removed and appended, so it moves to the end of the list.
        save(devices.filterNot { it.id == d.id } + d)
    }

    private fun keyId(d: VpnDevice): String = "vpn:" + d.id

    /** Keyed by the device's id, not its name, so two devices never share a stored key. */
    fun privateKey(d: VpnDevice): String? =
        c.p.secrets.get("vpnkey:${d.id}")

    fun keepPrivateKey(d: VpnDevice, key: String) {
        c.p.secrets.put("vpnkey:${d.id}", key)
    }

    /**
     * A new key kept aside while the server is asked to take its public
     * half; the stored private key is only swapped once the server has
     * confirmed.
     */
    fun keepNewKey(d: VpnDevice, key: String) {
        c.p.secrets.put("vpnkey:${d.id}:new", key)
    }

    fun dropNewKey(d: VpnDevice) {
        c.p.secrets.delete("vpnkey:${d.id}:new")
    }

    fun candidates(): List<Candidate> = c.servers.map { s ->
        val lp = c.status[s.id]?.lp
        val paired = s.paired
        // An empty sections list counts the same as one naming vpn. With SSH available and no
        // membership, the helper over SSH is used instead of the app.
        if (paired != null && (paired.sections.isEmpty() || "vpn" in paired.sections) &&
            (!c.hasSsh(s) || paired.isMember)) {
            // Paired and offering vpn: the app's own device API is used.
            val v = c.pair.vpn[s.id]
            when {
                v != null && !v.available -> Candidate(s, false, "app",
                    "The private network is off on this server.")
                // The app can't make another device and already lists one.
                v != null && !v.canMake && v.devices.isNotEmpty() -> Candidate(s, false, "app",
                    "This computer already has its device there.")
                else -> Candidate(s, true, "app")
            }
        } else {
            when {
                paired != null && paired.isMember -> Candidate(s, false, "app",
                    "This server doesn't offer a private network to members.")
                !c.hasSsh(s) -> Candidate(s, false, "ssh",
                    "Needs SSH access to the server.")
                // Neither a VPN port nor a peer count is known. Either the status has not been
                // read yet, or the server has no private network.
                lp?.vpnPort == null && lp?.vpnPeers == null -> Candidate(s, false, "ssh",
                    if (c.status[s.id] == null) "Not looked at yet."
                    else "No private network yet. It comes with ZalvoTix on this server.")
                // Only an explicit false stops here; an unknown state goes on to "ok".
                lp?.vpnOn == false -> Candidate(s, false, "ssh",
                    "The private network is switched off. Turn it on in the server's panel " +
                        "(Tools, VPN), then add the device.")
                else -> Candidate(s, true, "ssh")
            }
        }
    }

    /**
     * Runs ZalvoTix's helper on the server (as root, or through
     * sudo without a password) and reads the last JSON line it printed.
     * Without one, the last line it said becomes the error.
     */
    internal fun helperCall(s: Server, args: String): Pair<JsonObject?, String?> {
        // Root runs the helper directly; anyone else goes through `sudo -n`, which fails at once
        // instead of waiting for a password. The args are pasted into this shell line as given, so
        // callers check names, keys and cards before building them.
        val script = "H=$helper; if [ \"\$(id -u)\" = 0 ]; then \"\$H\" $args; else sudo -n \"\$H\" $args; fi"
        val (r, err) = c.adopt.login(s, script, 90000)
        if (r == null) return null to err
        // Only the last line shaped like a JSON object counts. Earlier output, including earlier
        // JSON lines, is ignored.
        val line = r.out.lineSequence().map { it.trim() }
            .lastOrNull { it.startsWith("{") && it.endsWith("}") }
        val o = line?.let {
            try {
                appJson.parseToJsonElement(it) as? JsonObject
            } catch (e: Exception) {
                null
            }
        }
        if (o == null) {
            val say = (r.out + "\n" + r.err).lineSequence()
                .map { it.trim().removePrefix("zalvotix-adminaccess: ") }
                .lastOrNull { it.isNotBlank() }?.take(200) ?: ""
            // A zero exit with no JSON means the output was not understood. Otherwise the last
            // non-blank line is shown, without the helper's prefix and cut to 200 characters.
            return null to if (r.exit == 0) "The server's answer wasn't understood."
            else say.ifBlank { "The server said no." }
        }
        return o to null
    }

    /** A server's answer as a peer, refused by [PeerChecks] if any part of it is not acceptable. */
    private fun peerFrom(server: Server, o: JsonObject, via: String): DevicePeer? {
        fun str(e: JsonElement?): String? =
            (e as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        val sv = o["server"] as? JsonObject ?: return null
        return PeerChecks.checked(
            DevicePeer(
                server.id,
                str(o["name"]) ?: return null,
                str(o["address"]) ?: return null,
                str(sv["public_key"]) ?: return null,
                str(sv["config_endpoint"]) ?: str(sv["endpoint"]),
                str(sv["lan_endpoint"]),
                str(sv["client_allowed_ips"]) ?: return null,
                25,
                (sv["mtu"] as? JsonPrimitive)?.intOrNull,
                via,
                str(o["card"]),
            )
        )
    }

    /**
     * Adds the device on one server through the helper over SSH. With a
     * [card] from another server the device is imported, so the same
     * key ends up on both.
     */
    internal fun addOnServer(
        server: Server,
        name: String,
        pub: String,
        platform: String,
        card: String?,
    ): Pair<DevicePeer?, String?> {
        // Name, key and platform all go into the remote command. A failed check throws rather than
        // returning an error pair.
        require(Wg.validName(name) && Wg.validKey(pub) && platform in PLATFORMS)
        // The card goes into the remote command, so its shape is checked first.
        require(card == null || cardRe.matches(card))
        val cmd = if (card != null) {
            "device import --card '$card' --name '$name' --admin true --apps all --json"
        } else {
            "device add --name '$name' --pubkey '$pub' --platform $platform --admin true --apps all --json"
        }
        var (answer, why) = helperCall(server, cmd)
        // A device already carrying this computer's own name is this
        // computer's: its key is set again instead.
        if (answer == null && card == null &&
            why?.contains("already exists") == true &&
            name == Wg.nameFrom(c.enroll.deviceName())) {
            val retried = helperCall(server, "device set '$name' --pubkey '$pub' --json")
            answer = retried.first
            why = retried.second
        }
        val o = answer ?: return null to friendly(why)
        val peer = peerFrom(server, o, "ssh") ?: return null to "The server's answer was missing parts."
        return peer to null
    }

    /** A server's error as the note the panel shows for it. */
    private fun friendly(e: String?): String = when {
        e == null -> "No answer."
        e.contains("already exists") ->
            "This server already has a device with that name. Choose another name."
        e.contains("can't use this card") ->
            "This server can't use the device's address (it clashes with its own network). Add this device with its own address, or move one server's private network (security vpn renumber)."
        e.contains("no free address") || e.contains("no free addresses") ->
            "This server has no free address left for a device."
        e.lowercase().contains("firewall") ->
            "The private network needs the firewall on (ufw). Turn it on in the server's panel first."
        e.lowercase().contains("not allowed") || e.lowercase().contains("a password is required") ->
            "The login can't run ZalvoTix's helper without a password."
        else -> e
    }

    internal fun addViaApp(server: Server, pub: String, platform: String): Pair<DevicePeer?, String?> {
        val api = c.pair.api
        var made = c.pair.onServerPublic(server) { a, k, pin ->
            api.vpnCreate(a, k, pub, platform, pin)
        }

        // The server may still be making the device: ask again a few times.
        if (made is AppResult.Ok && made.value.pending) {
            // This waits about 12 s in all (6 × 2 s). It does not stop early, so the latest answer
            // that is no longer pending is the one kept.
            repeat(6) {
                c.p.sleep(2_000L)
                val again = c.pair.onServerPublic(server) { a, k, pin ->
                    c.pair.api.vpnPieces(a, k, pin)
                }
                if (again is AppResult.Ok && again.value != null && !again.value!!.pending) {
                    made = AppResult.Ok(again.value!!)
                }
            }
        }

        return when (val r = made) {
            is AppResult.Err -> null to r.message
            is AppResult.Ok ->
                if (r.value.pending) null to "The server is still making it. Try again in a minute."
                else {
                    val peer = PeerChecks.checked(
                        DevicePeer(
                            server.id,
                            r.value.name,
                            r.value.address,
                            r.value.serverPublicKey,
                            r.value.endpoint,
                            r.value.lanEndpoint,
                            r.value.allowedIps,
                            r.value.keepalive,
                            null,
                            "app",
                            null,
                        ),
                    )
                    if (peer == null) null to "The server sent private-network details this app does not accept."
                    else peer to null
                }
            else -> null to "No answer."
        }
    }

    /**
     * The whole first-setup flow for one new device. The device is kept
     * once at least one server has it; the rows say why the rest do not.
     * With [person] and [personServer] the device is also linked to that
     * person on that server.
     */
    fun add(rawName: String, platform: String, serverIds: List<String>,
            mullvadAccount: String = "", mullvadCountry: String? = null,
            person: String? = null, personServer: String? = null) {
        val name = Wg.nameFrom(rawName)
        val f = AddFlow(name, platform)
        flow = f
        // Names are compared after `Wg.nameFrom`, so two raw names that reduce to the same name
        // clash.
        if (devices.any { it.name == name }) {
            f.failed = "You already have a device called $name."; f.done = true; return
        }
        val chosen = c.servers.filter { it.id in serverIds }
        if (chosen.isEmpty() && mullvadAccount.isBlank()) {
            f.failed = "Pick at least one server."; f.done = true; return
        }
        for (s in chosen) {
            f.rows.add(FlowRow(s.id, s.name))
        }

        c.scope.launch {
            // One key pair serves every chosen server.
            val keys = withContext(c.p.io) { Wg.generate(c.p.crypto) }
            val peers = ArrayList<DevicePeer>()
            // The first server's card is carried to the next ones, so every
            // server gets the same key.
            var card: String? = null
            // Rows run one after another, so the card from an earlier server is ready for later
            // ones.
            for (row in f.rows) {
                val s = c.servers.first { it.id == row.serverId }
                row.state = RowState.WORKING
                // Candidates are worked out again per row, because a server's state can change
                // while earlier rows run.
                val cand = candidates().first { it.server.id == s.id }
                if (!cand.ok) {
                    row.state = RowState.SKIPPED
                    row.message = cand.why ?: ""
                    continue
                }
                val (peer, err) = withContext(c.p.io) {
                    if (cand.via == "app") addViaApp(s, keys.publicKey, platform)
                    else addOnServer(s, name, keys.publicKey, platform, card)
                }
                if (peer == null) {
                    row.state = RowState.FAILED
                    row.message = err ?: ""
                    continue
                }
                peers.add(peer)
                row.state = RowState.DONE
                row.message = "Address " + peer.address + (if (peer.endpoint == null && peer.lanEndpoint == null)
                    ". It has no public address yet, so the config has no endpoint: set up a LibreConnect relay or a port forward on that server."
                else "")
                // Only the first card returned is kept and reused.
                if (card == null) card = peer.card
            }
            // Nothing is stored when no server took the device, and the generated private key is
            // dropped. A single row shows its own message; with more rows, the first row that has
            // a message is prefixed with its server's name.
            if (peers.isEmpty()) {
                f.failed = f.rows.firstOrNull { it.message.isNotBlank() }
                    ?.let { if (f.rows.size == 1) it.message else "${it.name}: ${it.message}" }
                    ?: "The device could not be added anywhere. Nothing was kept."
                f.done = true
                return@launch
            }
            val d = VpnDevice(newId(), name, platform, keys.publicKey,
                c.p.now(), peers, null)
            // The private key is stored before the device is saved, so a saved device always has a
            // key to look up.
            keepPrivateKey(d, keys.privateKey)
            replace(d)
            f.device = d
            shown = d.id
            val extra = ArrayList<String>()
            if (person != null && personServer != null && LpCli.plain(person)) {
                val ps = c.servers.firstOrNull { it.id == personServer }
                // Linking to a person only works through a peer made over SSH on that same server.
                val pp = peers.firstOrNull { it.serverId == personServer && it.via == "ssh" }
                if (ps != null && pp != null) {
                    val r = c.health.lp(ps, *arrayOf("security", "device", "person", pp.remoteName, person), timeoutSec = 60)
                    if (r.exit != 0) {
                        extra.add("The device was added, but " + ps.name + " wouldn't link it to " + person +
                            ". Set it again from the device's row.")
                    }
                }
            }
            // Refresh what the SSH-linked servers say about their devices and people.
            for (s in chosen.filter { c.hasSsh(it) }) {
                // A failed refresh is ignored so the flow still reaches done.
                runCatching {
                    c.peopleHub.loadDevices(s)
                    if (person != null) c.peopleHub.load(s)
                }
            }
            // Overlapping routes block each other while both tunnels are up.
            f.warnings = WgConfig.overlaps(d, c.servers.associate { it.id to it.name }) + extra
            f.done = true
        }
    }

    fun config(d: VpnDevice, home: Set<String> = emptySet()): String? {
        val k = privateKey(d) ?: return null
        return WgConfig.build(d, k, c.servers.associate { it.id to it.name }, home)
    }

    /**
     * wg-quick names the tunnel after the file, and Linux interface names hold at most 15
     * characters.
     */
    fun fileName(d: VpnDevice): String = "${Wg.nameFrom(d.name).take(15)}.conf"

    /** Adds the device's tunnel to this computer; [done] gets the message to show. */
    fun addToThisComputer(d: VpnDevice, done: (String) -> Unit) {
        val conf = config(d)
        if (conf == null) { done("This device has no key for that connection."); return }
        c.scope.launch {
            val msg = withContext(c.p.io) {
                addToThisComputerMessage(d, conf)
            }
            done(msg)
        }
    }

    /** Hands the config to the phone's WireGuard app, whose own import does the rest. */
    fun handOff(d: VpnDevice): String {
        val conf = config(d) ?: return "This device has no key for that connection."
        if (!c.p.launcher.installed("com.wireguard.android")) {
            c.openUrl("https://f-droid.org/packages/com.wireguard.android/", false)
            return "Install WireGuard, then come back and add it."
        }
        val picked = c.p.launcher.handOff(
            fileName(d), "application/x-wireguard-config", conf, "com.wireguard.android")
        return if (picked) "Opened in WireGuard: choose Create tunnel."
        else "WireGuard did not take it. Use the QR code instead."
    }

    fun remove(d: VpnDevice, done: (Revoke) -> Unit = {}) {
        c.scope.launch {
            val results = withContext(c.p.io) {
                d.peers.map { peer ->
                    val s = c.servers.firstOrNull { it.id == peer.serverId }
                    // A server no longer in the list counts as removed. An unusable remote name
                    // counts as a failure.
                    val err = when {
                        s == null -> null
                        !Wg.validName(peer.remoteName) -> "That device name can't be used here."
                        else -> helperCall(s, "device remove '${peer.remoteName}' --json").second
                    }
                    peer.serverId to err
                }
            }
            val revoke = Revoke(results)
            // The device leaves the list only when every server removed it. Otherwise it stays as
            // it was, with all its peers.
            if (revoke.failed.isEmpty()) save(devices.filterNot { it.id == d.id })
            done(revoke)
        }
    }

    /** Adds an existing device on one more server. */
    fun addServer(d: VpnDevice, serverId: String, done: (String?) -> Unit = {}) {
        val s = c.servers.firstOrNull { it.id == serverId }
        if (s == null) { done("That server isn't in the list."); return }
        val cand = candidates().first { it.server.id == s.id }
        if (!cand.ok) { done(cand.why); return }
        c.scope.launch {
            val (peer, err) = withContext(c.p.io) {
                if (cand.via == "app") addViaApp(s, d.publicKey, d.platform)
                else addOnServer(s, Wg.nameFrom(d.name), d.publicKey, d.platform,
                    d.peers.firstNotNullOfOrNull { it.card })
            }
            if (peer == null) { done(err); return@launch }
            // The list is read again because it may have changed during the network call. If the
            // device is gone, the copy passed in is used.
            val current = devices.firstOrNull { it.id == d.id } ?: d
            replace(current.copy(peers = current.peers + peer))
            done(null)
        }
    }

    /** The device whose peer on [s] is called [name], if this computer holds one. */
    fun heldHere(s: Server, name: String): VpnDevice? =
        devices.firstOrNull { device -> device.peers.any { it.serverId == s.id && it.remoteName == name } }

    /**
     * Makes a new key for the device called [name] on [s] and sets it
     * there. Returns null when done, else the message to show.
     */
    suspend fun newKey(s: Server, name: String, platform: String? = null,
                       replaceHeld: Boolean = false): String? {
        if (!Wg.validName(name)) return "That device name can't be used here."
        val existing = heldHere(s, name)
        if (existing != null && !replaceHeld) return "$name's key is on this device: refresh it on its card."
        // Setting a new key on one server would leave the old key on the others.
        if (existing != null && existing.peers.any { it.serverId != s.id })
            return "$name is on more than one server. Ask it to refresh its key instead."

        val keys = withContext(c.p.io) { Wg.generate(c.p.crypto) }
        val did = existing?.id ?: newId()
        // A replaced device keeps its own platform.
        val inherited = existing?.platform ?: platform?.takeIf { it in PLATFORMS } ?: "other"
        val pending = VpnDevice(did, name, inherited, keys.publicKey, c.p.now())
        // The new key is kept aside until the server has taken its public half.
        keepNewKey(pending, keys.privateKey)

        val (answer, why) = withContext(c.p.io) {
            helperCall(s, "device set '$name' --pubkey '${keys.publicKey}' --json")
        }
        if (answer == null) {
            return friendly(why) + " If " + name +
                "'s key did change on the server, the new key made here is kept on this device as \"" +
                keyId(pending) + ":new\"."
        }
        val peer = peerFrom(s, answer, "ssh")
            ?: return "The server changed the key but its answer was missing parts. Make a new key again."
        val now = c.p.now()
        // The replacement holds only this server's peer and no pending removals.
        val n = VpnDevice(did, name, inherited, keys.publicKey, now, listOf(peer), null, emptyList(), now)
        // An existing `deviceId` carries over to the replacement.
        val d = if (existing?.deviceId != null) n.copy(deviceId = existing.deviceId) else n
        // The key is stored as the main key before the aside copy is dropped, so there is no
        // moment without a copy.
        keepPrivateKey(d, keys.privateKey)
        dropNewKey(d)
        replace(d)
        shown = d.id
        c.users.log(s, "Made a new VPN key for $name")
        return null
    }

    companion object {
        /** The platforms a device may be added as. */
        val PLATFORMS = setOf("android", "ios", "windows", "macos", "linux", "other")
    }

    /** What one Remove did: a list of (server, error-or-null). */
    class Revoke(val results: List<Pair<String, String?>>) {
        /**
         * These are the pairs whose error is not null. An empty list means every server removed
         * the device.
         */
        val failed: List<Pair<String, String?>> get() = results.filter { it.second != null }
    }
}
