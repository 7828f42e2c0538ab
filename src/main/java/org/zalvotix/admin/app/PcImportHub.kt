package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.ssh.KnownHosts
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost

/**
 * Imports servers and keys from this machine's `~/.ssh`: config hosts, known_hosts entries and key
 * files. Each candidate host is probed over SSH so the ones that will work can arrive ticked.
 */
class PcImportHub(private val c: Controller) {
    private val p get() = c.p

    var result by mutableStateOf<PcScanResult?>(null)
    var scanning by mutableStateOf(false)
    var importing by mutableStateOf(false)

    val log = mutableStateListOf<String>()

    val available: Boolean get() = p.device.hasSshConfig

    /**
     * Scans this machine's `~/.ssh`: keys, known_hosts files and config hosts. Reloads the hosts
     * first, then probes every host that has not been checked yet.
     */
    fun scan() {
        if (!available) { result = PcScanResult(emptyList(), emptyList(), 0, false); return }
        scanning = true
        try {
        c.loadHosts()
        val home = p.local.home()
        val known = listOf(
            "$home/.ssh/known_hosts", "$home/.ssh/known_hosts2",
        ).mapNotNull { p.local.readText(it) }.joinToString("\n")
        val files = runCatching { p.local.sshFiles() }.getOrElse { emptyList<String>() }
            .associateWith { runCatching { p.local.readText(it) }.getOrNull() }
        val pubs = runCatching { p.local.sshPublicKeys() }.getOrElse { emptyList() }
            .associate { it.path to it.text }
        // Known-hosts files named by the config hosts; read after the dedicated unlock file.
        val own = c.hosts.mapNotNull { it.knownHostsFile }.flatMap { it.split(Regex("\\s+")) }
            .filter { it != "none" }
            // Expand a leading ~ as ssh does, since the file is read directly.
            .map { if (it.startsWith("~/")) "$home${it.substring(1)}" else it }
        val unlockPath = runCatching { p.launcher.knownHostsUnlockPath() }
            .getOrElse { "$home/.ssh/known_hosts_unlock" }
        // If the unlock file is also named by a config host, it is read only once.
        val unlockKnown = (listOf(unlockPath) + own).distinct()
            .mapNotNull { p.local.readText(it) }.joinToString("\n")

        val r = build(
            c.hosts, known, unlockKnown, pubs, files,
            c.servers.toList(), home, p.crypto,
        )
        result = r
        // Pre-tick the candidates whose import will work.
        r.servers.forEach { it.ticked = willWork(it) }
        } finally { scanning = false }
        // Probing starts only after the scanning flag is cleared, and runs in the background;
        // after a fresh scan every candidate has no check yet, so all of them are probed.
        checkAll()
    }

    /** Will importing this candidate work? */
    fun willWork(f: FoundServer): Boolean {
        if (f.addedAs != null) return false
        // Without a matching key file, a candidate counts only once its probe has logged in, for
        // example with a key held by the agent.
        if (f.key == null && f.check?.keyWorks != true) return false
        return true
    }

    /** Probes every unchecked host, at most four at a time; each result ticks its row as soon as it arrives. */
    fun checkAll() {
        val r = result ?: return
        c.scope.launch {
            // At most four ssh processes run at once, however many hosts the config lists.
            val gate = Semaphore(4)
            r.servers.filter { it.check == null }.map { f ->
                async {
                    gate.withPermit {
                        val check = withContext(p.io) { quick(f) }
                        f.check = check
                        // A probe only ever ticks a row, never unticks it, and never one already
                        // in the app, so a choice the user made earlier is not undone.
                        if (f.addedAs == null && f.check?.keyWorks == true) f.ticked = true
                    }
                }
            }.awaitAll()
        }
    }

    private fun quick(f: FoundServer): QuickCheck {
        val h = f.host
        // ProxyJump targets may not be reachable directly, so their port is not tested.
        val reach = if (h.proxyJump != null) null else runCatching {
            p.net.tcpOpen(h.address, h.sshPort, 4000)
        }.getOrDefault(false)
        // A closed port skips ssh entirely. A null reach (ProxyJump) still runs the ssh probe.
        if (reach == false) return QuickCheck(false, null, null)
        val env = c.agentEnvQuiet() ?: emptyMap()
        val r = runCatching { p.local.run(
            listOf("ssh", "-o", "BatchMode=yes", "-o", "ConnectTimeout=8",
                "-o", "StrictHostKeyChecking=yes",          // trust rules outrank convenience
                "-o", "PasswordAuthentication=no", "-o", "LogLevel=ERROR",
                // A probe must not change known_hosts.
                "-o", "UpdateHostKeys=no",
                f.alias, QUICK),
            env = env, timeoutMs = 15_000,
        ) }.getOrNull() ?: return QuickCheck(reach, null, null)
        val inside = "lp-in" in r.out
        val note = when {
            // Host-key failures are tested before "Permission denied", so an untrusted identity is
            // not reported as a refused key.
            inside -> ""
            "Host key verification failed" in r.err || "REMOTE HOST IDENTIFICATION" in r.err ->
                "Identity not trusted yet"
            "Permission denied" in r.err -> "Key refused"
            r.timedOut || "timed out" in r.err -> "No answer"
            else -> r.err.lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: ""
        }
        // With no port test, the host counts as reachable if the shell ran or the server refused
        // the key, since either needs an answer. The zalvotix flag is known only when the shell
        // ran.
        return QuickCheck(reach ?: (inside || "Permission denied" in r.err),
            inside, if (inside) "lp-has" in r.out else null, note)
    }

    /** File the chosen candidates as servers and record the device keys. Returns how many. */
    fun import(): Int {
        val r = result ?: return 0
        // A second call while one import is running adds nothing and returns 0.
        if (importing) return 0
        importing = true
        try {
        val chosen = r.servers.filter { it.ticked && it.addedAs == null }
        val added = mutableListOf<Server>()
        for (f in chosen) {
            val cand = f.candidate
            val preset = Seed.preset(cand.alias)
            val s = Server(
                id = newId(),
                name = uniqueName(preset?.name ?: c.prettyName(cand.alias)),
                icon = preset?.icon ?: "server",
                host = cand.host.address,
                sshUser = cand.host.user ?: "root",
                sshPort = cand.host.sshPort,
                sshAlias = cand.alias,
                unlock = cand.unlock?.let { Unlock(it.primary, it.address, it.sshPort, it.user ?: "root") },
                // The preset's provider unless it is OVH; otherwise an empty one.
                provider = preset?.provider?.takeUnless { it.type == ProviderType.OVH } ?: Provider(),
                hostKeys = f.hostKeys,
                // The alias, the host's other names, and the unlock hop's names.
                sshNames = listOf(SshName(cand.alias, "yours")) +
                    cand.host.names.drop(1).map { SshName(it, "yours") } +
                    (cand.unlock?.names ?: emptyList()).map { SshName(it, "yours", "unlock") },
            )
            // Each server is added before the next name is chosen, so two candidates with the same
            // name get "x" and "x 2".
            c.servers.add(s); added.add(s)
            log.add("Imported ${s.name} (${cand.alias})")
        }
        recordKeys(r, added)
        if (added.isNotEmpty()) c.settings = c.settings.copy(lpCliBring = true)
        c.save()
        added.forEach { c.checkOne(it) }
        return added.size
        } finally { importing = false }
    }

    /** A name no existing server has, ignoring case: "want", else "want 2", "want 3", … */
    private fun uniqueName(want: String): String {
        // With "web" and "Web 2" taken, "web" gives "web 3".
        if (c.servers.none { it.name.equals(want, true) }) return want
        var i = 2
        while (c.servers.any { it.name.equals("$want $i", true) }) i++
        return "$want $i"
    }

    /** Records the scanned keys in the key bank under this device's id. */
    private fun recordKeys(r: PcScanResult, added: List<Server>) {
        val dev = c.enroll.deviceId()
        c.enroll.deviceName()
        // A key used by several hosts, or also listed as loose, is recorded once.
        val keys = (r.servers.mapNotNull { it.key } + r.looseKeys).distinctBy { it.path }
        var reg = c.settings.keys
        for (k in keys) {
            // For example, with home /home/a, a key at /home/a/.ssh/id_ed25519 gets the id
            // "pc:<device>:~/.ssh/id_ed25519". The private path is used when known, and the .pub
            // path otherwise.
            reg = KeyBank.add(reg, place = "pc:$dev:${tilde(k.privatePath ?: k.path)}",
                found = listOf(k.pub), now = p.now(),
                passphrase = mapOf(k.pub.fp to k.passphrase))
        }
        c.settings = c.settings.copy(keys = reg)
    }

    /** `~/…` for a file under home. */
    private fun tilde(path: String): String {
        val h = p.local.home()
        // The trailing slash keeps a home of /home/a from matching /home/ab/….
        return if (path.startsWith("$h/")) "~/" + path.removePrefix("$h/") else path
    }

    companion object {
        /**
         * Both markers are printed by the remote shell: "lp-in" always, once logged in, and
         * "lp-has" only when a zalvotix command is on the path.
         */
        const val QUICK = "command -v zalvotix >/dev/null 2>&1 && echo lp-has; echo lp-in"

        /** OpenSSH's default identity file names, used for hosts that name no IdentityFile. */
        private val DEFAULT_KEYS = listOf(
            "id_ed25519", "id_ecdsa", "id_ecdsa_sk", "id_ed25519_sk", "id_rsa", "id_dsa")

        /**
         * Builds the scan result from raw text. [files] maps a file path to its content
         * (null = unreadable); [servers] marks hosts already in the app.
         */
        fun build(
            hosts: List<SshHost>,
            knownHosts: String,
            unlockKnownHosts: String,
            pubs: Map<String, String>,
            files: Map<String, String?>,
            servers: List<Server>,
            home: String,
            crypto: Crypto,
        ): PcScanResult {
            // 1. Pair every .pub with its private file; fall back to private files without a .pub.
            val keys = mutableListOf<FoundKey>()
            for ((pubPath, pubText) in pubs) {
                val pub = KeyFacts.parsePub(pubText, crypto) ?: continue
                val priv = pubPath.removeSuffix(".pub")
                val privText = files[priv]
                // A private file is paired only if its content really is a private key. Otherwise
                // the key has no private path.
                val hasPriv = privText != null && KeyFacts.isPrivate(privText)
                // Whether the private key is encrypted, when its file can be read.
                val pass = privText?.takeIf { KeyFacts.isPrivate(it) }?.let { KeyFacts.parsePrivate(it)?.encrypted }
                keys.add(FoundKey(pubPath, pub, if (hasPriv) priv else null, pass))
            }
            for ((path, text) in files) {
                if (text == null || path.endsWith(".pub") || !KeyFacts.isPrivate(text)) continue
                // Private files already paired with a .pub are not added twice.
                if (keys.any { it.privatePath == path }) continue
                val pk = KeyFacts.parsePrivate(text) ?: continue
                val blob = pk.publicBlob ?: continue
                // Derive the public key from the private file.
                val pub = AuthorizedKeysLine.of(blob)?.let { KeyFacts.parsePub(it, crypto) } ?: continue
                keys.add(FoundKey(path, pub, path, pk.encrypted))
            }

            // 2. Hosts and known_hosts entries.
            val known = KnownHosts.parse(knownHosts)
            val knownUnlock = KnownHosts.parse(unlockKnownHosts)
            val cands = SshConfig.candidates(hosts)

            // These are keys with an OpenSSH default file name, in the order they were found. The
            // first one stands in for hosts that name no IdentityFile.
            val unnamed = keys.filter { k -> DEFAULT_KEYS.any { k.privatePath?.endsWith("/$it") == true
                || k.path.endsWith("/$it.pub") } }
            fun keyFor(identity: String?): FoundKey? {
                if (identity == null) return null
                // %d becomes home, and a bare name is resolved under ~/.ssh, so "id_work" gives
                // "$home/.ssh/id_work".
                val path = expand(home, identity.replace("%d", home))
                return keys.firstOrNull { it.privatePath == path || it.path == path || it.path == "$path.pub" }
            }

            val found = cands.map { c ->
                val h = c.host
                FoundServer(
                    candidate = c,
                    key = keyFor(h.identityFile) ?: if (h.identityFile == null) unnamed.firstOrNull() else null,
                    identityFile = h.identityFile,
                    hostKeys = KnownHosts.keysFor(known, h.address, h.sshPort, crypto,
                        h.names + listOfNotNull(h.hostKeyAlias)),
                    unlockHostKeys = c.unlock?.let { u ->
                        // An unlock hop using the dedicated unlock file is matched against it alone.
                        val other = u.knownHostsFile?.let { f ->
                            if ("known_hosts_unlock" in f) knownUnlock else null
                        } ?: (knownUnlock + known)
                        // An unlock hop with no KnownHostsFile, or with another file, is checked
                        // against both sources.
                        KnownHosts.keysFor(other, u.address, u.sshPort, crypto, u.names)
                    } ?: emptyList(),
                    addedAs = servers.firstOrNull { s ->
                        (s.sshAlias != null && (s.sshAlias == c.alias || s.sshAlias in h.names)) ||
                            s.sshNames.any { it.name in h.names } ||
                            (s.host.isNotBlank() && s.host.equals(h.address, true) && s.sshPort == h.sshPort
                                && h.proxyJump == null)
                    }?.id,
                )
            }
            // Keys no candidate uses, directly or as a default identity, are listed as loose.
            val covered = found.mapNotNull { it.key }.toSet() +
                if (cands.any { it.host.identityFile == null }) unnamed.toSet() else emptySet()
            // A key whose name is a default identity counts as covered only if some host names no
            // IdentityFile.
            return PcScanResult(found, keys.filter { it !in covered }, KnownHosts.hashedCount(known), hosts.isNotEmpty())
        }
        private fun expand(home: String, f: String): String = when {
            f.startsWith("~/") -> "$home${f.substring(1)}"
            f.startsWith("/") -> f
            else -> "$home/.ssh/$f"
        }
    }
}
