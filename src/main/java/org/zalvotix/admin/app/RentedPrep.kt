package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.server.Encrypt

/**
 * Gets a server rented for a move ready to receive it: the hosting company's rescue system,
 * the disks and network read there, the signed encryption script run ([Encrypt]), the first
 * unlock with the disk password kept in LibreVault, and ZalvoTix installed. Each step takes the
 * move and hands back the move as it now stands; what stops a step is thrown as
 * [ServerMoveHub.Stop] (or [ServerMoveHub.NeedsYou] when the person has to act).
 */
class RentedPrep(val c: Controller, private val hub: ServerMoveHub) {

    /** The machine being prepared: its address, its entry here, and the company that rents it. */
    class Target(val ip: String, val b: Server, val hp: HostingProvider?, val remoteId: String?)

    /** The known_hosts file the rescue system's key goes to; it is new every time rescue starts. */
    private val knownRescue get() = "${c.p.local.runtimeDir()}/move_rescue_known_hosts"

    private fun stop(text: String): Nothing = throw ServerMoveHub.Stop(text)

    /** The target of [m], or a stop when the new server is gone. */
    fun target(m: ServerMove): Target {
        val b = hub.server(m.bId) ?: stop("The new server is not in the app any more.")
        val ip = b.host.ifBlank { stop("${b.name} has no address yet.") }
        val hp = c.hostOf(b)?.provider
        val remote = m.remoteId.ifBlank { b.provider.serviceName.orEmpty() }.ifBlank { null }
        return Target(ip, b, hp, remote)
    }

    private fun keyLine(b: Server): String? = c.keys.publicLine(b) ?: c.wizard.key?.line

    private fun rescuePassword(m: ServerMove): CharArray? =
        c.p.secrets.get(hub.rescueKey(m.id))?.toCharArray()

    /** Runs [cmd] as root in the rescue system of [t]. */
    private suspend fun rescueShell(m: ServerMove, t: Target, cmd: String, stdin: String? = null, timeoutMs: Int = 30_000): RunResult {
        val pw = rescuePassword(m)
        val call = SshCall(
            to = SshTo.Address(t.ip, 22, "root", knownRescue),
            who = if (pw != null) SshWho.Password(pw) else keyLine(t.b)?.let { SshWho.Key(it, null) } ?: SshWho.Login,
            command = cmd, stdin = stdin, timeoutMs = timeoutMs,
        )
        return withContext(c.p.io) { c.ssh.run(call) }
    }

    /** Waits up to [ms] for [probe], checking every few seconds. */
    private suspend fun waitFor(ms: Long, probe: suspend () -> Boolean): Boolean {
        var waited = 0L
        while (waited <= ms) {
            if (runCatching { probe() }.getOrDefault(false)) return true
            delay(POLL_MS); waited += POLL_MS
        }
        return false
    }

    // ── rescue ───────────────────────────────────────────────────────────────────

    /** Starts the hosting company's rescue system and waits for it to answer. */
    suspend fun rescue(m: ServerMove): ServerMove {
        val t = target(m)
        val hp = t.hp ?: stop("The hosting company of ${t.b.name} is not linked, so rescue mode can't be started from here.")
        val id = t.remoteId ?: stop("${t.b.name} isn't tied to its hosting company's server.")
        if (!hp.hasRescue) stop("${hp.name} has no rescue system to start.")
        runCatching { c.p.local.delete(knownRescue) }
        hub.note("Starting rescue mode")
        try {
            withContext(c.p.io) { hp.rescue(id, true, keyLine(t.b)) }
            withContext(c.p.io) { hp.restart(id) }
        } catch (e: Exception) {
            stop("${hp.name} would not start rescue mode (${e.message?.take(100) ?: "no answer"}).")
        }
        c.expectOffline(t.b.id)
        hub.note("Waiting for the rescue system")
        if (!waitFor(RESCUE_WAIT_MS) { rescueUpTcpOpen(t) }) stop("The rescue system did not come up in time. Look at the server in the ${hp.name} panel.")
        hp.rescueLogin(id)?.let { rl -> c.p.secrets.put(hub.rescueKey(m.id), String(rl.password)) }
        val r = rescueShell(m, t, "echo lp-rescue-ok")
        if (!r.out.contains("lp-rescue-ok")) {
            if (rescuePassword(m) == null && hp.emailsRescuePassword) throw ServerMoveHub.NeedsYou(RESCUE_PASSWORD)
            stop("The rescue system answers but would not let the app in. Check the rescue password.")
        }
        return hub.put((hub.get(m.id) ?: m).copy(rescueDone = true))
    }

    /** Does the rescue system answer and let us in? */
    suspend fun rescueCheck(m: ServerMove): Verified {
        val t = target(m)
        if (!rescueTcpOpen(t)) return Verified(false, "Nothing answers on ${t.ip} yet.")
        val r = rescueShell(m, t, "echo lp-rescue-ok")
        return if (r.out.contains("lp-rescue-ok")) Verified(true) else Verified(false, RESCUE_PASSWORD)
    }

    // ── disks and network ────────────────────────────────────────────────────────

    /** Reads the disks the rescue system sees and settles which to use. */
    suspend fun disks(m: ServerMove): ServerMove {
        val t = target(m)
        val r = rescueShell(m, t, "lsblk -b -d -n -o NAME,SIZE,TYPE,ROTA,MODEL")
        if (r.exit != 0) stop("The rescue system did not list its disks.")
        val disks = Encrypt.parseDisks(r.out).sortedByDescending { it.bytes }
        val first = disks.firstOrNull() ?: stop("The rescue system shows no disk of 20 GB or more.")
        val second = disks.drop(1).firstOrNull { Encrypt.sameSize(it, first) }
        val line = if (second != null) "Two disks of ${bytesWords(first.bytes)}: ${first.dev} and ${second.dev}"
            else "${first.dev}, ${bytesWords(first.bytes)}"
        return (hub.get(m.id) ?: m).copy(diskDev = first.dev, diskDev2 = second?.dev.orEmpty(), diskLine = line)
    }

    /** Looks once whether the encryption script can mirror two disks. */
    suspend fun learnMirror() {
        if (hub.mirrorCapable != null) return
        val (script, _) = c.wizard.fetchScript()
        hub.mirrorCapable = script?.let { Encrypt.supportsMirror(it) }
    }

    /** The ways the two disks can be used, or null with only one disk. */
    fun diskChoices(m: ServerMove): List<Pair<String, String>>? {
        if (m.diskDev2.isBlank()) return null
        return listOf(
            "mirror" to "Both, each a copy of the other",
            "one" to "Only ${m.diskDev}, the other left empty",
        )
    }

    /** The plan that will be used: the chosen one, mirroring only when the script can. */
    fun effectivePlan(m: ServerMove, mirrorOk: Boolean): String {
        val want = m.diskPlan.ifBlank { if (mirrorOk) "mirror" else "one" }
        return if (want == "mirror" && (!mirrorOk || m.diskDev2.isBlank())) "one" else want
    }

    /** Reads how the rescue system got its address, so the new system keeps the same way. */
    suspend fun network(m: ServerMove): ServerMove {
        val t = target(m)
        val r = rescueShell(m, t, "ip -4 route show default")
        if (r.exit != 0) stop("The rescue system did not show its network.")
        val mode = Encrypt.netModeOf(r.out)
        val line = when (mode) {
            "dhcp" -> "Gets its address automatically (DHCP)"
            "static" -> "Fixed address"
            else -> "Left to the script to find out"
        }
        return (hub.get(m.id) ?: m).copy(netMode = mode, netLine = line)
    }

    // ── encryption ───────────────────────────────────────────────────────────────

    private fun scriptArgs(m: ServerMove, t: Target): List<String> {
        val mirror = effectivePlan(m, hub.mirrorCapable == true) == "mirror"
        return Encrypt.scriptArgs(
            hostname = Encrypt.hostnameFor(t.b.name),
            disk = m.diskDev.ifBlank { null },
            secondDisk = m.diskDev2.ifBlank { null }?.takeIf { mirror },
            net = m.netMode.ifBlank { null },
            mirror = mirror,
        )
    }

    /** The disk password kept in LibreVault for the new server, made and kept now when there is none. */
    private fun diskPassword(b: Server): String {
        if (!c.secretsAvailable) stop("LibreVault is not ready, so the disk password could not be kept. Unlock it and run this step again. Nothing was changed.")
        c.secrets[SecretKind.DISK_PASSWORD, b.id]?.let { return it }
        val pw = c.keyHealth.newPassword()
        if (!c.secrets.save(SecretKind.DISK_PASSWORD, b.id, pw) || c.secrets[SecretKind.DISK_PASSWORD, b.id] != pw)
            stop("The disk password could not be kept in LibreVault, so nothing was changed.")
        c.secretsRev++
        return pw
    }

    /** Erases the machine and puts an encrypted system on it with the signed script. */
    suspend fun encrypt(m: ServerMove): ServerMove {
        val t = target(m)
        val pub = keyLine(t.b)?.let { Encrypt.keyLine(it) } ?: stop("There is no key for ${t.b.name} yet.")
        val pw = diskPassword(t.b)
        hub.note("Fetching the signed encryption script")
        val (script, err) = c.wizard.fetchScript()
        if (script == null) stop(err ?: "The encryption script could not be fetched.")
        if (rescueShell(m, t, "cat > ${Encrypt.REMOTE_SCRIPT}", stdin = script).exit != 0 ||
            rescueShell(m, t, "cat > ${Encrypt.REMOTE_KEY}", stdin = "$pub\n").exit != 0)
            stop("The script could not be put on ${t.b.name}.")
        c.markMade(t.b.id, "encrypt")
        hub.note("Encrypting the disk")
        val call = SshCall(
            to = SshTo.Address(t.ip, 22, "root", knownRescue),
            who = rescuePassword(m)?.let { SshWho.Password(it) } ?: SshWho.Key(pub, null),
            command = scriptArgs(m, t).joinToString(" "), timeoutMs = ENCRYPT_MS, pty = true,
        )
        val r = withContext(c.p.io) { c.ssh.runSecret(call, pw.toCharArray()) { line -> hub.trail(line) } }
        val out = Encrypt.plain(r.out)
        if (r.exit == 7 && out.contains("already encrypted", ignoreCase = true)) throw ServerMoveHub.NeedsYou(RECOVERY)
        if (r.exit != 0) stop(Encrypt.exitWords(r.exit))
        val sum = Encrypt.parseSummary(out)
            ?: Encrypt.parseSummary(rescueShell(m, t, "cat ${Encrypt.REMOTE_SUMMARY}").out)
            ?: stop("The script finished but left no summary.")
        val done = hub.put((hub.get(m.id) ?: m).copy(encSummary = Encrypt.summaryJson(sum)))
        // Out of rescue mode and into the encrypted system.
        runCatching { withContext(c.p.io) { t.hp?.let { hp -> t.remoteId?.let { hp.rescue(it, false); hp.restart(it) } } } }
        c.p.secrets.delete(hub.rescueKey(m.id))
        return done
    }

    /** Did the script finish: a summary kept, and the machine's unlock prompt or login answering? */
    suspend fun encryptCheck(m: ServerMove): Verified {
        val sum = Encrypt.parseSummary(m.encSummary) ?: return Verified(false, "There is no summary from the script yet.")
        val up = unlockPromptTcpOpen(sum.ip, sum.unlockPort) || observeTcpOpen(sum.ip, sum.sshPort)
        return if (up) Verified(true) else Verified(false, "${sum.ip} does not answer yet.")
    }

    /** Marks the move as encrypted, with the new server's unlock address noted. */
    suspend fun markEncrypted(m: ServerMove): ServerMove {
        val cur = hub.get(m.id) ?: m
        val sum = Encrypt.parseSummary(cur.encSummary)
        cur.bId?.let { id ->
            c.markMade(id, "encrypt")
            if (sum != null && sum.unlockEnabled) hub.server(id)?.let { b ->
                c.upsert(b.copy(unlock = Unlock(host = sum.ip, port = sum.unlockPort, user = sum.unlockUser)))
            }
        }
        return hub.put(cur.copy(encDone = true))
    }

    /** The script's command, for running it by hand in the rescue system. */
    fun byHandCommand(m: ServerMove): ManualCmd? {
        val t = runCatching { target(m) }.getOrNull() ?: return null
        val args = runCatching { scriptArgs(m, t) }.getOrNull() ?: return null
        return ManualCmd(true, "ssh root@${t.ip}\n" + args.joinToString(" "),
            "Log in to the rescue system, put the script at ${Encrypt.REMOTE_SCRIPT}, then run:")
    }

    // ── first unlock ─────────────────────────────────────────────────────────────

    /** Starts the machine from its encrypted disk: checks its identity, then unlocks it. */
    suspend fun unlock(m: ServerMove): ServerMove {
        val t = target(m)
        val sum = Encrypt.parseSummary(m.encSummary) ?: stop("There is no summary from the encryption yet.")
        hub.note("Waiting for the unlock prompt")
        if (!waitFor(BOOT_WAIT_MS) { unlockPromptTcpOpen(sum.ip, sum.unlockPort) })
            stop("The unlock prompt of ${t.b.name} did not answer. Look at the console in the hosting company's panel.")
        // The unlock prompt's identity must be one the script printed before the password goes there.
        val scan = withContext(c.p.io) { encryptCheckKeys(m, t, sum.unlockPort) }
            .lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val check = Encrypt.matchKeys(scan, sum.unlockFingerprints) { line -> Encrypt.parseFingerprint(c.ssh.fingerprints(line)) }
        when (check.check) {
            Encrypt.KeyCheck.PINNED -> runCatching {
                c.p.local.appendPrivate(c.ssh.knownHostsPath(SshAt.UNLOCK), check.lines.joinToString("\n") + "\n")
            }
            Encrypt.KeyCheck.MISMATCH -> stop("Stop: the unlock prompt shows a different identity than the one the script printed. " +
                "Someone else may be answering. Nothing was trusted, and no password was sent there.")
            Encrypt.KeyCheck.NO_MATCH -> stop("The unlock prompt's identity did not match anything the script printed, so it was not trusted.")
        }
        val pw = c.secrets[SecretKind.DISK_PASSWORD, t.b.id] ?: throw ServerMoveHub.NeedsYou(DISK_PASSWORD)
        hub.note("Unlocking the disk")
        val call = SshCall(
            to = SshTo.Address(sum.ip, sum.unlockPort, sum.unlockUser, c.ssh.knownHostsPath(SshAt.UNLOCK)),
            who = keyLine(t.b)?.let { SshWho.Key(it, null) } ?: SshWho.Login,
            command = "cryptroot-unlock", timeoutMs = 60_000, pty = true,
        )
        withContext(c.p.io) { c.ssh.runSecret(call, pw.toCharArray()) }
        if (!waitFor(BOOT_WAIT_MS) { observeTcpOpen(sum.ip, sum.sshPort) })
            stop("${t.b.name} did not start after the unlock. The disk password may not have been taken.")
        c.wizard.pin(sum.ip, sum.sshPort, sum.sshFingerprints, SshAt.MAIN)?.let { stop(it) }
        hub.server(t.b.id)?.let { b ->
            c.upsert(b.copy(host = sum.ip, sshUser = sum.sshUser, sshPort = sum.sshPort,
                unlock = if (sum.unlockEnabled) Unlock(host = sum.ip, port = sum.unlockPort, user = sum.unlockUser) else null))
        }
        return hub.put((hub.get(m.id) ?: m).copy(unlockDone = true))
    }

    /** Does the unlocked system answer on its login port? */
    suspend fun unlockCheck(m: ServerMove): Verified {
        val sum = Encrypt.parseSummary(m.encSummary) ?: return Verified(false, "There is no summary from the encryption yet.")
        return if (observeTcpOpen(sum.ip, sum.sshPort)) Verified(true)
        else Verified(false, "${sum.ip} does not answer on port ${sum.sshPort} yet.")
    }

    // ── ZalvoTix ─────────────────────────────────────────────────────────────────

    /** Installs ZalvoTix with the command the script printed, and checks it answers. */
    suspend fun install(m: ServerMove): ServerMove {
        val t = target(m)
        val sum = Encrypt.parseSummary(m.encSummary)
        val cmd = sum?.installCommand ?: "curl -fsSL https://downloads.example/install.sh | sudo bash"
        hub.note("Installing ZalvoTix")
        val b = hub.server(t.b.id) ?: stop("The new server is not in the app any more.")
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(b), SshWho.Login, "sh -s", stdin = cmd + "\n", timeoutMs = INSTALL_MS))
        }
        if (r.exit == 255) stop("Couldn't reach ${b.name} over SSH.")
        if (r.exit != 0) stop("The install ended with code ${r.exit}.")
        if (hub.status(b) == null) stop("ZalvoTix on ${b.name} did not answer after the install.")
        return hub.bump(hub.get(m.id) ?: m, 2)
    }

    companion object {
        /** The exact lines the move's step sheet recognises; see ProcessUi. */
        const val RESCUE_PASSWORD = "Needs the rescue password. Your hosting company has just emailed it to you, or a link that shows it."
        const val RECOVERY = "The disks are already encrypted, but the set-up did not finish"
        const val DISK_PASSWORD = "Needs the disk password, typed once"

        private const val POLL_MS = 5_000L
        private const val RESCUE_WAIT_MS = 10 * 60_000L
        private const val BOOT_WAIT_MS = 10 * 60_000L
        private const val ENCRYPT_MS = 45 * 60_000
        private const val INSTALL_MS = 20 * 60_000
    }
}
