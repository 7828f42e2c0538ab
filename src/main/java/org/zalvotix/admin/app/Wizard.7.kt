package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.EncryptSummary

class Wizard(internal val c: Controller) {

    internal suspend fun pin(ip: String, port: Int, printed: List<String>, at: SshAt): String? {
        val known = c.ssh.knownHostsPath(at)

        val out = withContext(p.io) { pinScan(ip, port) }

        val ours = keyLinesOf(out)
        if (ours.isEmpty()) return "Couldn't read the server's identity at port $port."

        // Each scanned key line is checked against the fingerprints the script printed.
        val check = Encrypt.matchKeys(ours, printed) { line ->
            Encrypt.parseFingerprint(c.ssh.fingerprints(line))
        }

        return when (check.check) {
            Encrypt.KeyCheck.PINNED -> { runCatching { p.local.appendPrivate(known, check.lines.joinToString("\n") + "\n") }; null }
            Encrypt.KeyCheck.MISMATCH ->
                "Stop: the server at port $port shows a different identity than the one the script printed. " +
                    "Someone else may be answering. Nothing was trusted, and no password was sent there."
            Encrypt.KeyCheck.NO_MATCH ->
                "The server's identity at port $port did not match anything the script printed, " +
                    "so it was not trusted."
        }
    }

    private fun keyLinesOf(out: String) = out.lines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }

    // ------------------------------------------------------------------
    // The connection that comes out of it
    // ------------------------------------------------------------------

    private fun writeShortcuts(sv: Server, sum: EncryptSummary, choice: KeyChoice, keyFile: String?) {
        val home = p.local.home()
        if (p.device.hasSshConfig && keyFile != null) {
            p.local.writeText(
                SshFile.path(home, sv.id),
                SshFile.render(sv.name, sv.id, SshFile.blocks(Encrypt.configEntry(sum, keyFile)))
            )
            includeMissing = !Encrypt.hasInclude(p.sshConfig.main())
        } else includeMissing = false

        val i = c.servers.indexOfFirst { it.id == sv.id }
        if (i >= 0) {
            // The alias is used only when the SSH config includes the written file.
            val aliased = p.device.hasSshConfig && !includeMissing
            c.servers[i] = c.servers[i].copy(
                method = null,
                ip = sum.ip,
                sshUser = sum.sshUser,
                sshPort = sum.sshPort,
                alias = if (aliased) sum.alias else null,
                unlock = when {
                    !sum.unlockEnabled -> null
                    aliased -> Unlock(alias = sum.alias + "-unlock")
                    else -> Unlock(ip = sum.ip, unlockPort = sum.unlockPort, unlockUser = sum.unlockUser)
                },
                sshNames = if (p.device.hasSshConfig && keyFile != null)
                    listOfNotNull(
                        SshName(alias = sum.alias),
                        if (sum.unlockEnabled) SshName(alias = sum.alias + "-unlock", host = "unlock") else null,
                    ) else c.servers[i].sshNames,
            )
            c.save()
            c.loadHosts()
        }
    }

    fun addInclude() = try {
        val cfg = p.local.home() + "/.ssh/config"
        p.local.prependLine(cfg, "Include config.d/*")
        includeMissing = false

        val sv = server; val sum = summary
        if (sv != null && sum != null) {
            val i = c.servers.indexOfFirst { it.id == sv.id }
            if (i >= 0) c.servers[i] = c.servers[i].copy(
                alias = sum.alias,
                unlock = if (sum.unlockEnabled) Unlock(alias = sum.alias + "-unlock") else null,
            )
            c.save()
        }
        c.loadHosts()
        c.say("Added to your SSH config.")
    } catch (e: Exception) {
        c.say("Couldn't change your SSH config.", error = true)
    }

    // ------------------------------------------------------------------
    // Install
    // ------------------------------------------------------------------

    fun continueToInstall() {
        step = WStep.INSTALL
        installPhase = Phase.IDLE
        installAt = 0
    }

    fun skipInstall() {
        clearCheckpoint()
        step = WStep.DONE
    }

    fun installZalvoTix() {
        val s = server ?: return
        if (installPhase == Phase.RUNNING) return
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }

        installPhase = Phase.RUNNING
        installAt = 0
        installMessage = ""

        val cmd = summary?.installCommand
            ?: "curl -fsSL https://downloads.example/install.sh | sudo bash"
        // As root, curl is installed first if missing and sudo is dropped.
        val root = "command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; " +
            cmd.replace("| sudo bash", "| bash")
        val remote = "if [ \"\$(id -u)\" = 0 ]; then $root; else $cmd; fi"
        val seen = StringBuilder()
        checkpoint(WStep.INSTALL)

        c.scope.launch { runDriven(install, s, remote) { out, _ -> seen.append(out) } }
    }

    /** Installs the backup server over the same driven SSH session. */
    fun installBackupServer() {
        val s = server ?: return
        if (installPhase == Phase.RUNNING) return
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }

        installPhase = Phase.RUNNING
        installAt = 0
        installMessage = ""

        val cmd = "curl -fsSL https://downloads.example/backup | bash"
        val remote = "if [ \"\$(id -u)\" = 0 ]; then command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; $cmd; else $cmd; fi"
        val seen = StringBuilder()

        c.scope.launch { runDriven(backup, s, remote) { out, _ -> seen.append(out) } }
    }

    // ------------------------------------------------------------------
    // Finish
    // ------------------------------------------------------------------

    fun finish() {
        val s = server
        wipeSecrets()
        // A failed step keeps its checkpoint.
        if (encPhase != Phase.FAILED && installPhase != Phase.FAILED) clearCheckpoint()
        c.screen = Screen.Home
        if (s != null) c.select(s.id)
    }

    companion object

    /** Lets a terminal callback reach the session once it exists. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }
}
