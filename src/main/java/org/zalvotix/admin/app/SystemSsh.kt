package org.zalvotix.admin.app

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.OfferedKey
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Runs SSH against a server. It carries out the calls the screens make, and
 * the policy that goes with them:
 *
 * - Work out, from how a server was added, which keys and paths to hand to `ssh`.
 * - Prepare any temporary file an SSH call needs.
 * - Hold back a sign-in a server already refused, so a wrong key is not tried
 *   again and again.
 * - Remember which of this computer's keys signs in when more than one is loaded.
 *
 * It reaches the platform and the keys through the [Controller] it was built with.
 */
class SystemSsh(private val c: Controller) : SshAccess {

    private val platform get() = c.p

    private val local get() = platform.local

    /** Where a helper keeps its temporary files — this app's own runtime folder. */
    private val rt: String get() = local.runtimeDir()

    /** The answer when no SSH agent is running, so ssh cannot sign in through it. */
    private val agentOff = RunResult(255, "", "Open Bitwarden and turn on its SSH agent.")

    /** Works out which of this computer's keys signs in to a server. */
    private val finder = LoginKeyFinder(c)

    /** Whether a server already refused a sign-in, so it is not tried again too soon. */
    private val refusals = RefusedLogins()

    /**
     * Servers with a use the user started on purpose, counted while it runs;
     * such a use is never held back.
     */
    private val deliberate = ConcurrentHashMap<String, Int>()

    /** The file each pasted key is written to while ssh uses it. */
    private val pemFiles = ConcurrentHashMap<SshWho.Pem, String>()

    /** How many calls are using each pasted key's file. */
    private val pemUsers = ConcurrentHashMap<SshWho.Pem, Int>()

    /** Wipes any leftover pasted-key file from an earlier run, once per process. */
    private val clearedLeftovers: Boolean by lazy {
        runCatching {
            // listFiles gives null when the folder is missing; runCatching keeps a failed wipe
            // from stopping the first key file.
            File(rt).listFiles { f -> f.isFile && f.name.startsWith("one-") }?.forEach { it.delete() }
        }
        // The value is never read; only the one-time wipe matters.
        true
    }

    /** The answer when no ssh command could be built for a call, saying why. */
    private fun noBuild(call: SshCall): RunResult = when (call.who) {
        // Signed in through the agent, but no agent is running.
        is SshWho.Login, SshWho.ReadOnly ->
            if (c.agentEnvQuiet() == null) agentOff
            else RunResult(255, "", "This kind of SSH login is not available here.")
        // A key given alone, whose file or trusted host identity is missing.
        is SshWho.Pem, SshWho.ManagedAlone ->
            RunResult(255, "", "${Brand.name} could not set up a safe SSH login to that server from this device (its key is missing, or the server's identity is not trusted yet).")
        else -> RunResult(255, "", "This kind of SSH login is not available here.")
    }

    override val canDrive: Boolean get() = platform.terminals.available

    /** The `ssh` start for a key given on its own, not through the agent. */
    private fun alonePrefix(shared: Boolean): List<String> =
        // Offer only the key given; unless [shared], use no saved connection.
        listOf("ssh", "-o", "IdentitiesOnly=yes") +
            if (shared) emptyList() else listOf("-o", "ControlMaster=no", "-o", "ControlPath=none")

    override fun loginRetry(s: Server) {
        // A retry lifts the hold and restarts the key search, so the next regular login is tried
        // at once.
        refusals.cleared(s.id)
        finder.again(s)
    }

    override fun deliberateBegin(s: Server) {
        // Counted, not flagged, so overlapping deliberate uses of one server each need their own
        // end.
        deliberate.merge(s.id, 1) { a, b -> a + b }
        refusals.cleared(s.id)
        finder.again(s)
    }

    override fun deliberateEnd(s: Server) {
        // The entry is removed when the last use ends, so containsKey in run turns false again.
        deliberate.computeIfPresent(s.id) { _, n -> if (n <= 1) null else n - 1 }
    }

    /** The server of a regular login to its main address, the kind a refusal holds back; otherwise null. */
    private fun usual(call: SshCall): Server? {
        val to = call.to
        return if (call.who is SshWho.Login && to is SshTo.OfServer && to.at == SshAt.MAIN)
            c.sshReady(to.server)
        else null
    }

    /**
     * The finished argument list and environment for one `ssh` call.
     * With [terminal] set, the command is for an interactive terminal.
     *
     * @return `null` when no safe set of options could be worked out, so the
     *   caller can report [noBuild] instead of starting `ssh` badly.
     */
    private fun build(call: SshCall, terminal: Boolean): Pair<List<String>, Map<String, String>>? {
        val who = call.who
        val env = c.agentEnvQuiet()
        when (val to = call.to) {
            is SshTo.OfServer -> {
                val s = c.sshReady(to.server)
                when (to.at) {
                    SshAt.MAIN -> when (who) {
                        is SshWho.Login -> {
                            // Signing in here goes through the agent, so with no agent no command
                            // is built.
                            env ?: return null
                            val pin = finder.pinned(s)
                            val target = pin ?: s
                            val base = if (terminal) Commands.sshRun(target, call.command)
                                else Commands.statusSsh(target, rt, null, call.command)
                            val argv = when {
                                // A found key is given alone.
                                pin != null -> alonePrefix(true) + base.drop(1)
                                else -> c.keys.inject(s, base).let { argv ->
                                    if (argv !== base && argv.firstOrNull() == "ssh")
                                        listOf("ssh", "-o", "IdentitiesOnly=yes") + argv.drop(1)
                                    else argv
                                }
                            }
                            return argv to env
                        }
                        is SshWho.ReadOnly -> {
                            val argv = Commands.statusSsh(s, rt, local.statusKeyPath(), call.command)
                            // The status key is given by path, so it runs without an agent, with
                            // an empty environment.
                            return argv to (env ?: emptyMap())
                        }
                        // The managed key, offered alone from the app's agent socket.
                        is SshWho.ManagedAlone -> {
                            val argv = managedAlone(s, call.command) ?: return null
                            return argv to (env ?: emptyMap())
                        }
                        // A pasted key, given alone from its own file by path.
                        is SshWho.Pem -> {
                            val f = pemFile(who)
                            val argv = alone(s, call.command, listOf(
                                "-o", "IdentityAgent=none", "-o", "IdentityFile=$f"
                            )) ?: return null
                            return argv to (env ?: emptyMap())
                        }
                        else -> return null
                    }
                    // The server's unlock login, checked against its own known-hosts file.
                    SshAt.UNLOCK -> when (who) {
                        // A saved key gets in by the same lookup as a regular one.
                        is SshWho.Login -> {
                            env ?: return null
                            val argv = Commands.unlockLogin(s, platform.launcher.knownHostsUnlockPath(), call.command)
                                ?: return null
                            // Keys are injected only when the agent holds this server's key;
                            // otherwise the unlock command runs as built.
                            val viaAgent = if (c.keys.inAgent(s)) c.keys.inject(s, argv) else argv
                            return viaAgent to env
                        }
                        // The managed key, from the app's agent socket.
                        is SshWho.ManagedAlone -> {
                            env ?: return null
                            val sock = c.keys.agent.sock ?: return null
                            val argv = Commands.unlockLoginNewKey(
                                s, c.hosts, platform.launcher.knownHostsUnlockPath(),
                                sock, c.keys.pubPath(s), call.command
                            ) ?: return null
                            return argv to env
                        }
                        is SshWho.Pem -> {
                            val f = pemFile(who)
                            // The unlock login is built with its first unlock field
                            // cleared, then its ssh start is replaced to use the file alone.
                            val argv = Commands.unlockLogin(
                                s.copy(unlock = s.unlock?.copy(null)), platform.launcher.knownHostsUnlockPath(),
                                call.command
                            ) ?: return null
                            return listOf(
                                "ssh", "-o", "IdentitiesOnly=yes", "-o", "IdentityAgent=none",
                                "-o", "IdentityFile=$f"
                            ) + argv.drop(1) to (env ?: emptyMap())
                        }
                        else -> return null
                    }
                }
            }
            is SshTo.Address -> {
                env ?: return null
                val target = "${to.user}@${to.host}"
                return when (who) {
                    // A key given by its file, in batch mode so nothing is asked.
                    is SshWho.Key -> {
                        val pubFile = who.pubFile ?: return null
                        // -tt forces a terminal even when ssh's input is not one.
                        val head = if (terminal) listOf("ssh", "-tt") else listOf("ssh")
                        (head + addressOptions(pubFile, to) + listOf(target, call.command)) to env
                    }
                    // A key given alone from its own file (the recovery's per-server key).
                    is SshWho.Pem -> (listOf("ssh", "-o", "IdentityAgent=none") +
                        addressOptions(pemFile(who), to) + listOf(target, call.command)) to env
                    // The one password sent to this server, nothing else attempted.
                    is SshWho.Password -> listOf(
                        "ssh", "-o", "PubkeyAuthentication=no",
                        "-o", "PreferredAuthentications=password,keyboard-interactive",
                        "-o", "NumberOfPasswordPrompts=1",
                        "-o", "UserKnownHostsFile=${to.knownHostsFile}",
                        "-o", "StrictHostKeyChecking=yes", "-o", "ConnectTimeout=10",
                        target, call.command
                    ) to env
                    else -> return null
                }
            }
        }
    }

    /** The options one address-given sign-in adds. */
    private fun addressOptions(keyFile: String, to: SshTo.Address, portFlag: String = "-p"): List<String> =
        listOf(
            "-o", "UserKnownHostsFile=${to.knownHostsFile}",
            "-o", "StrictHostKeyChecking=accept-new", "-o", "ConnectTimeout=10",
            "-o", "ServerAliveInterval=15", "-o", "IdentitiesOnly=yes", "-i", keyFile,
            "-o", "BatchMode=yes", "-o", "PasswordAuthentication=no"
        ) + if (to.port != 22) listOf(portFlag, to.port.toString()) else emptyList()

    /** The managed key, offered alone from the app's own agent socket. */
    private fun managedAlone(s: Server, remote: String): List<String>? {
        val sock = c.keys.agent.sock ?: return null
        return alone(s, remote, listOf(
            "-o", "IdentityAgent=$sock",
            "-o", "IdentityFile=${c.keys.pubPath(s)}"
        ))
    }

    /**
     * A pasted key's own file for ssh, written once and reused until
     * [dropPem] removes it.
     */
    private fun pemFile(who: SshWho.Pem): String {
        // Reading the lazy value here makes the leftover wipe run before this process writes its
        // first key file, so it can only remove files from an earlier run.
        clearedLeftovers
        synchronized(pemFiles) { pemUsers.merge(who, 1) { a, b -> a + b } }
        return pemFiles[who] ?: run {
            // Twelve characters from 36 symbols; the "one-" prefix is what the leftover wipe looks
            // for.
            val name = "one-" + (1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
            val f = "$rt/$name"
            local.writePrivate(f, who.pem.trimEnd() + "\n")
            // If another thread stored a file for the same key first, its path wins, so all
            // callers share one file per key.
            pemFiles.putIfAbsent(who, f)?.also { local.delete(f) } ?: f
        }
    }

    /** Deletes a pasted key's file once the last call that used it is over. */
    private fun dropPem(who: SshWho) {
        if (who is SshWho.Pem) synchronized(pemFiles) {
            if (pemUsers.computeIfPresent(who) { _, n -> if (n <= 1) null else n - 1 } == null)
                pemFiles.remove(who)?.let { local.delete(it) }
        }
    }

    /**
     * The argument list for a sign-in that offers only the given [identity]
     * options. Host, port, user and known-hosts file are read from the
     * server's config dump; no config file is used and no saved connection is
     * shared, so no other key of this computer joins in.
     */
    private fun alone(s: Server, remote: String, identity: List<String>): List<String>? {
        val dump = local.run(Commands.sshConfigDump(s), timeoutMs = 6000)
        val g = if (dump.exit == 0) dump.out else ""
        val t = Commands.sshTarget(s, c.hosts)
        // Config dump values win, then the server's own target; with no host at all nothing is
        // built. A failed dump leaves g empty, so every lookup falls back.
        val host = gv(g, "hostname") ?: t?.first ?: return null
        val port = gv(g, "port") ?: t?.second?.toString() ?: "22"
        val user = gv(g, "user") ?: s.sshUser
        // "none" is replaced by the default file, since strict host checking below needs one.
        val known = gv(g, "userknownhostsfile")?.takeIf { it != "none" }
            ?: "${local.home()}/.ssh/known_hosts"
        return buildList {
            // -F /dev/null leaves the user's ssh config out, so only the options listed here
            // apply.
            add("ssh"); add("-F"); add("/dev/null"); add("-T")
            add("-o"); add("BatchMode=yes"); add("-o"); add("PasswordAuthentication=no")
            add("-o"); add("KbdInteractiveAuthentication=no"); add("-o"); add("NumberOfPasswordPrompts=0")
            add("-o"); add("ConnectTimeout=10"); add("-o"); add("LogLevel=ERROR")
            addAll(identity)
            add("-o"); add("IdentitiesOnly=yes"); add("-o"); add("ControlMaster=no"); add("-o"); add("ControlPath=none")
            add("-o"); add("StrictHostKeyChecking=yes"); add("-o"); add("UserKnownHostsFile=$known")
            add("-p"); add(port); add("$user@$host"); add(remote)
        }
    }

    override fun run(call: SshCall): RunResult {
        try {
            val regular = usual(call)
            // A deliberate use skips the hold even while a refusal is still waiting out.
            if (regular != null && !deliberate.containsKey(regular.id) &&
                refusals.waitMs(regular.id, platform.now()) > 0)
                return RunResult(255, "", RefusedLogins.WORDS)
            // Built only after the hold check, so a held-back call writes no key file and starts
            // no ssh.
            val (argv, env) = build(call, terminal = false) ?: return noBuild(call)
            val r = local.run(argv, call.stdin, env, call.timeoutMs)
            // Only regular main-address logins are counted or trigger the key search.
            return if (regular == null) r else afterUsual(regular, call, r, env)
        } finally {
            // In finally, so the key file goes even when build fails or run throws.
            dropPem(call.who) // the pasted key's file is not needed once it has run
        }
    }

    /**
     * Results settled by a server here: a refused sign-in is counted, an
     * accepted one clears it, and when a server refuses one of this computer's
     * keys among many, which one signs in is worked out and used from then on.
     * Returns the result to show.
     */
    private fun afterUsual(
        s: Server, call: SshCall, first: RunResult, env: Map<String, String>
    ): RunResult {
        var r = first
        // A timed-out run is not a success even with exit 0.
        if (r.exit == 0 && !r.timedOut) {
            refusals.cleared(s.id) // a sign-in that worked lifts the hold
            return r
        }
        // Only a refusal starts the key search; a timeout or network failure does not.
        if (refused(r) && finder.applies(s)) {
            // Try this computer's keys one at a time on their own and
            // remember which one signs in.
            val found = finder.find(s, env, platform.now()) { id ->
                val argv = alonePrefix(false) +
                    Commands.statusSsh(s.copy(id = id), rt, null, "true").drop(1)
                local.run(argv, null, env, 15000)
            }
            if (found != null) {
                platform.log("check ${s.name} ssh: found which of this computer's keys logs in; using it alone from now on")
                c.rememberLoginKey(s.id, found)
                // After the key is remembered, the call is built and run again; if no command
                // comes out, the first result stands.
                build(call, terminal = false)?.let { (argv2, env2) ->
                    r = local.run(argv2, call.stdin, env2, call.timeoutMs)
                }
            }
        }
        // Clear the hold on success, count a refusal otherwise.
        when {
            r.exit == 0 && !r.timedOut -> refusals.cleared(s.id)
            refused(r) -> refusals.refused(s.id, platform.now())
        }
        return r
    }

    override fun runSecret(
        call: SshCall, secret: CharArray, onOutput: (String) -> Unit
    ): RunResult {
        try {
            // The secret is wiped before returning when nothing could be built; otherwise it is
            // handed on to runSecret.
            val (argv, env) = build(call, terminal = false) ?: run { secret.fill('\u0000'); return noBuild(call) }
            return local.runSecret(argv, secret, env, call.timeoutMs, onOutput)
        } finally {
            dropPem(call.who)
        }
    }

    override fun openDriven(
        title: String, call: SshCall, onOutput: (String) -> Unit, onExit: (Int) -> Unit
    ): TerminalSession? {
        val (argv, env) = build(call, terminal = true)
            ?: run { dropPem(call.who); return null }
        val who = call.who
        // A pasted key's file is removed when the session ends.
        val exit: (Int) -> Unit = { code -> dropPem(who); onExit(code) }
        if (who !is SshWho.Password)
            // Likewise, when the terminal fails to open the exit callback never runs, so the file
            // is dropped here.
            return platform.terminals.openDriven(title, argv, env, onOutput, exit).also { if (it == null) dropPem(who) }
        // The password is typed once, when the output first looks like a
        // password prompt.
        val seen = StringBuilder()
        var sent = false
        val ref = AtomicReference<TerminalSession?>(null)
        // Called from the output callback and again once the session is set, since output can
        // arrive before ref holds it; seen keeps all output so a prompt split across chunks is
        // still matched.
        fun answer() {
            val s = ref.get() ?: return
            synchronized(seen) {
                if (!sent && Encrypt.asksPassword(seen.toString())) {
                    sent = true
                    s.typeLine(who.secret)
                }
            }
        }
        return platform.terminals.openDriven(title, argv, env, { out -> synchronized(seen) { seen.append(out) }; onOutput(out); answer() }, exit)
            ?.also { ref.set(it); answer() }
    }

    override fun upload(call: SshCall, files: List<SshUpload>): RunResult {
        // Uploads work only to an address with a key file.
        val to = call.to as? SshTo.Address ?: return RunResult(255, "", "Not supported here.")
        val who = call.who
        val pubFile = (if (who is SshWho.Pem) pemFile(who) else (who as? SshWho.Key)?.pubFile)
            ?: return RunResult(255, "", "Not supported here.")
        val env = c.agentEnvQuiet() ?: run { dropPem(who); return agentOff }
        // Each upload lands in the runtime folder under its own name.
        val paths = files.map { "$rt/${it.name}" }
        try {
            // Each file is written to the runtime folder as owner-only, then
            // sent over the connection with scp.
            files.forEachIndexed { i, f -> local.writePrivate(paths[i], f.text) }
            // scp takes the port as -P, not -p.
            val argv = listOf("scp", "-q") + addressOptions(pubFile, to, portFlag = "-P") +
                paths + listOf("${to.user}@${to.host}:/root/")
            return local.run(argv, env = env, timeoutMs = call.timeoutMs)
        } finally {
            // The temporary copies are removed whether the send worked or not.
            paths.forEach { local.delete(it) }
            dropPem(who)
        }
    }

    override fun ready(): SignIn =
        if (c.agentEnvQuiet() == null) SignIn.AGENT_OFF else SignIn.OK

    override fun signIn(s: Server, readOnly: Boolean): SignIn {
        // It signs in through the SSH agent, so no agent means no sign-in.
        val env = c.agentEnvQuiet() ?: return SignIn.AGENT_OFF
        return if (keyUsable(s, readOnly, env)) SignIn.OK else SignIn.KEY_LOCKED
    }

    /**
     * Whether there is a usable sign-in key for this server: the read-only
     * status key, this device's own key where it is enrolled, its managed key,
     * a pinned key, or a key the ssh config offers.
     */
    private fun keyUsable(s: Server, readOnly: Boolean, env: Map<String, String>): Boolean {
        if (readOnly) return local.exists(local.statusKeyPath())
        if (c.deviceIdentity(s) != null) return true
        // A managed key needs the agent socket and its public key file.
        if (s.keyFp != null && c.keys.agent.sock != null && local.exists(c.keys.pubPath(s)))
            return true
        // Otherwise a managed key counts only if a key was pinned for it.
        if (s.keyFp != null) return finder.pinned(s) != null
        // Without a managed key, ask ssh's own config: its agent, then its
        // identity files that open without a passphrase.
        val dump = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5000)
        val g = if (dump.exit == 0) dump.out else ""
        val home = local.home()
        // The IdentityAgent the config names; "none" turns the agent off.
        val agentEnv = when (val a = Ssh.identityAgent(g, home)) {
            null -> env
            "none" -> null
            else -> env + ("SSH_AUTH_SOCK" to a)
        }
        // ssh-add -l exits 0 only when the agent is reachable and holds at least one key.
        if (agentEnv != null && local.run(listOf("ssh-add", "-l"), env = agentEnv, timeoutMs = 4000).exit == 0) return true
        return Ssh.identityFiles(g, home).any { f ->
            local.exists(f) &&
                local.run(listOf("ssh-keygen", "-y", "-P", "", "-f", f), timeoutMs = 4000).exit == 0
        }
    }

    override fun closeConnection(s: Server, readOnly: Boolean) {
        local.run(Commands.closeMaster(c.sshReady(s), rt, readOnly), timeoutMs = 5000)
    }

    override fun scanHostKeys(host: String, port: Int, timeoutMs: Int): String =
        local.run(Commands.keyScan(host, port), timeoutMs = timeoutMs).out

    override fun fingerprints(keyLines: String): String =
        local.run(listOf("ssh-keygen", "-l", "-f", "-"), keyLines.trimEnd() + "\n", timeoutMs = 8000).out

    override fun knownHostsPath(at: SshAt): String =
        if (at == SshAt.UNLOCK) platform.launcher.knownHostsUnlockPath() else "${local.home()}/.ssh/known_hosts"

    override fun forgetHost(host: String, port: Int): String? {
        // Entries on a port other than 22 are stored as [host]:port, so they are removed under
        // that name.
        val spec = if (port == 22) host else "[$host]:$port"
        val r = local.run(listOf("ssh-keygen", "-R", spec), timeoutMs = 8000)
        if (r.exit == 0) return null
        // null means removed; otherwise the first non-blank error line, or a fixed message when
        // there is none.
        return r.err.lines().firstOrNull { it.isNotBlank() }.orEmpty().ifBlank { "ssh-keygen did not finish." }
    }

    override fun trustHostKeys(host: String, port: Int, lines: List<String>) = c.enroll.trustKnownHostKeys(host, port, lines)

    override fun readOnlyKey(create: Boolean): String? {
        val keyPath = local.statusKeyPath()
        // Create the read-only status key when asked and either half is missing.
        if (create && (!local.exists("$keyPath.pub") || !local.exists(keyPath))) {
            local.makeDir(keyPath.substringBeforeLast('/'))
            local.run(
                listOf("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "libreadmin-status", "-f", keyPath),
                timeoutMs = 15_000
            )
        }
        return local.readText("$keyPath.pub")
    }

    override fun offeredKeys(): List<OfferedKey> {
        val out = mutableListOf<OfferedKey>()
        // The public key files this computer keeps.
        for (f in local.sshPublicKeys()) {
            val line = Encrypt.keyLine(f.text) ?: continue
            out += OfferedKey(f.path.substringAfterLast('/'), line, f.path, false)
        }
        // Any key kept in the SSH agent as well.
        c.agentEnvQuiet()?.let { env ->
            val r = runCatching { local.run(listOf("ssh-add", "-L"), env = env, timeoutMs = 4000) }.getOrNull()
            if (r != null && r.exit == 0) r.out.lines().forEach { raw ->
                val line = Encrypt.keyLine(raw) ?: return@forEach
                // An agent key already found as a file is not listed twice.
                if (out.none { it.line == line }) {
                    // A key line is type, key, then comment; dropping two fields leaves the
                    // comment, which may contain spaces.
                    val comment = raw.trim().split(Regex("\\s+")).drop(2).joinToString(" ")
                    out += OfferedKey(comment.ifBlank { "A key in your SSH agent" }, line, null, true)
                }
            }
        }
        return out
    }

    /** The value of key [k] in the ssh config dump [g]. */
    private fun gv(g: String, k: String): String? {
        // The first line starting with the key and a space; the trailing space keeps a longer key
        // sharing the prefix from matching.
        val s = g.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("$k ") } ?: return null
        return s.substringAfter(' ').trim()
    }

    /** `ssh` refused the sign-in (it reached out, but the key did not open). */
    private fun refused(r: RunResult): Boolean =
        Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH
}
