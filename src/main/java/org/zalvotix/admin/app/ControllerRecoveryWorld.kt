/*
 * Carries out a rescue-mode recovery for one server by turning each RecoveryWorld step into calls
 * on the Controller's vault, ssh driver, network probes, hosting-company API and unlock panel.
 * Three fields carry state between steps: `who` is set only by deviceKey, so keyLogin, run and
 * upload fail until it has run, and `at` is set by inRescue, startRescue or rescueUp and is then
 * used by every rescue-side ssh call. `handed` holds the company's rescue login until
 * handedPassword takes it. startRescue and rescueOff mark the server as expected offline, and
 * sshLogin or a failed rescueOff clears that mark. Port waits poll every pollMs for up to waitMs.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.unlock.UnlockPhase

/** The [RecoveryWorld] used by the UI, acting through [c]'s own drivers. */
class ControllerRecoveryWorld(
    private val c: Controller,
    private val s: Server,
    private val waitMs: Long = 720_000,
    private val pollMs: Long = 4_000,
) : RecoveryWorld {

    override val serverName: String get() = s.name

    /**
     * Looked up again on each access; a null host leaves provider null, which makes company fall
     * back to generic wording and viaApi false.
     */
    private val hub get() = c.hostOf(s)
    private val provider get() = hub?.provider
    private val remoteId get() = s.provider.serviceName

    override val company: String
        get() {
            val h = hub
            return h?.let { c.providers.displayName(it.id) } ?: "your hosting company"
        }

    override val knownEncrypted: Boolean get() = s.unlock != null

    override val sshUser: String get() = s.sshUser
    private fun ip(): String = s.host
    /**
     * startRescue and the API path of rescueOff delete this file, so a host key recorded for an
     * earlier system is not kept.
     */
    private val known: String get() = c.p.local.runtimeDir() + "/recover_rescue_known_hosts"

    override fun log(text: String) { c.p.log(text) }

    // `who` is how the rescue system is signed into: this server's own key, or a key the machine offers.
    private var at: SshTo.Address? = null               // where the rescue system is reached
    private var who: SshWho? = null
    private var handed: RescueLogin? = null

    // ---- who we are ----

    override fun deviceKey(): DeviceKey {
        // Per-server keys are used only when the device setting is on and the server has a key
        // fingerprint or a stored key; otherwise the first offered ssh key is used.
        if (c.p.device.perServerKeys &&
            (s.keyFp != null || s.unlockKeyFp != null || c.keys.exists(s))
        ) {
            if (!c.secretsAvailable)
                // The vault has not answered: report it rather than pretend there is no key.
                return DeviceKey.Unreadable(LibreVaultNeeded.line(c.secrets.status))
            val key = c.keys.item(s) ?: return DeviceKey.Unreadable(
                "LibreVault answered, but this server's key could not be read from it.")
            who = SshWho.Pem(key.secret)
            // Only the first line of the trimmed public key is reported, and `who` is set as a
            // side effect.
            return DeviceKey.Ok(key.publicKey.trim().lines().first())
        }
        // Without a per-server key, act with the first key ssh offers.
        val mine = c.ssh.offeredKeys().firstOrNull() ?: return DeviceKey.None
        who = SshWho.Key(mine.line, mine.file)
        return DeviceKey.Ok(mine.line.trim().lines().first())
    }

    override fun diskPassword(): DiskPw {
        // The vault's own status line is shown as it is.
        if (!c.secretsAvailable) return DiskPw.Locked(LibreVaultNeeded.line(c.secrets.status))
        // A failed or null read is split in two: Absent when the vault says nothing is stored,
        // otherwise Locked with the vault's status.
        val pw = runCatching { c.secrets.get(SecretKind.DISK_PASSWORD, s.id) }.getOrNull()
        return if (pw != null) DiskPw.Found(pw)
        else if (c.secrets.isAbsent(SecretKind.DISK_PASSWORD, s.id)) DiskPw.Absent
        else DiskPw.Locked(LibreVaultNeeded.line(c.secrets.status))
    }

    override fun rootPassword(): String? =
        runCatching { c.secrets.get(SecretKind.ROOT_PASSWORD, s.id) }.getOrNull()

    override fun keepRootPassword(pw: String): Boolean {
        // Save, then check it can be read back.
        if (!c.secretsAvailable) return false
        // Returns true only when save succeeds and the read-back matches; secretsRev is bumped
        // only then.
        return runCatching {
            c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, pw) &&
                c.secrets.get(SecretKind.ROOT_PASSWORD, s.id) == pw
        }.getOrDefault(false).also { if (it) c.secretsRev++ }
    }

    override fun restoreRootPassword(old: String?) {
        // Put back the earlier root password, or remove it. Best effort, silent.
        runCatching {
            if (old != null) c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, old)
            else c.secrets.remove(SecretKind.ROOT_PASSWORD, s.id)
        }
        // Bumped even when the save or remove threw, since those failures are swallowed.
        c.secretsRev++
    }

    override fun newPassword(): String = c.keyHealth.newPassword()

    /**
     * With no provider this defaults to true.
     */
    override val emailsPassword: Boolean get() = provider?.emailsRescuePassword ?: true

    override val panelWords: String
        get() = "Start rescue mode for ${s.name} in ${company}'s panel (Rescue or Recovery, then " +
            "restart the server). Choose the option that logs in with a password, then press Continue."

    // ---- the act, through the station ----

    private suspend fun portOpen(host: String, port: Int): Boolean =
        withContext(c.p.io) { c.p.net.tcpOpen(host, port, 2_500) }

    /**
     * Returns true as soon as the port's state equals `open`. Each probe can take up to 2.5 s on
     * top of pollMs. With the defaults, waited runs 0, 4000 … 720000, which is 181 probes, and the
     * wall time is longer. coerceAtLeast(1) keeps the loop finite when pollMs is 0.
     */
    private suspend fun waitPort(host: String, port: Int, open: Boolean, maxMs: Long): Boolean {
        var waited = 0L
        while (waited <= maxMs) {
            if (portOpen(host, port) == open) return true
            delay(pollMs); waited += pollMs.coerceAtLeast(1)
        }
        return false
    }

    override val viaApi: Boolean
        get() {
            val p = provider
            // The API path needs a provider with rescue support that does not encrypt from its
            // helper, a linked remote id and a connected host.
            return p != null && p.hasRescue && !p.encryptsFromHelper && remoteId != null && hub?.connected == true
        }

    override val script: String get() = c.p.local.resource("libreadmin-recover.sh")
    override val rescueProbe: String? get() = provider?.rescueProbe
    override fun rescueProblem(out: String): String? = provider?.rescueProblem(out)

    override suspend fun inRescue(): Boolean {
        // A provider listing that throws counts as not in rescue. If the provider lists the server
        // as in rescue, the address is taken as root on port 22, and a key login must also
        // succeed.
        val rid = remoteId ?: return false
        val p = provider ?: return false
        val listed = try {
            withContext(c.p.io) { p.servers() }.firstOrNull { it.id == rid }?.inRescue == true
        } catch (e: Exception) {
            false
        }
        if (!listed) return false
        at = SshTo.Address(ip(), 22, "root", known)
        return portOpen(ip(), 22) && keyLogin()
    }

    override suspend fun startRescue(): String? {
        val rid = remoteId ?: return "This server is not linked to a hosting company."
        val p = provider ?: return "This server is not linked to a hosting company."
        // The key to authorize is the offered ssh key's public line when `who` is a Key, else the
        // server's stored public line, which may be null.
        val pub = (who as? SshWho.Key)?.pub ?: c.keys.publicLine(s)
        c.p.local.delete(known)
        try {
            // Rescue is armed first, then the restart boots into it.
            withContext(c.p.io) { p.rescue(rid, true, pub); p.restart(rid) }
        } catch (e: Exception) {
            // The provider's own error text is shown only when it is not blank and the provider
            // takes payment on its own site.
            val cause = e.message?.takeIf { it.isNotBlank() && p.paysOnTheirSite }
            // Rescue may already be armed here, so say how to undo it.
            return "${company} would not switch the server to its rescue system" +
                (cause?.let { ": $it" } ?: "") + ". If rescue mode was armed, use Switch rescue mode off."
        }
        // Wipe the previous rescue password before taking the new one.
        handed?.password?.fill(Char(0))
        handed = p.rescueLogin(rid)
        // The company's handed address wins; without one, root on the server's IP and port 22 is
        // used.
        at = handed?.let { SshTo.Address(it.ip, it.port, it.user, known) }
            ?: SshTo.Address(ip(), 22, "root", known)
        // The server goes offline while it reboots into rescue.
        c.expectOffline(s.id)
        return null
    }

    override suspend fun rescueUp(): Boolean {
        val address = at ?: SshTo.Address(ip(), 22, "root", known).also { at = it }
        // When the address is the server's own IP and port 22 is still open, the old system may
        // still be up. The code waits up to 2 minutes, or waitMs if smaller, for the port to
        // close, ignores the result, and then waits for it to reopen.
        if (address.host == ip() && address.port == 22 && portOpen(address.host, address.port))
            waitPort(address.host, address.port, open = false, maxMs = minOf(120_000L, waitMs))
        return waitPort(address.host, address.port, open = true, maxMs = waitMs)
    }

    override suspend fun keyLogin(): Boolean {
        val address = at ?: return false
        val w = who ?: return false
        // Success depends only on the marker appearing in stdout; the exit code is not checked.
        return withContext(c.p.io) { c.ssh.run(SshCall(address, w, "echo LIBREADMIN_OK", timeoutMs = 25_000)) }
            .out.contains("LIBREADMIN_OK")
    }

    /**
     * The array is handed over once and the field cleared, so the caller owns wiping it; a second
     * call returns null.
     */
    override fun handedPassword(): CharArray? = handed?.password?.also { handed = null }

    /**
     * Returns null when there is no address, no public key or no session, and false when the
     * session ended without the marker. pw is zeroed on each return after the address check.
     */
    override suspend fun passwordLogin(pw: CharArray): Boolean? {
        val address = at ?: return null
        val pub = (who as? SshWho.Key)?.pub ?: c.keys.publicLine(s)
        if (pub == null) {
            pw.fill(Char(0)); return null
        }
        // Because of the && chain, the marker is echoed only if creating ~/.ssh, setting mode 700
        // and appending the key all succeeded.
        val install = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "printf '%s\\n' '$pub' >> ~/.ssh/authorized_keys && echo LIBREADMIN_KEY_OK"
        // Signs in with the password on a driven session and installs the key; `seen` collects the output.
        val seen = StringBuilder()
        // Completed by onExit with the exit code. The await below has no timeout of its own, so
        // the return waits for the session to end.
        val done = CompletableDeferred<Int>()
        val session = withContext(c.p.io) {
            c.ssh.openDriven(
                title = "Rescue login",
                call = SshCall(address, SshWho.Password(pw), install, pty = true),
                onOutput = { seen.append(it) },
                onExit = { done.complete(it) },
            )
        }
        if (session == null) {
            pw.fill(Char(0)); return null
        }
        done.await()
        pw.fill(Char(0))
        return seen.contains("LIBREADMIN_KEY_OK")
    }

    override suspend fun run(command: String, stdin: String?, timeoutMs: Int): RunResult {
        // Without an address or a key, exit 255 with a short reason is returned instead of running
        // anything.
        val address = at ?: return RunResult(255, "", "no rescue address")
        // Only the exit code is logged, never the command's output.
        return withContext(c.p.io) {
            val w = who ?: return@withContext RunResult(255, "", "no key")
            c.ssh.run(SshCall(address, w, command, stdin, timeoutMs))
        }.also { c.p.log("recover ${s.name}: ran a rescue command (exit ${it.exit})") }
    }

    override suspend fun upload(text: String): Boolean {
        val address = at ?: return false
        return withContext(c.p.io) {
            // A missing key yields exit 255, so upload reports false.
            val w = who ?: return@withContext RunResult(255, "", "")
            c.ssh.upload(
                SshCall(address, w, command = "", timeoutMs = 60_000),
                listOf(SshUpload("libreadmin-recover.sh", text)),
            )
        }.exit == 0
    }

    override suspend fun rescueOff(): String? {
        val p = provider; val rid = remoteId
        // The server is marked offline before either path. Only a failure clears the mark
        // here; otherwise sshLogin clears it later.
        c.expectOffline(s.id)
        // The API path is taken only when viaApi holds and both the provider and the remote id are
        // present.
        if (viaApi && p != null && rid != null) {
            try {
                withContext(c.p.io) { p.rescue(rid, false); p.restart(rid) }
            } catch (e: Exception) {
                c.forgetExpectedOffline(s.id)
                return "${company} would not switch rescue mode off. Do it in ${company}'s panel, then restart the server."
            }
            // The known-hosts file is deleted only on the API path.
            c.p.local.delete(known)
            return null
        }
        // Without the hosting company's API, reboot from inside the rescue system.
        val r = withContext(c.p.io) { run("nohup sh -c 'sleep 2; reboot' >/dev/null 2>&1 &", null, 20_000) }
        if (r.exit != 0) {
            c.forgetExpectedOffline(s.id)
            return "The server could not be restarted from its rescue system. Switch rescue mode off in ${company}'s panel, then restart the server."
        }
        return null
    }

    // ---- the disk coming back ----

    override suspend fun unlockDisk(pw: String?): UnlockResult {
        // The current entry is read from the server list because `s` may predate later edits.
        var srv = c.servers.firstOrNull { it.id == s.id } ?: return UnlockResult.FAILED
        // A server without unlock settings gets them on its own address.
        if (srv.unlock == null) {
            // Defaults to root on port 2222 at the server's own host. The list entry is replaced
            // and saved so the unlock panel sees it.
            srv = srv.copy(unlock = Unlock(host = srv.host, port = 2222, user = "root"))
            val i = c.servers.indexOfFirst { it.id == srv.id }
            if (i >= 0) { c.servers[i] = srv; c.save() }
        }
        // No resolvable unlock target means FAILED before anything is opened.
        val (host, port) = Commands.unlockTarget(srv, c.hosts) ?: return UnlockResult.FAILED
        // Wait for the unlock port to open before starting.
        if (!waitPort(host, port, open = true, maxMs = waitMs)) return UnlockResult.FAILED
        // The unlock panel does the talking and reports the outcome.
        c.openUnlock(srv)
        // A null password returns FAILED here, after the panel was opened.
        c.submitUnlockChars(srv, (pw ?: return UnlockResult.FAILED).toCharArray())
        var waited = 0L
        while (true) {
            // Polls every 500 ms and gives up after 240 s, about 480 polls.
            if (waited > 240_000) return UnlockResult.FAILED
            // If the panel is gone or shows another server, the outcome is judged by whether reach
            // reports the server ONLINE.
            val panel = c.unlockPanel?.takeIf { it.serverId == s.id }
                ?: return if (c.reach[s.id] == Reach.ONLINE) UnlockResult.OK else UnlockResult.FAILED
            when (panel.phase) {
                UnlockPhase.ONLINE -> return UnlockResult.OK
                UnlockPhase.WRONG -> return UnlockResult.WRONG
                // A changed or new host key counts as failure, like an outright FAILED phase.
                UnlockPhase.FAILED, UnlockPhase.CHANGED_KEY, UnlockPhase.NEW_KEY -> return UnlockResult.FAILED
                else -> { delay(500); waited += 500 }
            }
        }
    }

    override suspend fun sshBack(): Boolean {
        val srv = c.servers.firstOrNull { it.id == s.id } ?: s
        val (host, port) = Commands.sshTarget(srv, c.hosts) ?: return false
        return waitPort(host, port, open = true, maxMs = waitMs)
    }

    override suspend fun sshLogin(): Boolean {
        val cur = c.servers.firstOrNull { it.id == s.id } ?: s
        // Signs in with the server's normal login. The expected-offline mark is cleared whatever
        // the result.
        c.tryAgain(cur)
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(cur), SshWho.Login, "echo LIBREADMIN_OK", null, 25_000))
        }
        c.forgetExpectedOffline(s.id)
        return r.out.contains("LIBREADMIN_OK")
    }

    override suspend fun webAnswers(): Boolean {
        val cur = c.servers.firstOrNull { it.id == s.id } ?: s
        // A server without a web URL never counts as answering.
        val u = cur.webUrl ?: return false
        return withContext(c.p.io) {
            // Any answer from 200 to 499 counts; a 5xx or no answer does not.
            runCatching { c.p.http.get(u, insecure = true, timeoutMs = 8_000).code in 200..499 }
                .getOrDefault(false)
        }
    }

    override suspend fun resetWebui(): String? {
        val cur = c.servers.firstOrNull { it.id == s.id } ?: s
        // Reset the sign-in, then read its outcome rather than trusting that it landed.
        c.tools.resetLogin(cur)
        // The outcome is read back from the tools' login map. MADE means success (null); otherwise
        // its message, or a default hint when that is blank or missing.
        val v = c.tools.logins[cur.id]
        if (v?.phase == LoginPhase.MADE) return null
        return v?.message?.takeIf { it.isNotBlank() }
            ?: "The WebUI sign-in could not be made. Try Reset from the server's Control panel page."
    }
}
