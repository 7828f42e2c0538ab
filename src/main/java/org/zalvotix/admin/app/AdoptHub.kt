package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.Inventory
import org.zalvotix.admin.server.KeyEntry
import org.zalvotix.admin.server.Minisign
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Bringing a server under management: giving it its own login key, removing
 * old keys, and reading facts about the server. It reaches the rest of the
 * app through `c`.
 */
class AdoptHub(internal val c: Controller) {

    /** A change waiting for the operator's confirmation. */
    var change: PendingChange? by mutableStateOf(null)
    /** The summary of an automatic setup, if one is shown. */
    var auto: AutoSummary? by mutableStateOf(null)

    /** The last reading of each server's facts, by server id. */
    val inventory = mutableStateMapOf<String, Inventory>()
    /** How each server's fact check went, by server id. */
    val scan = mutableStateMapOf<String, ScanState>()
    /** A server's other SSH keys as last read; shown by fingerprint and comment only. */
    val otherKeys = mutableStateMapOf<String, List<KeyEntry>>()
    /** Test hook: substitutes the script instead of fetching it (its signature is then not checked). */
    var scriptOverride: String? = null
    var keyOnlyUndoSec = 300
    /** The verified script, once downloaded. */
    private var scriptCache: String? = null

    /** Characters a script argument may contain. */
    private val ARG = Regex("[A-Za-z0-9:+/=_.,-]+")

    /** Reads password-login status, the SSH port and the host key fingerprints with the everyday login. */
    private val SCOPED_READ = "\nP=/usr/local/lib/zalvotix/zalvotix-ssh-access\necho \"pw=\$(sudo -n \"\$P\" pw-status 2>/dev/null | head -1)\"\nport=\$(grep -hiE '^[[:space:]]*Port[[:space:]]+[0-9]+' /etc/ssh/sshd_config.d/*.conf /etc/ssh/sshd_config 2>/dev/null | awk 'NR==1{print \$2}'); echo \"port=\${port:-22}\"\nfor t in ed25519 rsa ecdsa; do f=/etc/ssh/ssh_host_\${t}_key.pub; [ -r \"\$f\" ] && echo \"hk=\$t \$(ssh-keygen -lf \"\$f\" 2>/dev/null | awk '{print \$2}')\"; done\necho scoped-end\n"

    /** True while the SSH agent isn't ready. */
    private fun agentOff() = c.ssh.ready() != SignIn.OK

    /** The server script, downloaded with its signature and checked with Minisign. */
    fun script(): Pair<String?, String?> {
        // The override is returned unverified. The cache only ever holds a body whose signature
        // verified, so later calls skip both the download and the check.
        scriptOverride?.let { return it to null }
        scriptCache?.let { return it to null }
        val body: String
        val sig: String
        try {
            val s = c.p.http.getLarge("https://downloads.example/server/encrypt_server.sh")
            val g = c.p.http.getLarge("https://downloads.example/server/encrypt_server.sh.minisig")
            // Both files must come back with 200. A failure of either gives the same message.
            if (s.code != 200 || g.code != 200)
                return null to "Couldn't download ZalvoTix's server script from downloads.example."
            body = s.body; sig = g.body
        } catch (_: Exception) {
            return null to "Couldn't download ZalvoTix's server script from downloads.example."
        }
        // A script whose signature doesn't verify is never run.
        return when (val v = Minisign.verify(c.p.crypto, body.encodeToByteArray(), sig)) {
            is Minisign.Result.Bad -> null to "Not running it: ${v.why}"
            is Minisign.Result.Good -> { scriptCache = body; body to null }
        }
    }

    /** Runs the verified script on the server over SSH, as an administrator. */
    fun runScript(
        s: Server,
        args: List<String>,
        pubKey: String? = null,
        timeoutMs: Int = 180_000,
        /** Try the root login first, the everyday login as the fallback. */
        rootFirst: Boolean = false,
    ): Pair<RunResult?, String?> {
        // Arguments are spliced into the shell line unquoted, so each one must be a single word
        // with no spaces, quotes, $ or ;. An empty argument also fails this check. A failure
        // throws IllegalArgumentException.
        require(args.all { it.matches(ARG) }) { "bad argument" }
        val (body, err) = script()
        if (body == null) return null to err
        // The body sits inside a heredoc that ends at LIBREADMIN_EOF. If that word appeared as a
        // line in the script, the heredoc would end early and the rest would run as plain shell.
        // Any occurrence is refused, not just a whole line.
        if ("LIBREADMIN_EOF" in body)
            return null to "The script has an unexpected line in it."
        if (agentOff()) return null to "Open Bitwarden and turn on its SSH agent."

        // The public key goes to a temporary file on the server and reaches
        // the script as the quoted "$k".
        val pub = if (pubKey != null) Encrypt.keyLine(pubKey)
            ?: return null to "That is not a public key." else null
        // For example, ["--remove-key", "AAAA", "--json"] with a key gives: --remove-key AAAA
        // --json --pubkey "$k".
        val line = args.joinToString(" ") + (if (pub != null) " --pubkey \"\$k\"" else "")
        val wrapper = buildString {
            // k starts empty so that the final rm -f is harmless when no key file was made. A
            // failed mktemp exits 97 before anything runs.
            append("t=\$(mktemp) || exit 97\nk=\n")
            // The quoted delimiter stops the shell from expanding anything in the body. trimEnd
            // keeps the terminator on its own line.
            append("cat > \"\$t\" <<'LIBREADMIN_EOF'\n").append(body.trimEnd()).append("\nLIBREADMIN_EOF\n")
            if (pub != null) append("k=\$(mktemp) && printf '%s\\n' '$pub' > \"\$k\"\n")
            // The script gets /dev/null as its input because the wrapper itself is fed to "sh -s"
            // on standard input. A script that read standard input would otherwise swallow the
            // rest of the wrapper. Without root, sudo -n fails at once instead of waiting at a
            // password prompt.
            append("if [ \"\$(id -u)\" = 0 ]; then bash \"\$t\" $line </dev/null; else sudo -n bash \"\$t\" $line </dev/null; fi\n")
            // rc is read before rm, so the exit code is the script's and not rm's.
            append("rc=\$?\nrm -f \"\$t\" \"\$k\"\nexit \$rc\n")
        }
        // With rootFirst, the root login is tried first; when it doesn't connect
        // or the script exits with 3, the everyday login runs it instead.
        val rootTo = if (rootFirst) c.caps.rootTarget(s) else s
        val root = if (rootFirst) c.bank.who(rootTo) else SshWho.Login
        var r = c.ssh.run(SshCall(SshTo.OfServer(rootTo), root, "sh -s", wrapper, timeoutMs))
        // The second try happens only when the first used a different target or a non-everyday
        // login. Otherwise it would repeat the same call. Exit 255 means ssh itself failed, and
        // exit 3 is the script asking for a login it didn't get.
        if (rootFirst && (rootTo !== s || root !is SshWho.Login) &&
            (r.exit == 255 || r.timedOut || r.exit == 3)) {
            r = c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", wrapper, timeoutMs))
        }
        // Only a failed connection is read as an SSH problem.
        val outcome = Ssh.classify(r.exit, r.err, r.timedOut).takeIf { r.exit == 255 || r.timedOut }
        return when (outcome) {
            SshOutcome.AUTH -> null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed."
            SshOutcome.TRANSIENT -> null to "No answer over SSH."
            else -> r to null
        }
    }

    fun autoSetup(s: Server) {
        setItUp(s)
    }

    fun proposeKeyForShot(s: Server) {
        proposeKey(s)
    }

    /**
     * Puts this device's own key for the server on it, checks that it gets in
     * alone, and takes it off again if it doesn't. Returns an error text, or null.
     */
    suspend fun adoptKey(s0: Server): String? {
        // The stored copy is used because the caller's copy may be stale, for example an older
        // keyFp.
        val s = fresh(s0)

        if (!c.keys.exists(s)) {
            c.keys.generate(s)?.let { return it }
        }
        if (!c.keys.load(s))
            return "Couldn't put the key into ${Brand.name}'s key holder (ssh-agent)."
        val pub = c.keys.publicLine(s) ?: return "The key could not be read from LibreVault."
        val install = c.keys.addScript(pub) ?: return "The key looks wrong, so it was not sent anywhere."

        val (r, err) = withContext(c.p.io) { login(s, install) }
        if (r == null) return err
        // Success is judged by the marker in the output, not by the exit code.
        if ("LIBREADMIN_OK" !in r.out)
            return "That didn't work. It needs a login that can write ~/.ssh/authorized_keys."

        // keyFp is stored only after the new key has logged in alone, so it never names an
        // unproven key.
        if (withContext(c.p.io) { c.keys.worksAlone(s) }) {
            val fp = c.keys.fingerprint(s)
            setServer(s.id) { it.copy(keyFp = fp) }
            c.say("${s.name} now has its own key, kept in LibreVault. " +
                "Your old keys are still there until you choose to remove them.")
            return null
        }

        // The new key didn't get in: take its line off the server again.
        val b64 = Encrypt.keyLine(pub)!!.substringAfter(' ')
        // The removal's result is ignored; the same error is returned either way.
        withContext(c.p.io) { login(s, removeLines(listOf(b64))) }
        // A blank reason adds nothing, rather than empty parentheses.
        val why = c.keys.lastWhy.ifBlank { null }
        return "The server didn't accept the new key, so it was taken off again. " +
            "Your own login is untouched and still the one in use." +
            (why?.let { " (ssh said: $it)" } ?: "")
    }

    /**
     * A shell script that removes the lines holding these key bodies from
     * ~/.ssh/authorized_keys, keeping a dated copy of the file first.
     */
    fun removeLines(bodies: List<String>): String {
        // Only base64 characters are allowed, so each body can sit inside single quotes and, with
        // -F, matches as a literal string.
        require(bodies.all { it.matches(Regex("[A-Za-z0-9+/=]+")) }) { "not a key body" }
        val pats = bodies.joinToString(" ") { "-e '$it'" }
        // grep -v exits 1 when it keeps no lines, which happens when every line was removed, so
        // "|| true" stops set -e from aborting there. The file is overwritten with cat rather than
        // moved, so it keeps its own owner and mode. Without authorized_keys the script exits 1
        // before copying anything.
        return "set -e; ak=\"\$HOME/.ssh/authorized_keys\"; [ -f \"\$ak\" ] || exit 1; cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; grep -vF " +
            pats +
            " \"\$ak\" > \"\$ak.libreadmin\" || true; cat \"\$ak.libreadmin\" > \"\$ak\"; rm -f \"\$ak.libreadmin\"; echo LIBREADMIN_OK"
    }

    /** The fingerprint of one authorized_keys line, or null if it can't be read. */
    private suspend fun fingerprintOfLine(line: String): String? = withContext(c.p.io) {
        Encrypt.parseFingerprint(c.ssh.fingerprints(line))?.second
    }

    // --- Old keys -------------------------------------------------------------

    /**
     * Reads the server's other login keys into [otherKeys], leaving out the
     * status keys and this app's own key. Returns an error text, or null.
     */
    suspend fun loadOtherKeys(s0: Server): String? {
        val s = fresh(s0)
        val (r, err) = withContext(c.p.io) {
            // "; true" gives a missing file an empty listing instead of a failing exit.
            login(s, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true")
        }
        if (r == null) return err
        val out = ArrayList<KeyEntry>()
        for (line in AuthorizedKeys.lines(r.out)) {
            if (AuthorizedKeys.isStatusKey(line) || ReadOnlyKey.isOurs(line)) continue
            val fp = fingerprintOfLine(line) ?: continue
            if (fp == s.keyFp) continue
            out.add(KeyEntry(fp, AuthorizedKeys.type(line) ?: "", AuthorizedKeys.comment(line),
                AuthorizedKeys.options(line)))
        }
        otherKeys[s.id] = out
        return null
    }

    /**
     * Removes the keys with the ticked fingerprints from the server. This
     * app's own key must get in alone before anything goes, and is checked
     * again afterwards. Returns an error text, or null.
     */
    suspend fun removeOldKeys(s0: Server, fps: List<String>): String? {
        val s = fresh(s0)
        // Every check here comes before any login, so a refusal leaves the server untouched.
        if (fps.isEmpty()) return "No key was ticked, so nothing was removed."
        if (s.keyFp == null) return "${Brand.name}'s own key must be working before an old one can go."
        if (!withContext(c.p.io) { c.keys.worksAlone(s) })
            return "${Brand.name}'s key doesn't get in right now, so nothing was removed."

        val (r, err) = withContext(c.p.io) {
            login(s, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true")
        }
        if (r == null) return err

        val bodies = ArrayList<String>()
        for (line in AuthorizedKeys.lines(r.out)) {
            if (AuthorizedKeys.isStatusKey(line)) continue
            val fp = fingerprintOfLine(line) ?: continue
            if (fp !in fps) continue
            // The app's own key is never removed, even if its fingerprint was ticked. The same
            // holds for status keys, skipped above.
            if (fp == s.keyFp) continue
            AuthorizedKeys.body(line)?.let { bodies.add(it) }
        }
        if (bodies.isEmpty()) return "Those keys were not found in the file any more. Nothing was removed."

        val removed = ArrayList<String>()
        var done = 0
        // Each key is removed with its own script run, root login first. The loop stops at the
        // first failure.
        for (b in bodies) {
            val (res, e) = withContext(c.p.io) {
                runScript(s, listOf("--remove-key", b, "--json"), rootFirst = true)
            }
            if (res == null) return e
            if ("LIBREADMIN_OK" !in res.out)
                return "The server refused the change. " +
                    (if (done == 0) "Nothing was removed."
                    else "Some keys were already removed; look at the list again.")
            // "lp-left <name>" names a file the key is still in.
            removed += res.out.lines().filter { it.startsWith("lp-left ") }.map { it.removePrefix("lp-left ") }
            done++
        }

        // A lost login is reported before the leftover files, since it matters more.
        if (!withContext(c.p.io) { c.keys.worksAlone(s) })
            return "Removed, but ${Brand.name}'s key could not get in afterwards. Use Get me back in."

        if (removed.isNotEmpty())
            // For example, "lp-left root" printed twice gives "root's file".
            return "The key could not be removed from ${removed.distinct().joinToString(", ")}'s file. It is still there."

        // A fresh reading of the file shows whether the keys are really gone.
        return loadOtherKeys(s)?.let {
            "The keys were asked to go, but the server could not be read again to check: $it"
        } ?: run {
            val still = otherKeys[s.id].orEmpty().filter { it.fp in fps }
            if (still.isNotEmpty())
                "${still.size} of the ticked ${if (still.size == 1) "key is" else "keys are"} still on the server after a fresh look."
            else {
                otherKeys[s.id] = otherKeys[s.id].orEmpty().filterNot { it.fp in fps }
                null
            }
        }
    }

    /** Proposes removing the server's old keys, as last read; the first one starts unticked. */
    fun oldKeysForShot(s: Server) {
        val old = otherKeys[s.id].orEmpty()
        propose(PendingChange(s.id, "ssh-old-keys",
            "Old keys that can log in to ${s.name}",
            listOf("Tick the keys you no longer use. Each is shown by its fingerprint and its comment, " +
                "never its body.",
                "A copy of the key file is kept next to it before anything is removed."),
            "${Brand.name}'s own key and its read-only status key are not in this list and are never touched. " +
                "After the removal ${Brand.name} logs in with its key alone to prove it still gets in.",
            "Remove the ticked keys",
            old.map { Choice(it.fp, it.comment, it.fp) }) { chosen ->
                removeOldKeys(s, chosen)
            }.also {
                it.choices.firstOrNull()?.on = false })
    }

    fun proposeHostnameForShot(s: Server) {
        proposeHostname(s, "oldhost", "homebox")
    }

    /** Reads the server's facts in the background, unless a reading is already running. */
    fun scan(s: Server) {
        val cur = scan[s.id]
        // RUNNING is set before the launch, so a second call made straight away returns here.
        if (cur?.phase == ScanPhase.RUNNING) return
        scan[s.id] = ScanState(ScanPhase.RUNNING, "Looking at ${s.name}")
        c.scope.launch { scanNow(s) }
    }

    suspend fun scanNow(s: Server) {
        val (r, err) = withContext(c.p.io) { runScript(s, listOf("--check", "--json"), rootFirst = true) }
        if (r == null) { scan[s.id] = ScanState(ScanPhase.FAILED, err ?: "No answer."); return }
        val inv = Inventory.parse(r.out)
        if (inv != null) {
            inventory[s.id] = inv
            scan[s.id] = ScanState(ScanPhase.OK)
            return
        }
        // A script that doesn't know --check yet says so with exit 2 or an
        // "unknown option" message.
        if (r.exit == 2 || "unknown option" in (r.out + r.err).lowercase() ||
            "unrecognized" in (r.out + r.err).lowercase())
            scan[s.id] = ScanState(ScanPhase.UNSUPPORTED,
                "ZalvoTix's published server script doesn't have the check yet. " +
                    "It arrives with the next release; nothing is wrong with this server.")
        else if (r.exit == 3)
            scan[s.id] = ScanState(ScanPhase.FAILED,
                "It needs the server's root login. Make it from the server's Safety check, then open this page again.")
        else if (Inventory.sudoRefused(r.out + "\n" + r.err))
            // sudo was refused: read what the everyday login may see instead.
            scan[s.id] = scopedScan(s)
        else
            scan[s.id] = ScanState(ScanPhase.FAILED, "The server's answer wasn't understood.")
    }

    /** Reads the facts the everyday login may see without the script. */
    private suspend fun scopedScan(s: Server): ScanState {
        val (r, err) = withContext(c.p.io) { login(s, SCOPED_READ, 40_000) }
        if (r == null) return ScanState(ScanPhase.FAILED, err ?: "No answer.")
        val inv = Inventory.parseScoped(r.out)
        if (inv != null) { inventory[s.id] = inv; return ScanState(ScanPhase.OK) }
        return ScanState(ScanPhase.FAILED,
            "The check needs the server's root login, and this device hasn't saved it. " +
                "${s.name} only lets the everyday login run a short list of ZalvoTix's own commands " +
                "as an administrator, and the check isn't one of them. " +
                "Save the root login in your vault (Setup, Root key), then check again.")
    }

    /** Shows a change for the operator to confirm. */
    fun propose(change: PendingChange) { this.change = change }

    fun cancel() { change = null }

    /** Carries out the shown change with the ticked choices. */
    fun confirm() {
        val ch = this.change ?: return
        if (!ch.canConfirm) return
        val s = c.servers.firstOrNull { it.id == ch.serverId } ?: return
        // If the server has gone from the list, the change stays as it was.
        ch.phase = ChangePhase.RUNNING
        // The ticks are captured now, so changes made while it runs have no effect.
        val chosen = ch.choices.filter { it.on }.map { it.id }
        c.scope.launch {
            confirmChange(ch, chosen, s)
        }
    }

    internal fun setServer(id: String, f: (Server) -> Server) {
        val i = c.servers.indexOfFirst { it.id == id }
        // An unknown id changes nothing and saves nothing.
        if (i >= 0) { c.servers[i] = f(c.servers[i]); c.save() }
    }

    internal fun fresh(s: Server) = c.servers.firstOrNull { it.id == s.id } ?: s

    internal fun login(s: Server, script: String, timeoutMs: Int = 40_000): Pair<RunResult?, String?> {
        if (agentOff()) return null to "Open Bitwarden and turn on its SSH agent."
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", script, timeoutMs))
        // Unlike runScript, this classifies every result. A transient outcome still returns r.
        when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> return null to "The server didn't accept the login."
            SshOutcome.HOSTKEY -> return null to "The server's identity isn't known or has changed."
            else -> {}
        }
        return r to null
    }
}
