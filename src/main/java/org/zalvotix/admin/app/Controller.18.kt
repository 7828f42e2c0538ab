/*
 * Keeps the server list and open terminal tabs as Compose state lists and drives SSH work on each
 * server through SshAccess. Installing or removing the read-only key sends a shell script through
 * runOverLogin, which tries the root target first, then the everyday login, and counts the
 * LIBREADMIN_OK marker as success. Opening a terminal calls keys.item and waits for vault approval
 * before building the agent environment, and falls back from an in-app tab to an external
 * terminal. Server edits replace the list entry with a copy and then call save.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser

class Controller(
    private val platform: Platform,
    private val ssh: SshAccess,
    private val keys: ManagedKeys,
) {
    /**
     * Entries are replaced by index with copies rather than changed in place, so the state list
     * sees each change.
     */
    private val servers = mutableStateListOf<Server>()
    private val terminalTabs = mutableStateListOf<TermTab>()

    /** Runs the script through the root target first and falls back to the everyday login. */
    private fun runOverLogin(s: Server, script: String): String? {
        signInProblem(s)?.let { return it }
        val rootSsh = caps.rootTarget(s)
        val login = bank.who(rootSsh)
        var out = ssh.run(SshCall(SshTo.OfServer(rootSsh), login, "sh -s", script, 40_000))
        // The retry runs only when the first attempt used a different target or a non-Login
        // identity and printed no marker. If the root target is s itself with Login, the retry
        // would repeat the same call, so it is skipped.
        if ((rootSsh !== s || login !is SshWho.Login) && "LIBREADMIN_OK" !in out.out) {
            out = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", script, 40_000))
        }
        if ("LIBREADMIN_OK" in out.out) return null
        // Only the last attempt's outcome is classified, so an auth failure on the fallback login
        // gives the SSH login message.
        if (Ssh.classify(out.exit, out.err, out.timedOut) == SshOutcome.AUTH)
            return "The server didn't accept your SSH login."
        return "That didn't work: neither this device's root login nor the everyday login could set it up on ${s.name}."
    }

    internal fun installReadOnly(s: Server): String? {
        val pub = ssh.readOnlyKey(create = true) ?: return "Couldn't make the read-only key."
        // An IllegalArgumentException from building the script gets the same message as a key that
        // couldn't be made.
        val script = try { ReadOnlyKey.installScript(pub, platform.local.statusScript(), s.sshUser) }
        catch (e: IllegalArgumentException) { return "Couldn't make the read-only key." }
        runOverLogin(s, script)?.let { return it }
        // Checks the install by running libreadmin-status as the read-only identity. It counts as
        // working only if the outcome is OK and the output parses.
        val t = ssh.run(SshCall(SshTo.OfServer(s), SshWho.ReadOnly, "libreadmin-status", null, 25_000))
        val worked = Ssh.classify(t.exit, t.err, t.timedOut) == SshOutcome.OK &&
            StatusParser.parse(t.out) != null
        if (!worked) {
            // Any failure of this rollback is ignored, and the caller gets the rejection message.
            runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))
            return "The server didn't accept the read-only key, so nothing was changed."
        }
        return null
    }

    suspend fun addDeviceKeyWithPassword(
        s: Server, password: CharArray
    ): String? {
        try {
            val key = withContext(platform.io) { ssh.publicKeyLine() }?.trim()
                ?: return "This device has no key of its own."
            // The key is placed inside single quotes in the shell command, so a quote or newline
            // would end the quoting; such keys are refused.
            if (key.contains('\'') || key.contains('\n')) return "This device's key could not be used."
            // umask 077 keeps a new .ssh and authorized_keys private. grep -qxF matches the whole
            // line literally, so calling this again adds no duplicate. LP_KEY_OK is printed only
            // if every step succeeds.
            val cmd = "umask 077; mkdir -p ~/.ssh && touch ~/.ssh/authorized_keys && " +
                "(grep -qxF '$key' ~/.ssh/authorized_keys || printf '%s\\n' '$key' >> ~/.ssh/authorized_keys) && " +
                "echo LP_KEY_OK"
            val r = withContext(platform.io) {
                ssh.runWithPassword(SshCall(SshTo.OfServer(s), SshWho.Login, command = cmd), password)
            }
            if ("LP_KEY_OK" in r.out) {
                password.fill('\u0000')
                tryAgain(s)
                return null
            }
            val out = Ssh.classify(r.exit, r.err, r.timedOut)
            val say = when (out) {
                SshOutcome.AUTH -> "The password was not accepted."
                SshOutcome.HOSTKEY -> "Confirm the server's identity first."
                else -> "Couldn't log in with the password. Check that the server allows password logins."
            }
            password.fill('\u0000')
            return say
        } finally {
            // The finally block clears the password even when the coroutine is cancelled or a call
            // throws.
            password.fill('\u0000')
        }
    }

    internal fun removeReadOnly(s: Server): String? {
        val fail = runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))
        if (fail != null) return "$fail Remove the line ending in libreadmin-status from ~/.ssh/authorized_keys on ${s.name} by hand."
        return null
    }

    internal suspend fun detectZalvoTix(s: Server) {
        if (s.paired != null) return
        // Takes webUrl plus link URLs, keeps those starting with "http" (which also covers https)
        // and drops duplicates.
        val urls = (listOfNotNull(s.webUrl) + s.links.map { it.url })
            .filter { it.startsWith("http") }.distinct()
        if (urls.isEmpty()) return
        val found = withContext(platform.io) { ZalvoTixDetector.guess(platform.web, urls).first }
        // The index is looked up after the suspending call because the list may have changed
        // meanwhile; -1 means the server is gone.
        val i = servers.indexOfFirst { it.id == s.id }
        // A backup server without the panel is left as it is.
        if (found && caps.of(s)?.let { it.backupServer && !it.lp } != true && i >= 0 && servers[i].runsZalvoTix != true) {
            servers[i] = servers[i].copy(runsZalvoTix = true); save()
        } else if (!found && i >= 0 && servers[i].runsZalvoTix == null) {
            servers[i] = servers[i].copy(runsZalvoTix = false); save()
        }
    }

    private fun agentEnv(): Map<String, String>? {
        // Any other agent setting needs no extra environment. Null tells callers to stop after the
        // message.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val sock = platform.launcher.bitwardenSocket()
        if (sock == null) { say("Open Bitwarden and turn on its SSH agent.", true); return null }
        return mapOf("SSH_AUTH_SOCK" to sock)
    }

    private fun report(r: LaunchResult) { if (!r.ok) say(r.message, true) }

    fun setLogin(s: Server, user: String) {
        val i = servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        servers[i] = servers[i].copy(sshUser = user)
        save()
    }

    fun ssh(s: Server) {
        // The in-app terminal is used only on a wide layout, with terminals available and
        // terminalIn not "window".
        if (wide && platform.terminals.available && settings.terminalIn != "window") openTerminal(s)
        else sshExternal(s)
    }

    fun sshExternal(s: Server) {
        keys.item(s)
        // While approval is pending, the lambda reruns this method later, so this call stops here.
        if (waitForVaultApproval { sshExternal(s) }) return
        val env = agentEnv() ?: return
        report(platform.launcher.terminal(s.name, keys.inject(s, Commands.ssh(sshReady(s))), settings.terminal, env))
    }

    internal fun rememberLoginKey(id: String, path: String?) {
        val i = servers.indexOfFirst { it.id == id }
        // Saves only when the stored path actually changes.
        if (i >= 0 && servers[i].foundKey != path) { servers[i] = servers[i].copy(foundKey = path); save() }
    }

    /**
     * Opens an in-app terminal for the server. Each call adds another tab, so
     * you can keep several servers open side by side. Falls back to the
     * external terminal when no session could be opened.
     */
    fun openTerminal(s: Server) {
        keys.item(s)
        if (waitForVaultApproval { openTerminal(s) }) return
        val env = agentEnv() ?: return
        // Numbers tabs per server: with two tabs already open for "web", the new one is titled
        // "web 3".
        val n = terminalTabs.count { it.serverId == s.id }
        val tab = TermTab(newId(), s.id, if (n == 0) s.name else "${s.name} ${n + 1}")
        val session = platform.terminals.open(tab.title, terminalSsh(s), env) { code -> tab.exitCode = code }
        // If no session opens, no tab is added and the external terminal is used instead.
        if (session == null) { sshExternal(s); return }
        tab.session = session
        terminalTabs.add(tab)
        setScreen(Screen.Home)
        select(s.id)
        setActiveTab(tab.id)
    }
}
