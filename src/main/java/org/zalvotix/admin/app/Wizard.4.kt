package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.Minisign

class Wizard(internal val c: Controller) {
    private var waitMs: Long = 0L

    private val tabIds = mutableStateListOf<String>()
    internal var rescueAt: SshTo.Address? = null

    private var rescueSupplied: RescueLogin? = null

    class TerminalSessionRef { var session: TerminalSession? = null }

    suspend fun runDriven(
        sv: Server,
        title: String,
        call: SshCall,
        tap: (token: String, ref: TerminalSessionRef) -> Unit,
    ): Int? {
        // Completed with the exit code when the session ends; the caller suspends on it until
        // then.
        val ending = CompletableDeferred<Int>()
        val ref = TerminalSessionRef()
        val tab = TermTab(newId(), sv.id, title)
        val session = c.ssh.openDriven(
            title,
            call,
            { out -> tap(out, ref) },
            { code ->
                tab.disabled = true
                ending.complete(code)
            },
        ) ?: return null
        tab.session = session
        // tabIds records only the tabs this wizard opened.
        c.terminalTabs.add(tab); tabIds.add(tab.id)
        // Set after the tab exists, so the tap can reach the session.
        ref.session = session
        // Let the tap see the session once before any output arrives.
        tap("", ref)
        return ending.await()
    }

    // Uses the password once to append our key to the rescue system's authorized_keys,
    // so every later step can log in with the key alone.
    internal suspend fun putKeyWithPassword(
        sv: Server,
        at: SshTo.Address,
        k: KeyChoice,
        pw: CharArray,
    ): Boolean? {
        val seen = StringBuilder()
        // Each step is joined with &&, so the marker is echoed only if the key line was actually
        // appended.
        val cmd = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "printf '%s\\n' '${k.line}' >> ~/.ssh/authorized_keys && echo LIBREADMIN_KEY_OK"
        var done = false

        val exit = runDriven(
            sv = sv,
            title = "Rescue login",
            call = SshCall(at, SshWho.Password(pw), cmd, enter = true),
            tap = { onData, _ ->
                seen.append(onData)
                if (seen.contains("LIBREADMIN_KEY_OK")) done = true
            },
        )

        // The password is wiped once the session has ended, since the key replaces it from here
        // on.
        pw.fill('\u0000')
        // Null means the session never opened; otherwise the result is whether the marker
        // appeared, not the exit code.
        return exit?.let { done }
    }

    /** The rescue address found by [rescueOn], or the server's own IP on port 22 as root. */
    internal fun rescueAddress(ip: String): SshTo.Address =
        rescueAt ?: SshTo.Address(ip, 22, "root", knownRescue)

    // Switches the server to the host's rescue system and waits until its SSH port answers.
    // Returns the address to reach it, or an error message.
    internal suspend fun rescueOn(sv: Server, ip: String, k: KeyChoice): Pair<SshTo.Address?, String?> {
        val hp = host
        // Drop the old rescue host key before the rescue system comes up with a new one.
        p.local.delete(knownRescue)
        try {
            withContext(p.io) { hp.enableRescue(remoteId!!, k) }
        } catch (e: Exception) {
            return null to (hp.name +
                " would not switch the server to its rescue system" +
                (if (!e.message.isNullOrBlank() && hp.paysOnTheirSite) ": ${e.message}" else "") + ".")
        }

        // The host may give its own address for the rescue login; otherwise use the server's IP.
        rescueSupplied = hp.rescueLogin(remoteId!!)
        val rl = rescueSupplied
        val at = rl
            ?.let { SshTo.Address(it.ip, it.port, it.user, knownRescue) }
            ?: SshTo.Address(ip, 22, "root", knownRescue)

        // The server goes offline while it reboots into rescue.
        c.expectOffline(sv.id)
        val rIp = rl?.ip ?: ip
        val rPort = rl?.port ?: 22
        // On the server's own address, wait for the running system to go down first.
        if (rIp == ip && rPort == 22) waitPort(ip, 22, false, minOf(120000L, waitMs))
        val up = waitPort(rIp, rPort, true)
        if (!up) return null to ("The rescue system did not come up in time. " +
            "Look at the server in the ${hp.name} panel.")
        // Stored only on success; until then rescueAddress and rescueLogin fall back to the
        // server's IP on port 22 as root.
        rescueAt = at
        return at to null
    }

    // Runs one command in the rescue system with the chosen key.
    internal suspend fun rescueShell(ip: String, k: KeyChoice, cmd: String, timeoutMs: Int = 25000): RunResult {
        val (at, who) = rescueLogin(ip, k)
        return withContext(p.io) { rescueShellBody(this@Wizard, at, who, cmd, timeoutMs) }
    }

    // ---- the signed bootstrap script ----

    internal suspend fun fetchScript(): Pair<String?, String?> {
        val pair = try {
            withContext(p.io) { fetchScriptBody(this@Wizard) }
        } catch (_: Exception) {
            return null to "Couldn't download the encryption script from downloads.example."
        }
        val (script, sig) = pair

        return when (val v = Minisign.verify(p.crypto, script.encodeToByteArray(), sig)) {
            is Minisign.Result.Bad -> null to "Not running it: ${v.why}"
            is Minisign.Result.Good -> {
                scriptNote = "Signed by the ZalvoTix release key (${v.keyId})"
                // Lowercase hex of the script's SHA-256.
                scriptSha = p.crypto.sha256(script.encodeToByteArray()).joinToString("") { "%02x".format(it) }
                script to null
            }
        }
    }

    // Ties the wizard to a server that already exists at the host.
    internal fun bind(hostId: String, remote: String, sv: Server) {
        c.installer.provider = hostId
        remoteId = remote
        serverId = sv.id
        serverName = sv.name
        wasBought = true

        loadKeys()
    }

    private fun rescueLogin(ip: String, k: KeyChoice): Pair<SshTo.Address, SshWho> {
        val node = Encrypt.hostnameFor(serverName)
        var keyFile = k.file
        // A key file is written only when the choice has none and per-server keys are on;
        // otherwise the login gets no key file.
        if (keyFile == null) {
            if (p.device.perServerKeys) {
                // Write the public key next to the others so the login can name a key file.
                val aside = "${p.local.home()}/.ssh/libreadmin-$node.pub"
                p.local.writeText(aside, "${k.line} libreadmin\n")
                keyFile = aside
            }
        }

        val at = rescueAt
            ?: SshTo.Address(ip, 22, "root", knownRescue)
        return at to SshWho.Key(k.line, keyFile)
    }
}
