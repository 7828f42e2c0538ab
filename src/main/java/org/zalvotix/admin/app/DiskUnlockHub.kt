package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * The disk-unlock policy in one place.
 *
 * `shouldPrompt`/`saveOpened`/`prompted` decide whether to interrupt the operator
 * for an encrypted server's disk password. `saving` is the id of the server whose
 * password box is open, so that `somethingElseOpen` keeps the prompt away while it is.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DiskUnlockHub(private val controller: Controller) {
    /**
     * Null while no password box is open.
     */
    var saving by mutableStateOf<String?>(null)
    val saveOpened = HashSet<String>()

    /** Servers the operator has already answered the unlock prompt for this session. */
    val prompted = HashSet<String>()

    /** The wait before the prompt appears. */
    var promptDelayMs: Long = 600

    /** When the operator last chose to connect automatically, per server. */
    val autoAt = mutableStateMapOf<String, Long>()

    companion object {
        /** How long "later" keeps the prompt away. */
        const val LATER_MS = 24 * 60 * 60 * 1000L
    }

    /** Set the password box open, and remember that it was opened for this server. */
    fun openSave(s: Server) {
        // A non-null value makes somethingElseOpen true, which keeps the prompt away while the box
        // is open.
        saving = s.id
        saveOpened.add(s.id)
    }

    /**
     * Whether something else is open that the prompt must not cover: another overlay,
     * the password box, or this server's Keys or Safety page.
     */
    fun somethingElseOpen(s: Server, ownPrompt: Boolean = false): Boolean =
        OpenOverlays.count > (if (ownPrompt) 1 else 0) || saving != null
            || (controller.pageServer?.id == s.id
                && (controller.section == ServerSection.KEYS || controller.section == ServerSection.SAFETY))

    /** "Later": keeps the prompt away from this server for [LATER_MS]. */
    fun postpone(s: Server) {
        // Stores the current time under the server id, replacing any earlier "later" for that
        // server.
        controller.updateSettings(
            controller.settings.copy(
                diskPromptLater = controller.settings.diskPromptLater + (s.id to controller.p.now()),
            ),
        )
    }

    /**
     * No entry, or one older than LATER_MS (86,400,000 ms), means not postponed.
     */
    fun postponed(s: Server): Boolean = controller.settings.diskPromptLater[s.id]
        ?.let { controller.p.now() - it < LATER_MS } ?: false

    /**
     * Whether to ask for the disk password of an online, encrypted server that has
     * none saved yet, unless it was postponed, is still joining, or something else
     * is open.
     */
    fun shouldPrompt(s: Server): Boolean {
        // A paired member is never prompted.
        if (s.paired?.isMember == true) return false
        // The prompt is shown at most once per server per session, and opening the password box
        // counts as that once.
        if (s.id in prompted || s.id in saveOpened) return false
        if (!controller.secretsAvailable) return false
        if (controller.reach[s.id] != Reach.ONLINE) return false
        val encrypted = s.unlock != null ||
            s.paired?.diskUnlock == true ||
            controller.backupServers.encrypted(s)
        // A server with a saved unlock is never prompted.
        if (!encrypted || controller.savedUnlock(s)) return false
        if (!controller.diskPasswordAbsent(s)) return false
        if (postponed(s)) return false
        if (controller.joinSettling(s)) return false
        // Never on top of another sheet, or behind a dialog the operator opened.
        return controller.unlockPanel == null && controller.quickDialog == null &&
            controller.restartPanel == null && !controller.sectionSheet &&
            !controller.searchOpen && !somethingElseOpen(s)
    }

    /** Whether the unlock of this server runs automatically. */
    fun automatic(s: Server): Boolean = controller.unlockMode(s) == StepMode.AUTO

    /**
     * The script run on the server to test a password, read from stdin. It never
     * opens a device: every candidate is probed with --test-passphrase. It runs
     * blkid and cryptsetup through sudo -n when the login is not root.
     *
     * It only answers with a marker line; [checkKind] turns that into a result.
     */
    internal val testScript = "IFS= read -r PW || true;" +
        " S=; [ \"${'$'}(id -u)\" = 0 ] || S=\"sudo -n\";" +
        " command -v cryptsetup >/dev/null 2>&1 || { echo LP-NO-CRYPTSETUP; exit 0; };" +
        " found=0; bad=0;" +
        " CT=${'$'}{LP_CRYPTTAB:-/etc/crypttab};" +
        " devs=${'$'}(while read -r name src key rest; do" +
        " case \"${'$'}name\" in \"#\"*|\"\") continue;; esac;" +
        " case \"${'$'}key\" in none|-|\"\") ;; *) continue;; esac;" +
        " case \"${'$'}src\" in UUID=*) p=${'$'}(${'$'}S blkid -U \"${'$'}{src#UUID=}\" 2>/dev/null);;" +
        " /dev/*) p=\"${'$'}src\";;" +
        " *) p=\"\";;" +
        " esac;" +
        " [ -n \"${'$'}p\" ] && echo \"${'$'}p\";" +
        " done < \"${'$'}CT\" 2>/dev/null);" +
        " if [ -z \"${'$'}devs\" ]; then" +
        " r=${'$'}(findmnt -no SOURCE / 2>/dev/null);" +
        " devs=${'$'}(lsblk -rsno PATH,FSTYPE \"${'$'}r\" 2>/dev/null | while read -r p f; do [ \"${'$'}f\" = crypto_LUKS ] && echo \"${'$'}p\"; done);" +
        " fi;" +
        " [ -n \"${'$'}devs\" ] || { echo LP-NO-UNLOCKDEV; exit 0; };" +
        " for d in ${'$'}devs; do" +
        " found=1;" +
        " E=${'$'}(printf %s \"${'$'}PW\" | ${'$'}S cryptsetup open --test-passphrase --key-file=- \"${'$'}d\" 2>&1 >/dev/null); rc=${'$'}?;" +
        " if [ ${'$'}rc = 0 ]; then echo \"LP-PW-OK ${'$'}d\"; exit 0;" +
        " elif [ ${'$'}rc = 2 ]; then bad=1;" +
        " else echo LP-PW-CANT; echo \"${'$'}E\" | head -n 1; exit 0;" +
        " fi;" +
        " done;" +
        " if [ ${'$'}bad = 1 ]; then echo LP-PW-BAD; else echo LP-NO-LUKS; fi"

    /**
     * The script holds no single quote, so it can sit inside one single-quoted sh -c argument. A
     * quote added to it would end the quoting early.
     */
    internal fun testCommand(): String = "sh -c '$testScript'"

    /** The device path the last successful test matched, per server. Kept in memory only. */
    val matched = HashMap<String, String>()

    /**
     * Looks for the early-boot dropbear of the initramfs: prints LP-DROPBEAR for each
     * config file or directory found, and the DROPBEAR_OPTIONS lines of the readable configs.
     */
    internal val unlockProbe = "for f in /etc/dropbear/initramfs/dropbear.conf" +
        " /etc/dropbear-initramfs/config /etc/initramfs-tools/dropbear/dropbear.conf;" +
        " do [ -r \"${'$'}f\" ] && { echo LP-DROPBEAR; grep -h DROPBEAR_OPTIONS \"${'$'}f\" 2>/dev/null; }; done;" +
        " [ -d /etc/dropbear/initramfs ] && echo LP-DROPBEAR;" +
        " [ -d /etc/dropbear-initramfs ] && echo LP-DROPBEAR; true"

    /** When the unlock target was last probed, per server; probed at most once an hour. */
    private val learnedAt = HashMap<String, Long>()

    /** When the early-boot host keys were last fetched, per server; tried at most once an hour. */
    private val pinnedAt = HashMap<String, Long>()

    /** Prints the public host keys of the early-boot dropbear, one per key file. */
    internal val hostKeyProbe =
        "for f in /etc/dropbear/initramfs/dropbear_ed25519_host_key" +
            " /etc/dropbear/initramfs/dropbear_ecdsa_host_key" +
            " /etc/dropbear/initramfs/dropbear_rsa_host_key" +
            " /etc/dropbear-initramfs/dropbear_ed25519_host_key" +
            " /etc/dropbear-initramfs/dropbear_ecdsa_host_key" +
            " /etc/dropbear-initramfs/dropbear_rsa_host_key;" +
            " do [ -e \"${'$'}f\" ] || continue;" +
            " o=${'$'}(dropbearkey -y -f \"${'$'}f\" 2>/dev/null || sudo -n dropbearkey -y -f \"${'$'}f\" 2>/dev/null);" +
            " [ -n \"${'$'}o\" ] && echo \"${'$'}o\"; done; true"

    /**
     * Map earlier-boot host-key LINES (from dropbearkey — OpenSSH-format
     * public keys, one per file) onto a known-hosts file's grammar. Only
     * key types known-hosts understands and only correctly shaped lines
     * pass.
     */
    internal fun parseHostKeys(out: String, host: String, port: Int): String {
        val where = if (port == 22) host else "[$host]:$port"
        return out.lineSequence().map(String::trim)
            .filter { Regex("^(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp\\d+) [A-Za-z0-9+/=]{20,}").containsMatchIn(it) }
            .map { "$where ${it.split(' ')[0]} ${it.split(' ')[1]}" }
            .distinct().joinToString("\n")
    }

    /**
     * Reads the early-boot host keys from the server over its SSH login and appends
     * them to the unlock known-hosts file. Returns whether the unlock target is pinned.
     */
    suspend fun pinUnlockFromServer(s0: Server): Boolean {
        // The current copy of the server is looked up by id. The given copy is used only if the
        // server is no longer in the list.
        val s = controller.servers.firstOrNull { it.id == s0.id } ?: s0
        val t = Commands.unlockTarget(s, controller.hosts) ?: return false
        // Already pinned: nothing to fetch.
        if (controller.setup.unlockPinned(s) == true) return true
        if (!(controller.hasSsh(s) && controller.sshMode[s.id] == SshMode.OK)) return false
        val now = controller.p.now()
        pinnedAt[s.id]?.let { if (now - it < 3_600_000L) return false }
        // The time is stored before the probe runs, so a failed or empty probe also waits the hour
        // (3,600,000 ms).
        pinnedAt[s.id] = now
        val r = controller.caps.run(s, hostKeyProbe, 20)
        val lines = parseHostKeys(r.out, t.first, t.second)
        // No valid key line means nothing is written and false is returned. The hour wait still
        // applies.
        if (lines.isBlank()) return false
        try {
            // The trailing newline keeps the next append on its own line. A write failure answers
            // false instead of throwing.
            controller.p.local.appendPrivate(controller.p.launcher.knownHostsUnlockPath(), lines + "\n")
        } catch (e: Throwable) {
            return false
        }
        controller.secretsRev++
        return true
    }

    /**
     * Works out where an encrypted server's early-boot SSH listens and stores it as
     * the server's unlock target. At most one probe per server per hour, and only
     * with a working SSH login. Returns a note on what happened, or null.
     */
    suspend fun learnUnlockTarget(s0: Server): String? {
        val s = controller.servers.firstOrNull { it.id == s0.id } ?: s0
        if (s.unlock != null || !controller.hasSsh(s) ||
            controller.sshMode[s.id] != SshMode.OK || !controller.settings.statusChecks) return null
        val disk = s.paired?.diskUnlock == true || controller.adopt.inventory[s.id]?.encrypted == true
        if (!disk) return null
        val now = controller.p.now()
        learnedAt[s.id]?.let { if (now - it < 3_600_000L) return null }
        // Stored before the probe, so a probe that finds nothing is not repeated within the hour.
        learnedAt[s.id] = now
        val r = controller.caps.run(s, unlockProbe, 20)
        // Without the LP-DROPBEAR marker no port is guessed, and a note is returned instead.
        val port = parseUnlockPort(r.out) ?: return "no early-boot SSH on ${s.name}"
        // A VPN address never becomes the unlock target.
        fun routable(h: String?) = h?.takeIf { it.isNotBlank() && !PairHub.isVpnAddress(it) }
        // Preference order is the status's public IPv4, then the network endpoint host unless it
        // is a VPN address, then the server's own host only if it is a public IPv4.
        val host = controller.status[s.id]?.publicV4?.takeIf { it.isNotBlank() }
            ?: routable(controller.networks.forServer(s.id)?.endpoint
                ?.let { NetworksHub.endpointHost(it) })
            ?: s.host.takeIf { it.isNotBlank() && ServerDetails.publicV4(it) }
            ?: return "no public address for ${s.name}"
        // Re-resolve the subject by id at the write site too: the probe above can
        // span seconds, and the caller's copy can be stale. Re-check the guard so
        // a target typed meanwhile is not clobbered.
        val i = controller.servers.indexOfFirst { it.id == s.id }
        // If the server is gone, or already has a target, nothing is written.
        if (i < 0 || controller.servers[i].unlock != null) return null
        controller.servers[i] = controller.servers[i].copy(
            unlock = Unlock(host = host, port = port, user = "root"),
        )
        controller.save()
        return "unlock target set to $host:$port"
    }

    /**
     * Check a disk password on ONE server. Answers with the kind of result and,
     * unless it is OK, the reason, so the caller can word it for its own case.
     */
    suspend fun checkKind(s: Server, pw: String): Pair<Check, String?> {
        // An empty password is refused before any SSH call is made.
        if (pw.isEmpty()) return Check.CANT to "Type the disk encryption password."
        // The script reads the password as one line from stdin.
        if (pw.contains('\n') || pw.contains('\r'))
            return Check.CANT to "The disk encryption password can't have a line break."
        if (!controller.hasSsh(s)) return Check.CANT to
            "This device has no SSH login to ${s.name}, so the password can't be checked."
        // Try root first when the login is not root; without an answer from it,
        // try the server's own login.
        val root = if (s.sshUser == "root") null else s.copy(sshUser = "root")
        // A root result with no marker line, such as a refused root login, falls back to the
        // server's own login. A root result with any marker, even LP-PW-CANT, is kept.
        var r = root?.let { ask(it, pw).takeIf(::answered) }
        if (r == null) r = ask(s, pw)
        // The kind stays CANT unless the script reports OK or BAD.
        var k = Check.CANT
        var why: String? = null
        // The first marker found decides the result, and the timeout is consulted only when no
        // marker arrived. A marker printed before a timeout still counts.
        when {
            "LP-PW-OK" in r.out -> {
                // "LP-PW-OK /dev/sda3" records "/dev/sda3" for this server.
                Regex("LP-PW-OK (\\S+)").find(r.out)?.let { matched[s.id] = it.groupValues[1] }
                k = Check.OK
            }
            "LP-NO-UNLOCKDEV" in r.out ->
                why = "${s.name} didn't say which disk is asked for at boot, so the password can't be checked against the right one."
            "LP-PW-BAD" in r.out -> { k = Check.WRONG; why = "That isn't the password for this disk. Nothing was saved." }
            "LP-PW-CANT" in r.out -> {
                // The script echoes the first line of cryptsetup's error right after LP-PW-CANT,
                // so that line is the reason.
                val said = r.out.lineSequence().dropWhile { "LP-PW-CANT" !in it }.drop(1)
                    .firstOrNull { it.isNotBlank() }.orEmpty()
                // Only ADMIN conditions are named as such.
                val elev = "password is required" in said || "sudo" in said ||
                    "not allowed" in said || "terminal is required" in said
                why = if (elev) "This needs the admin (root) login, which isn't set up here."
                      else "${s.name} couldn't check the password${said.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()}."
            }
            "LP-NO-LUKS" in r.out ->
                why = "${s.name} has no encrypted disk this login can see, so there is nothing to check the password against."
            "LP-NO-CRYPTSETUP" in r.out -> why = "${s.name} can't check a disk password (cryptsetup is missing)."
            r.timedOut -> why = "${s.name} didn't answer in time. Try again."
            // The last NON-BLANK line of the tool's own error: a trailing blank
            // must not blank out the one line that carries the reason.
            else -> {
                val tail = r.err.lineSequence().lastOrNull { it.isNotBlank() }
                why = "${s.name} couldn't check the password${if (tail != null) " ($tail)" else ""}."
            }
        }
        return k to why
    }

    private suspend fun ask(s: Server, pw: String): RunResult {
        val call = SshCall(
            SshTo.OfServer(s), controller.bank.who(s), testCommand(), timeoutMs = 60_000,
        )
        return withContext(controller.p.io) {
            // The password travels as a CharArray to runSecret. The script reads it as one line
            // from stdin.
            controller.ssh.runSecret(call, pw.toCharArray())
        }
    }

    /**
     * These are every marker the script can print. Output with none of them means the script gave
     * no answer.
     */
    private fun answered(r: RunResult): Boolean =
        listOf("LP-PW-OK", "LP-PW-BAD", "LP-PW-CANT", "LP-NO-LUKS", "LP-NO-CRYPTSETUP", "LP-NO-UNLOCKDEV").any { it in r.out }

    /** The message form, for callers that do not handle every case themselves. */
    suspend fun check(s: Server, pw: String): String? {
        val (k, why) = checkKind(s, pw)
        // WRONG already says nothing was saved. CANT gets that sentence appended, and OK answers
        // null.
        return when (k) { Check.OK -> null; Check.WRONG -> why; else -> "$why Nothing was saved." }
    }

    /** Save without the live test. */
    fun saveUnchecked(s: Server, pw: String): String? {
        // The vault is checked before the password, so a missing vault is reported even for an
        // empty entry.
        if (!controller.secretsAvailable) return LibreVaultNeeded.line(controller.secrets.status)
        if (pw.isEmpty()) return "Type the disk encryption password."
        // A failed save answers with the vault status line, and secretsRev is left unchanged.
        if (!controller.secrets.save(SecretKind.DISK_PASSWORD, s.id, pw)) {
            return LibreVaultNeeded.line(controller.secrets.status)
        }
        controller.secretsRev++
        return null
    }

    /**
     * Read the output of the unlock probe and fish out the port the initramfs
     * dropbear listens on. Null when the probe found no dropbear.
     *
     * Only a DROPBEAR_OPTIONS line that is not commented out is honoured; without
     * a usable -p the port is 2222.
     */
    internal fun parseUnlockPort(out: String): Int? {
        if ("LP-DROPBEAR" !in out) return null
        val opts = out.lineSequence()
            .filter { "DROPBEAR_OPTIONS" in it && !it.trimStart().startsWith("#") }
            .joinToString("\n")
        val m = Regex("""DROPBEAR_OPTIONS=.*?(?:^|[\s"'])-p\s+(?:[0-9a-fA-F.:\[\]]*:)?(\d{1,5})""")
            .find(opts)
        // A port that does not parse or lies outside 1..65535 (for example 70000) falls back to
        // 2222 rather than null. Null is kept for "no dropbear found".
        return m?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: 2222
    }

    /**
     * Check the password first; only if it opens this disk is it saved and the
     * unlock mode set (automatic or check), so a wrong password is never stored.
     *
     * Returns null on success, or the reason it was not saved.
     */
    suspend fun checkAndSave(s: Server, pw: String, auto: Boolean): String? {
        if (!controller.secretsAvailable) return LibreVaultNeeded.line(controller.secrets.status)
        // Any message means the password was not saved and the unlock mode is left as it was.
        check(s, pw)?.let { return it }
        if (!controller.secrets.save(SecretKind.DISK_PASSWORD, s.id, pw)) {
            return LibreVaultNeeded.line(controller.secrets.status)
        }
        controller.secretsRev++
        controller.setUnlockMode(s, if (auto) StepMode.AUTO else StepMode.CHECK)
        return null
    }

    /** The toggle in Server → Safety (already saved) — mode only, the password stands. */
    fun setAutomatic(s: Server, on: Boolean) {
        // Changes only the mode. The saved password is not touched.
        controller.setUnlockMode(s, if (on) StepMode.AUTO else StepMode.CHECK)
    }

    /** Records when the operator chose to connect automatically. */
    fun markAuto(s: Server) { autoAt[s.id] = controller.p.now() }

    /**
     * OK: a device opened with the password. WRONG: every device rejected it. CANT: everything
     * else.
     */
    enum class Check { OK, WRONG, CANT }

}
