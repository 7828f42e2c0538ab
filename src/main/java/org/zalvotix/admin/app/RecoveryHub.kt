/*
 * Decides whether a server needs recovery help, probes it in the background, and turns the stored
 * result into an ordered list of steps the screen can offer. diagnose writes one Diagnosis per
 * server id into diag. steps reads that entry together with the controller's reach, key, provider
 * and device state. Both diag and working are Compose state, so the screen redraws when a probe
 * starts, finishes or stores a result. steps returns nothing for a server until diagnose has
 * completed for it at least once.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/**
 * Looks at a server that could not be reached the usual way and builds the list
 * of recovery steps that are actually available for it.
 */
class RecoveryHub(private val c: Controller) {
    /** The last look at a server that could not be reached. */
    val diag = mutableStateMapOf<String, Diagnosis>()
    /**
     * Holds the id of the server being probed, or null. It holds a single id, and diagnose
     * compares against it to refuse a second probe of the same server while one is running.
     */
    var working by mutableStateOf<String?>(null)

    /** Whether the recovery steps should be offered for this server. */
    fun needed(s: Server): Boolean =
        if ((c.reach[s.id] ?: Reach.UNKNOWN) == Reach.UNREACHABLE) true
        // Still waiting for its first key: not a recovery case.
        else if (c.backIn.awaitingFirstKey(s)) false
        else (c.reach[s.id] ?: Reach.UNKNOWN) == Reach.ONLINE
            && c.sshMode[s.id].let { it == SshMode.AUTH_FAILED || it == SshMode.HOSTKEY || it == SshMode.KEY_LOCKED }

    /**
     * Runs the probe on c.p.io: it checks the SSH and unlock ports, tries a login only when that
     * is worthwhile, and stores a timestamped Diagnosis.
     */
    fun diagnose(s: Server) {
        // Repeated taps on the same server while its probe runs are ignored here.
        if (working == s.id) return
        working = s.id
        c.scope.launch {
            try {
                // diag is written only when the whole block returns. If anything throws, the
                // previous diagnosis stays, and the finally below still clears working.
                diag[s.id] = withContext(c.p.io) {
                    val t = Commands.sshTarget(s, c.hosts)
                    val u = Commands.unlockTarget(s, c.hosts)
                    // A null here means there was no SSH target to try, which is kept apart from
                    // false, meaning the port did not open. steps relies on that difference
                    // through its "!= true" tests.
                    val sshOpen = t?.let { c.p.net.tcpOpen(it.first, it.second, 3_000) }
                    // The unlock port is checked with tcpOpenDirect rather than tcpOpen, under the
                    // same third argument of 3_000.
                    val unlockOpen = u?.let { c.p.net.tcpOpenDirect(it.first, it.second, 3_000) }
                    // Only try a login when the port is open and sign-in is ready.
                    val outcome = if (sshOpen == true && c.ssh.ready() == SignIn.OK) {
                        // The remote command is "true", so a clean exit shows only that the login
                        // itself succeeded.
                        val r = c.ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "true", null, 20_000))
                        // The exit code, stderr and timeout flag are reduced to one SshOutcome. A
                        // null outcome means no login was attempted.
                        Ssh.classify(r.exit, r.err, r.timedOut)
                    } else null
                    Diagnosis(sshOpen, unlockOpen, outcome, c.p.now())
                }
            } finally {
                working = null
            }
        }
    }

    /**
     * Used by the "Check again" style actions: the controller retries first, then a fresh probe
     * replaces the stored diagnosis.
     */
    private fun again(s: Server) { c.tryAgain(s); diagnose(s) }

    /**
     * Steps are added in a fixed order: the unlock port, then the SSH failure, then the provider's
     * options, then a fallback. The screen shows them in that order.
     */
    fun steps(s: Server): List<RecoverStep> {
        val d = diag[s.id] ?: return emptyList()
        val out = mutableListOf<RecoverStep>()

        // When a login worked, only the success step is returned and no provider options are
        // listed.
        if (d.sshOpen == true && d.ssh == SshOutcome.OK) {
            out += RecoverStep("ok", "SSH works again", "${Brand.name} can log in. Nothing more to do.", RState.INFO,
                CheckAction("Check again") { again(s) })
            return out
        }

        // The unlock port answers while SSH does not: the fingerprint of an
        // encrypted server waiting for its disk password.
        if (s.unlock != null) {
            // For example, unlockOpen true and sshOpen false or null gives the AVAILABLE unlock
            // step. If unlockOpen is true but SSH also answers, the step is only informational.
            out += if (d.unlockOpen == true && d.sshOpen != true)
                RecoverStep("unlock", "It is waiting for its disk password", "The unlock port answers while SSH doesn't. That is what a restarted, encrypted server looks like.",
                    RState.AVAILABLE, CheckAction("Unlock it") { c.unlockNow(s) })
            else RecoverStep("unlock", "The unlock port",
                if (d.unlockOpen == true) "The unlock port answers too." else "The unlock port doesn't answer either, so the server is probably not at the disk-password stage.",
                RState.UNAVAILABLE)
        }

        when (d.ssh) {
            // A null outcome with the SSH port open means sign-in was not ready. That case adds no
            // SSH step here.
            null, SshOutcome.TRANSIENT ->
                if (d.sshOpen != true) out += RecoverStep("ssh-port", "SSH isn't answering",
                    "The SSH port doesn't open from this computer. The server may be off, restarting, behind a different network (is the VPN on?), or its address changed.",
                    RState.INFO, CheckAction("Check again") { again(s) })
            SshOutcome.AUTH -> {
                // The spare key, offered only when it would actually be tried.
                if (c.p.device.perServerKeys) {
                    // Both conditions are needed: the key must exist, and secrets must be
                    // available so that load can read it.
                    val haveKey = c.secretsAvailable && c.keys.exists(s)
                    out += if (haveKey)
                        RecoverStep("spare-key", "Try the key LibreVault keeps", "${Brand.name} made a key for this server and LibreVault keeps it. It is loaded into ${Brand.name}'s own key holder and tried on its own.",
                            RState.AVAILABLE, CheckAction("Try it") { c.scope.launch { withContext(c.p.io) { c.keys.load(s) }; again(s) } })
                    else if (!c.secretsAvailable)
                        RecoverStep("spare-key", "LibreVault may hold a key", "${LibreVaultNeeded.line(c.secrets.status)} It may hold a key ${Brand.name} made for this server.", RState.INFO)
                    else RecoverStep("spare-key", "No key of ZalvoTix's own for this server", "This server has only ever used your own SSH login.", RState.UNAVAILABLE)
                } else {
                    // Without per-server keys, a stored server key is used to enrol this phone's
                    // key. If secrets are available but no key is stored, no spare-key step is
                    // added.
                    if (c.secretsAvailable && c.enroll.serverKey(s) != null)
                        out += RecoverStep("spare-key", "Add this phone's key with the spare key", "LibreVault holds the key ${Brand.name} made for this server. It is used once to add this phone's own key.",
                            RState.AVAILABLE, CheckAction("Add this phone's key") { c.enroll.enrolInBackground(s) { again(s) } })
                    else if (!c.secretsAvailable)
                        out += RecoverStep("spare-key", "LibreVault may hold a key", "${LibreVaultNeeded.line(c.secrets.status)} It may hold the key ${Brand.name} made for this server, which can add this phone's key.", RState.INFO)
                }
                // Devices with a terminal are pointed at their own agent or hardware key. Others
                // get the manual authorized_keys route plus a link to the SSH settings.
                out += if (c.p.device.canTerminal)
                    RecoverStep("your-key", "Make your own key available", "Unlock your SSH agent (or Bitwarden), or plug in the device that holds the key, then check again.",
                        RState.INFO, CheckAction("Check again") { again(s) })
                else RecoverStep("your-key", "Add this phone's key by hand", "Put this phone's public key in the server's ~/.ssh/authorized_keys from a computer that can log in, or the provider's console, then check again.",
                    RState.AVAILABLE, CheckAction("Show this phone's key") { c.openSettings("ssh") }, CheckAction("Check again") { again(s) })
            }
            // The "computer"/"phone" wording and the button layout both follow canTerminal.
            SshOutcome.HOSTKEY -> {
                // A changed identity is never trusted here: the old one can only be forgotten, so the next login asks again.
                val phone = !c.p.device.canTerminal
                // A computer always treats the identity as changed; a phone only when the change was seen.
                val changed = c.hostKeyChanged[s.id] == true || !phone
                // An identity that has not changed is pinned through setup with SshAt.MAIN. A
                // changed one can only be forgotten through proposeForget.
                out += if (!changed)
                    RecoverStep("hostkey", "Confirm the server's identity", "Compare its fingerprint with the one your provider or the server shows, then trust it once. A later change is refused.",
                        RState.AVAILABLE, CheckAction("Check its identity") { c.setup.startPin(s, SshAt.MAIN) })
                else
                    RecoverStep("hostkey", "The server shows a different identity", "Its identity is not the one this ${if (phone) "phone" else "computer"} remembers. That is normal after a reinstall, and it is also what someone in between would cause. Look at the new identity yourself before trusting it.",
                        RState.AVAILABLE,
                        if (phone) CheckAction("I reinstalled it: forget the old identity") { proposeForget(s) }
                        else CheckAction("Look at it in a terminal") { c.ssh(s) },
                        if (phone) null else CheckAction("I reinstalled it: forget the old identity") { proposeForget(s) })
            }
            else -> {}
        }

        // What the hoster can still do, but only what really exists for this server.
        val hub = c.hostOf(s)
        // Used only in the wording of the step texts. With no host, or no display name, the
        // generic phrase is used.
        val co = hub?.let { c.providers.displayName(it.id) } ?: "your hosting company"

        // The one-button recovery, when it is possible for this server.
        if (c.recovery.possible(s)) {
            // Offered whenever recovery.possible allows it, whatever the probe found.
            out += RecoverStep("recover", "Recover this server",
                "${Brand.name} starts $co's rescue system, opens the encrypted disk with the password LibreVault keeps, puts your key and a new root password back, and starts the server again. You watch each step.",
                RState.AVAILABLE, CheckAction("Recover this server") { c.recovery.open(s) })
        }

        // These three steps come together and all depend on ovh.canAct. Each one goes through
        // askOvh with its own QuickKind.
        if (c.ovh.canAct(s)) {
            out += RecoverStep("provider-restart", "Restart It Through $co",
                "This works when SSH is down. It doesn't check what the server is doing, and an encrypted server will then wait for its disk password.",
                RState.AVAILABLE, CheckAction("Restart through $co") { c.askOvh(s, QuickKind.OVH_RESTART) })
            out += RecoverStep("rescue", "Start rescue mode",
                "$co boots a temporary system and emails you a one-time root password. From there you can look at the disk by hand. Recover this server does all of this for you.",
                RState.AVAILABLE, CheckAction("Start rescue mode") { c.askOvh(s, QuickKind.OVH_RESCUE_ON) })
            out += RecoverStep("rescue-off", "Switch rescue mode off", "Makes the server start from its own disk again, after a rescue mode you started by hand.",
                RState.AVAILABLE, CheckAction("Switch rescue mode off") { c.askOvh(s, QuickKind.OVH_RESCUE_OFF) })
        }
        // The console does not depend on the OVH connection.
        if (c.hasConsole(s))
            // Checked separately from ovh.canAct, so a server can have a console without the three
            // steps above.
            out += RecoverStep("console", "Open the provider's console", "A screen and keyboard over the web. It needs no SSH and no network on the server itself.",
                RState.AVAILABLE, CheckAction("Open the console") { c.console(s) })
        // Added only when Commands.providerPanel returns a URL for this server.
        Commands.providerPanel(s)?.let { url ->
            out += RecoverStep("panel", "Open the provider's panel", "Power, rescue mode, reinstall and bills live there.",
                RState.AVAILABLE, CheckAction("Open the panel") { c.openUrl(url) })
        }

        // Example: a server whose SSH port is closed, with no unlock port and no provider, has
        // only the INFO ssh-port step. This fallback is then appended to point at the Providers
        // screen.
        if (out.none { it.state == RState.AVAILABLE }) out += RecoverStep("none", "Nothing ${Brand.name} can reach it with", "Connect the company this server is rented from (Hosting & DNS companies), so its restart, rescue mode and console are one button away next time.",
            RState.INFO, CheckAction("Open Providers") { c.screen = Screen.Providers })
        // May contain only the fallback. It is never empty once a diagnosis exists.
        return out
    }

    /** Proposes to forget a server's OLD identity, never to trust a new one; the next login then asks again. */
    private fun proposeForget(s: Server) {
        // With no SSH target there is no host and port to name, so nothing is proposed.
        val t = Commands.sshTarget(s, c.hosts) ?: return
        // This only queues the change through adopt. The run block executes later, on
        // confirmation, and returns an error text or null for success.
        c.adopt.propose(PendingChange(
            stepId = "recover-hostkey",
            title = "Forget the old identity of ${s.name}",
            lines = listOf(
                "The remembered identity of ${t.first}:${t.second} is taken out of this computer's known_hosts file (a copy is kept beside it).",
                "The next login shows the new identity and asks you to accept it.",
                "Only do this if you know the server was reinstalled or its disk replaced."),
            keeps = "Nothing on the server changes.",
            confirm = "Forget it",
            serverId = s.id,
            run = {
                val err = withContext(c.p.io) { c.ssh.forgetHost(t.first, t.second) }
                if (err != null) "That didn't work: $err" else null
            }))
    }
}
