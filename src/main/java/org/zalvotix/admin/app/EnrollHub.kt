package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.KeyComment
import org.zalvotix.admin.ssh.KnownHosts
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Enrols this device on servers: puts this device's key on each one and remembers where it is.
 */
class EnrollHub(internal val c: Controller) {

    internal val p get() = c.p

    /** Where the batch started by [enrolAll] is. */
    enum class Phase { IDLE, RUNNING, DONE }
    var phase by mutableStateOf(Phase.IDLE)

    /** One row per server the current batch works on; replaced by [enrolAll]. */
    val rows = mutableStateListOf<FlowRow>()

    companion object {
        const val ID = "lp.device.id"
        const val NAME = "lp.device.name"
        const val KEY_PEM = "lp.device.key"
        const val KEY_PUB = "lp.device.key.pub"

        /** How long a server that refused this device's keys is not offered them again. */
        const val REFUSED_FOR_MS = 6L * 60 * 60 * 1000

        const val NO_SPARE_KEY = "There is no spare key for this server yet. Make one from its page."

        /** How long a failed key attempt is answered from memory instead of being tried again. */
        const val RETRY_MS = 30L * 60 * 1000

        fun unreachableWords(name: String): String =
            "Can't reach $name over SSH from here. It only lets in devices on its own VPN; pair this device with a pairing code first (it joins the VPN by itself), or be on the same network as $name."

        /** ssh's own failure (exit 255) that is not an authentication or host-key refusal. */
        fun unreachable(exit: Int, err: String): Boolean =
            exit == 255 && !err.contains("Permission denied", true) &&
                !err.contains("Host key verification", true) &&
                !err.contains("no mutual signature", true)

        /** The server ids in [vpnOn] that [d] has no peer for. */
        fun missingPeers(d: VpnDevice, vpnOn: List<String>): List<String> =
            vpnOn.filter { id -> d.peers.none { it.serverId == id } }

        /** "type base64" pairs out of ssh-keyscan or known_hosts text, without duplicates. */
        fun hostKeyLines(scan: String): List<String> = scan.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { l ->
                val t = l.split(Regex("\\s+"))
                // Known_hosts and keyscan lines begin with a host. The key type is the first token
                // starting with ssh- or ecdsa-, and it needs a following token.
                val i = t.indexOfFirst { it.startsWith("ssh-") || it.startsWith("ecdsa-") }
                if (i >= 0 && i + 1 < t.size) t[i] + " " + t[i + 1] else null
            }
            .distinct()
            .toList()

        /** The pairing link from the first JSON line of `out` that carries one. */
        fun pairLink(out: String): String? = out.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("{") }
            .firstNotNullOfOrNull { line ->
                runCatching { (appJson.parseToJsonElement(line) as? JsonObject)?.get("link") as? JsonPrimitive }
                    .getOrNull()?.contentOrNull?.takeIf { it.startsWith("zalvotix://pair") }
            }
    }

    @Volatile
    private var idCache: String? = null
    /**
     * The id is cached for the process. If storing a newly made id fails, this run still uses it,
     * but a later run may make a different one.
     */
    fun deviceId(): String = idCache ?: (p.secrets.get(ID) ?: newId().also { runCatching { p.secrets.put(ID, it) } }).also { idCache = it }

    /** When a server last refused this device's own key, and when it refused the keys kept for it. */
    private val spareRefusedAt = ConcurrentHashMap<String, Long>()
    private val refusedAt = ConcurrentHashMap<String, Long>()

    private fun keeperReady() = c.secretsAvailable

    fun waitingForKey() = if (c.secrets.status != SecretsStatus.AVAILABLE)
        LibreVaultNeeded.waitLine(c) else "Allow ${Brand.name} in LibreVault to continue."

    /** The last failed key attempt per server: when, and the answer given. */
    private val keyFailed = HashMap<String, Pair<Long, String>>()

    fun deviceName(): String = p.secrets.get(NAME) ?: run {
        val h = if (p.device.kind == "android") "Phone"
        else (p.local.envVar("HOSTNAME") ?: p.local.readText("/etc/hostname")?.trim() ?: "")
        // Keeps letters, digits, "-", "_" and "." up to 40 characters, e.g. "my laptop!" becomes
        // "mylaptop". A blank result becomes "This device".
        h.filter { it.isLetterOrDigit() || it in "-_." }.take(40).ifBlank { "This device" }
    }

    fun devicePublic(create: Boolean = true): String? {
        // Without per-server keys the device key that syncing makes is used.
        if (!p.device.perServerKeys) return c.ssh.deviceKey(create)
        p.secrets.get(KEY_PUB)?.let { return it }
        if (!create) return null
        val k = SshKeys.generateLabelled(p.crypto) { fp ->
            KeyComment.make("zalvotix-app", c.servers.firstNotNullOfOrNull { it.paired?.person }, deviceName(), fp)
        }
        // Both halves are stored before the public line is returned. Later calls return the stored
        // line instead of generating a new one.
        p.secrets.put(KEY_PEM, k.privatePem); p.secrets.put(KEY_PUB, k.publicLine)
        return k.publicLine
    }

    fun deviceWhoPublic(): SshWho? = deviceWho()

    /** The device key as a [SshWho]; the usual login where per-server keys are not used. */
    internal fun deviceWho(): SshWho? = if (!p.device.perServerKeys) SshWho.Login
        else p.secrets.get(KEY_PEM)?.let { SshWho.Pem(it) }

    /** Adopt a known key without generating a new one. */
    internal fun setDeviceKey(pem: String, pub: String) { p.secrets.put(KEY_PEM, pem); p.secrets.put(KEY_PUB, pub) }

    /** Servers reachable over SSH that this device is not enrolled on and that are not fleet members. */
    fun lacking(): List<Server> = c.servers.filter {
        it.paired?.isMember != true && c.hasSsh(it) && !enrolledOn(it)
    }

    /** This device's entry among the enrolled devices. */
    fun me(): EnrolledDevice? = c.settings.enrolled.find { it.id == deviceId() }

    fun enrolledOn(s: Server): Boolean = me()?.servers?.contains(s.id) == true

    /** Whether this device should offer its own key on [s]. */
    fun offersOwnKey(s: Server): Boolean = enrolledOn(s) && !ownKeyRefused(s)

    fun ownKeyRefused(s: Server): Boolean {
        val at = refusedAt[s.id] ?: return false
        // The window is 6 h = 21,600,000 ms. A refusal at t is honoured until t + 21,600,000, and
        // offering starts again after that.
        return c.p.now() - at < REFUSED_FOR_MS
    }

    fun noteOwnKeyRefused(s: Server) {
        // put restarts the window on every refusal, but the log line appears only when there was
        // no earlier entry. Entries are dropped only by forgetRefusal, so the line shows once
        // until then.
        if (refusedAt.put(s.id, c.p.now()) == null)
            c.p.log("check ${s.name} ssh: this device's own key is not offered again for a while")
    }

    fun forgetRefusal(serverId: String) {
        refusedAt.remove(serverId)
        spareRefusedAt.remove(serverId)
    }

    fun spareKeyRefused(s: Server): Boolean {
        val at = spareRefusedAt[s.id] ?: return false
        return c.p.now() - at < REFUSED_FOR_MS
    }

    fun noteKeysRefused(s: Server) {
        // putIfAbsent keeps an earlier own-key refusal time. The spare-key time below is reset on
        // every call.
        refusedAt.putIfAbsent(s.id, c.p.now())
        // only the first refusal is logged
        if (spareRefusedAt.put(s.id, c.p.now()) == null)
            c.p.log("check ${s.name} ssh: the keys kept for it were refused; the usual login is used for a while")
    }

    /** Why a server has no spare key to use. */
    fun noSpareKey(s: Server): String = if (c.secrets.status != SecretsStatus.AVAILABLE)
        LibreVaultNeeded.waitLine(c)
    else if (keptKey(s) == KeptKey.NONE) NO_SPARE_KEY
    else waitingForKey()

    /** A server's own keypair, as kept in the secret store. */
    fun serverKey(s: Server): ServerKey? = c.keys.item(s)

    enum class KeptKey { HELD, NONE, UNREADABLE }

    /** Whether the server's key is held, absent, or there but unreadable now. */
    fun keptKey(s: Server): KeptKey {
        if (serverKey(s) != null) return KeptKey.HELD
        // No key and not absent means one is stored but cannot be read now.
        return if (c.secrets.isAbsent(SecretKind.SSH_KEY, s.id)) KeptKey.NONE else KeptKey.UNREADABLE
    }

    /**
     * Give [s] its own key, added over this device's login and kept only once it logs in.
     * Returns null on success or a reason.
     */
    suspend fun ensureServerKey(
        s0: Server, force: Boolean = false, byTap: Boolean = false, quiet: Boolean = false,
    ): String? {
        if (!keeperReady()) return LibreVaultNeeded.line(c.secrets.status)
        // Without a tap this never makes or sends a key. It only reports whether one is kept.
        if (!byTap) return if (serverKey(fresh(s0)) == null) noSpareKey(s0) else null
        var s = fresh(s0)

        // Remembers the answer, unless LibreVault was only being waited on.
        fun failed(why: String): String {
            // Answers caused by waiting on LibreVault are not remembered, so they are tried again
            // as soon as asked.
            if (!LibreVaultNeeded.isWaiting(c, why)) keyFailed[s.id] = p.now() to why
            return why
        }

        // A saved key that can't be read now is not replaced.
        if (serverKey(s) == null && !c.secrets.isAbsent(SecretKind.SSH_KEY, s.id)) {
            p.log("keys: ${s.name}: the saved key can't be read from LibreVault now, so no new key is made")
            return waitingForKey()
        }
        // Host keys are recorded before any key is sent, so later calls check against them.
        if (s.hostKeys.isEmpty()) recordHostKeys(s)?.let { return it }
        val way = c.deviceIdentity(s) ?: SshWho.Login
        s = fresh(s)
        serverKey(s)?.let { vk ->
            when (withContext(p.io) { provesHow(s, SshWho.Pem(vk.secret)) }) {
                SshOutcome.OK -> return null
                SshOutcome.AUTH -> {}
                else -> return "${s.name} can't be checked right now, so the saved key is kept as it is."
            }
        }
        // a recent failure is answered again instead of being retried, unless forced
        if (!force && keyFailed[s.id]?.let { (at, why) ->
                p.now() - at < RETRY_MS && !LibreVaultNeeded.isWaiting(c, why) } == true)
            return keyFailed[s.id]!!.second
        val k = SshKeys.generate(p.crypto, "libreadmin-key " + Encrypt.hostnameFor(s.name))
        val add = c.keys.addScript(k.publicLine) ?: return failed("The new key looks wrong, so it was not sent.")
        // The add script is counted as done only when its output holds LIBREADMIN_OK. The exit
        // code alone is not used.
        val addR = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), way, add, null, 20_000)) }
        if (!addR.out.contains("LIBREADMIN_OK")) return failed("This device's login could not add a key on ${s.name}.")
        // succeed only when the new key actually logs in
        if (!withContext(p.io) { proves(s, SshWho.Pem(k.privatePem)) }) {
            // The new line is taken off over the same login that added it. Any failure of that
            // removal is ignored.
            AuthorizedKeys.body(k.publicLine)?.let { b ->
                withContext(p.io) {
                    runCatching { c.ssh.run(SshCall(SshTo.OfServer(s), way, c.adopt.removeLines(listOf(b)), null, 20_000)) }
                }
            }
            return failed("${s.name} did not accept the new key, so it was not saved.")
        }
        // An unparsable public line gives an empty fingerprint.
        val fp = KeyFacts.parsePub(k.publicLine, p.crypto)?.fp ?: ""
        // Read before keep replaces the stored key, so the earlier key's label can still be
        // removed afterwards.
        val earlierPub = serverKey(s)?.publicKey
        if (!c.keys.keep(s, ServerKey(k.privatePem, k.publicLine, fp), quiet)) {
            // the key could not be kept, so its line comes off the server again
            AuthorizedKeys.body(k.publicLine)?.let { b ->
                withContext(p.io) {
                    runCatching {
                        // Removal here uses the new key itself, which has just been shown to log
                        // in.
                        c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(k.privatePem), c.adopt.removeLines(listOf(b)), null, 20_000))
                    }
                }
            }
            return failed(if (LibreVaultNeeded.refusedForSure(c))
                LibreVaultNeeded.line(c.secrets.status) else LibreVaultNeeded.waitLine(c))
        }
        // Old lines are removed only after the new key is kept and its fingerprint recorded, so a
        // failed keep never leaves the server without a managed key.
        setServerKeyFp(s.id, fp)
        keyFailed.remove(s.id)
        removeEarlierManaged(s, SshWho.Pem(k.privatePem), k.publicLine, earlierPub)
        return null
    }

    /**
     * Takes the managed key lines other than [keep] off [s]: those labelled with the server's name and
     * with the label of [earlierPublic]. True only when every removal succeeded.
     */
    internal suspend fun removeEarlierManaged(
        s: Server, who: SshWho, keep: String, earlierPublic: String? = null,
    ): Boolean {
        val body = AuthorizedKeys.body(keep) ?: return false
        // an earlier managed key reads "type base64 libreadmin-key <label>"
        val old = earlierPublic?.trim()?.split(' ')
            ?.takeIf { it.size >= 4 && it[2] == "libreadmin-key" }?.last()
        val labels = listOfNotNull(Encrypt.hostnameFor(s.name), old)
            .filter { Regex("[A-Za-z0-9-]{1,40}").matches(it) }
            .distinct()
        var allGone = true
        for (label in labels) {
            val r = withContext(p.io) {
                runCatching {
                    c.ssh.run(SshCall(SshTo.OfServer(s), who, c.keys.removeManagedScript(label, body), null, 20_000))
                }.getOrNull()
            }
            // A run that throws or lacks the marker marks the result false, but the remaining
            // labels are still tried.
            if (r == null || !r.out.contains("LIBREADMIN_OK")) allGone = false
        }
        return allGone
    }

    /**
     * Add this device's key to [s] over the usual login and check that it logs in.
     * Returns null on success or a reason.
     */
    suspend fun addDeviceKeyOverLogin(s: Server): String? {
        val pub = withContext(p.io) { devicePublic(true) } ?: return "This device could not make its key."
        val add = c.keys.addScript(pub) ?: return "This device's key looks wrong."
        trustKnownHostKeys(s)
        val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, add, null, 20_000)) }
        if (!r.out.contains("LIBREADMIN_OK")) {
            val how = Ssh.classify(r.exit, r.err, r.timedOut)
            return when {
                how == SshOutcome.AUTH -> "${s.name} refused this computer's login."
                unreachable(r.exit, r.err) -> unreachableWords(s.name)
                else -> "This device's login could not add its key on ${s.name}."
            }
        }
        // Where per-server keys are off, deviceWho is the usual login, so this checks that login
        // again.
        if (!withContext(p.io) { deviceWho()?.let { proves(s, it) } == true }) return "${s.name} did not accept this device's key (it may only allow it from another address)."
        record(s, pub)
        return null
    }

    /** Enrols on [s] without waiting for it. */
    fun enrolInBackground(s: Server, then: () -> Unit = {}) {
        c.scope.launch {
            enrolOne(s)
            then()
        }
    }

    /** Records the server's host keys if none are known yet. */
    suspend fun keepHostKeys(s0: Server): String? {
        val s = fresh(s0)
        return if (s.hostKeys.isEmpty()) recordHostKeys(s) else null
    }

    /** Pins [s0]'s host keys: recorded as [keepHostKeys] does where none are, then trusted in the main known_hosts file. */
    suspend fun pinHostKeys(s0: Server): String? = keepHostKeys(s0).also { trustKnownHostKeys(fresh(s0)) }

    /** Keeps host keys learned elsewhere for the given server. */
    fun keepTrusted(serverId: String, lines: String) {
        val keys = hostKeyLines(lines)
        if (keys.isNotEmpty()) setServer(serverId) { it.copy(hostKeys = keys) }
    }

    /** Checks that this device can log in to [s], then scans and stores its host keys. Returns null or a reason. */
    private suspend fun recordHostKeys(s: Server): String? {
        val target = Commands.sshTarget(s, c.hosts)
            ?: return "${s.name} has no address."
        val scan = withContext(p.io) {
            // Logging in is checked first, so host keys are only recorded for a server this device
            // can actually reach.
            c.ssh.run(SshCall(SshTo.OfServer(s), c.deviceIdentity(s) ?: SshWho.Login, "echo lp-hostkeys-ok", null, 20_000))
        }
        if (!scan.out.contains("lp-hostkeys-ok")) {
            val why = scan.err.lineSequence().lastOrNull { it.isNotBlank() }
            return "This device can't log in to ${s.name} right now." +
                (why?.let { " ($it)" } ?: "")
        }
        // target.first is the host and target.second the port.
        val out = withContext(p.io) { c.ssh.scanHostKeys(target.first, target.second) }
        val lines = hostKeyLines(out)
        if (lines.isEmpty()) return "Couldn't read ${s.name}'s identity."
        setServer(s.id) { it.copy(hostKeys = lines) }
        return null
    }

    /** Adds the server's recorded host keys to the main known_hosts file where they are missing. */
    fun trustKnownHostKeys(s: Server) {
        val (host, port) = Commands.sshTarget(s, c.hosts) ?: return
        trustKnownHostKeys(host, port, s.hostKeys)
    }

    /** Adds host-key lines [keys] for [host]:[port] to the main known_hosts file where they are missing. */
    fun trustKnownHostKeys(host: String, port: Int, keys: List<String>) {
        val label = if (port == 22) host else "[$host]:$port"
        val file = c.ssh.knownHostsPath(SshAt.MAIN)
        val text = p.local.readText(file) ?: ""
        // Unparsable known_hosts text counts as holding no keys for this host.
        val have = runCatching { KnownHosts.keysFor(KnownHosts.parse(text), host, port, p.crypto) }
            .getOrDefault(emptyList())
        // Only hosts of 1–253 host-like characters not starting with "-" are written into
        // known_hosts.
        if (!host.matches(Regex("[A-Za-z0-9.:-]{1,253}")) || host.startsWith("-")) return
        for (k in keys) {
            // Only ed25519, rsa and nistp ECDSA keys with 20–800 base64 characters are appended.
            // Anything else is skipped.
            if (!k.matches(Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp(256|384|521)) [A-Za-z0-9+/=]{20,800}"))) continue
            val line = "$label $k"
            // A key is skipped if a parsed entry already matches it, or if the exact line is
            // already present.
            if (k !in have && text.lineSequence().none { it.trim() == line })
                runCatching { p.local.appendPrivate(file, line + "\n") }
        }
    }

    /** Whether [who] logs in on [s], and if not, why. */
    internal fun provesHow(s: Server, who: SshWho): SshOutcome {
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), who, "echo lp-key-ok", null, 20_000))
        return if (r.exit == 0 && r.out.contains("lp-key-ok")) SshOutcome.OK
        else Ssh.classify(if (r.exit == 0) 1 else r.exit, r.err, r.timedOut)
    }

    /** Whether [who] logs in on [s]. */
    internal fun proves(s: Server, who: SshWho): Boolean {
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), who, "echo lp-key-ok", null, 20_000))
        return r.exit == 0 && r.out.contains("lp-key-ok")
    }

    /**
     * Enrol this device on one server: if its key does not log in yet, add it with the server's spare
     * key and check it, then record the enrolment and pair the server where it runs ZalvoTix.
     * Returns null on success or a reason.
     */
    suspend fun enrolOne(s0: Server): String? {
        val s = fresh(s0)
        // Fleet members are not enrolled. Returning null counts them as done.
        if (s.paired?.isMember == true) return null
        val pub = devicePublic(true) ?: return "This device could not make its key."
        val mine = deviceWho() ?: return "This device's key is missing."
        trustKnownHostKeys(s)
        val first = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), mine, "echo lp-key-ok", null, 20_000)) }
        if (!(first.exit == 0 && first.out.contains("lp-key-ok"))) {
            // When ssh itself cannot connect, the spare key is not tried, since it would fail the
            // same way.
            if (unreachable(first.exit, first.err)) return unreachableWords(s.name)
            val spareKey = serverKey(s) ?: return noSpareKey(s)
            val add = c.keys.addScript(pub) ?: return "This device's key looks wrong."
            val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(spareKey.secret), add, null, 20_000)) }
            if (!r.out.contains("LIBREADMIN_OK")) return "The spare key for ${s.name} did not log in." +
                (r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "")
            if (!withContext(p.io) { proves(s, mine) }) {
                // the line that was added is taken off again with the spare key
                val body = pub.split(' ').getOrNull(1)?.takeIf { it.matches(Regex("[A-Za-z0-9+/=]+")) }
                val took = body?.let { b ->
                    withContext(p.io) {
                        c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Pem(spareKey.secret), c.adopt.removeLines(listOf(b)), null, 20_000))
                    }
                }
                // "lp-left" in the output means the line is still there even though the script
                // reported OK.
                val removed = took != null && took.out.contains("LIBREADMIN_OK") &&
                    !took.out.contains("lp-left")
                return "${s.name} did not accept this device's key. " + (if (removed)
                    "The key line that was added was taken off again."
                else "The key line that was added could not be taken off again: remove the " +
                    "line ending in this device's name from ${s.name}'s authorized_keys.")
            }
        }
        record(s, pub)
        // Pairing is skipped when the server does not run ZalvoTix, or when it is already
        // paired and its key is held.
        if (s.runsZalvoTix != true || (s.paired != null && c.pair.keyOf(s) != null)) return null
        return pairOver(s)
    }

    internal fun recordKey(s: Server, pub: String) = record(s, pub)

    private fun record(s: Server, pub: String) {
        val id = deviceId()
        val fp = KeyFacts.parsePub(pub, p.crypto)?.fp ?: ""
        val me = c.settings.enrolled.firstOrNull { it.id == id }
            ?: EnrolledDevice(id, deviceName(), p.device.kind, pub, fp, p.now())
        // distinct keeps each server id once when enrolling again. The entry replaces this
        // device's old entry and leaves the others in place.
        val updated = me.copy(sshPublic = pub, sshFp = fp, servers = (me.servers + s.id).distinct())
        c.updateSettings(c.settings.copy(enrolled = c.settings.enrolled.filterNot { it.id == id } + updated))
    }

    /**
     * Pair [s] by asking it for a pairing link over SSH and accepting it here, waiting up to a minute.
     * Returns null on success or a reason.
     */
    private suspend fun pairOver(s: Server): String? {
        val vk = serverKey(s)
        // The device key is preferred, then the server's spare key. With neither, pairing is
        // skipped and null is returned.
        val who = deviceWho() ?: vk?.let { SshWho.Pem(it.secret) } ?: return null
        // A non-root user goes through sudo -n, so a password prompt fails at once instead of
        // hanging until the timeout.
        val sudo = if (s.sshUser == "root") "" else "sudo -n "
        val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), who, "${sudo}lp pair", null, 20_000)) }
        val link = pairLink(r.out)
            ?: return "${s.name} did not give a pairing code (${s.sshUser} may need to be root)."
        c.pair.deviceName = "${Brand.name} on ${deviceName()}"
        c.pair.attachTo = s.id
        // Polls every 50 ms for up to 60,000 ms, which is at most 1,200 checks.
        var waited = 0
        try {
            c.pair.accept(link)
            while (c.pair.phase == PairPhase.WORKING && waited < 60_000) {
                delay(50)
                waited += 50
            }
        } finally {
            // attachTo is cleared even when accept throws or the coroutine is cancelled.
            c.pair.attachTo = null
        }
        return if (c.pair.phase == PairPhase.DONE) null
        else c.pair.message.ifBlank { "Pairing with ${s.name} did not finish." }
    }

    fun enrolAll(then: () -> Unit = {}) {
        // A second call while a batch runs is ignored and its then is never called.
        if (phase == Phase.RUNNING) return
        phase = Phase.RUNNING
        rows.clear()
        // Servers without a host or an ssh alias have no way to be reached and get no row.
        rows.addAll(c.servers
            .filter { it.paired?.isMember != true && (it.host.isNotBlank() || it.sshAlias != null) }
            .map { FlowRow(it.id, it.name) })
        c.scope.launch {
            enrolAllBody(then)
        }
    }

    /** The server's current entry, or [s] itself when it is no longer listed. */
    private fun fresh(s: Server): Server = c.servers.firstOrNull { it.id == s.id } ?: s

    /** Record the fingerprint of the server's own key. */
    fun setServerKeyFp(id: String, fp: String) {
        setServer(id) { it.copy(keyFp = fp) }
    }

    private fun setServer(id: String, f: (Server) -> Server) {
        val i = c.servers.indexOfFirst { it.id == id }
        // An unknown id changes nothing and triggers no save.
        if (i < 0) return
        c.servers[i] = f(c.servers[i])
        c.save()
    }
}
