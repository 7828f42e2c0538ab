package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockOutput

/**
 * The "finish setting up this server" checklist: the steps built from what is known
 * about a server, which of them were skipped, and the fingerprint-pin panel used to
 * trust a server's identity.
 */
class ServerSetup(private val c: Controller) {
    /** The fingerprint-pin step in progress, if any. Shared by host-key first-contact
     *  on the main SSH gate (at==MAIN) and the unlock-address identity check (at==UNLOCK). */
    var pin by mutableStateOf<PinPanel?>(null)

    /** Extra steps a server type adds to its checklist; none by default. */
    var extra: (Server) -> List<SetupStep> = { emptyList() }

    /**
     * Skipped steps are stored as "serverId:stepId", for example "a1:vpn". forget() relies on this
     * prefix, so the two formats must stay in step.
     */
    private fun key(s: Server, id: String) = "${s.id}:$id"

    /**
     * Done wins over skipped, so a step that was skipped and later completed shows as DONE without
     * being unskipped.
     */
    private fun state(s: Server, id: String, done: Boolean): StepState = when {
        done -> StepState.DONE
        c.settings.setupSkipped.contains(key(s, id)) -> StepState.SKIPPED
        else -> StepState.OPEN
    }

    /** Whether a server's unlock identity is already trusted. This reads the unlock
     * "known hosts" file: it is trusted if any line names that server's unlock address,
     * alone or with its port. Returns null when the server has no unlock target, and
     * false when the file can't be read.
     */
    fun unlockPinned(s: Server): Boolean? {
        val target = Commands.unlockTarget(s, c.hosts) ?: return null
        val text = c.p.local.readText(c.p.launcher.knownHostsUnlockPath()) ?: return false
        return text.lineSequence().any { line ->
            val hosts = line.trim().substringBefore(' ').split(',')
            hosts.any { it == target.first || it == "[${target.first}]:${target.second}" }
        }
    }

    /**
     * The checklist for a server. The first step is always whether it can be reached.
     */
    fun view(s: Server): SetupView {
        c.secretsRev // read so the view recomputes when secrets change
        val r = c.reach[s.id] ?: Reach.UNKNOWN
        val out = mutableListOf<SetupStep>()
        // A member of a paired server gets no checklist, and known is false.
        if (s.paired?.isMember == true) return SetupView(emptyList(), false)
        // Known is true when there is no address to try, so nothing can be awaited, or when reach
        // has a definite answer.
        val known = (s.paired == null && s.host.isBlank() && s.sshAlias.isNullOrBlank()) ||
            r == Reach.ONLINE || r == Reach.WAITING_UNLOCK || r == Reach.UNREACHABLE
        val answering = r == Reach.ONLINE || r == Reach.WAITING_UNLOCK
        // No address and no SSH alias: ask for one first.
        out += if (s.paired == null && s.host.isBlank() && s.sshAlias.isNullOrBlank()) {
            SetupStep("reach", "Give it an address",
                "${Brand.name} needs to know where this server is. Type its address, or pick a name from your SSH config.", StepState.OPEN,
                actions = listOf(CheckAction("Edit the server") { c.screen = Screen.Edit(s) }), canSkip = false)
        } else when (r) {
            Reach.UNREACHABLE -> SetupStep("reach", "Get it answering",
                "It isn't answering. It may be off, or its address may have changed.", StepState.OPEN,
                actions = listOf(CheckAction("Check again") { c.check(s) },
                    CheckAction("Edit the address") { c.screen = Screen.Edit(s) }), canSkip = false)
            else -> SetupStep("reach", "It answers", "${Brand.name} can reach it.", StepState.DONE)
        }

        // The main SSH gate: either the server's app can't be reached, or the login
        // itself needs fixing.
        val sshMode = c.sshMode[s.id]
        // When the SSH note is about reaching the app, that note takes precedence over the login
        // step below.
        if (answering && c.sshNoteIsReach(s.id) &&
            (sshMode == SshMode.AUTH_FAILED || sshMode == SshMode.ERROR)) {
            out += SetupStep("login", "Reach the server's app", c.sshNote[s.id] ?: "",
                StepState.OPEN, actions = listOf(CheckAction("Check again") { c.pair.forgetHeals(); c.check(s) }),
                canSkip = false)
        } else if (answering &&
            (sshMode == SshMode.AUTH_FAILED || sshMode == SshMode.HOSTKEY ||
                (sshMode == SshMode.KEY_LOCKED && !c.signInWaitsVault(s.id)))) {
            // The identity and key actions are offered only where this device can't open a
            // terminal. Otherwise only "Try again" is shown.
            val phone = !c.p.device.canTerminal
            out += SetupStep("login", "Let ${Brand.name} log in", c.sshNote[s.id] ?: "Status checks are paused.",
                StepState.OPEN, actions = listOfNotNull(
                    if (phone && sshMode == SshMode.HOSTKEY)
                        CheckAction(if (c.hostKeyChanged[s.id] == true) "Look at its new identity" else "Check its identity") { startPin(s, SshAt.MAIN) }
                    else null,
                    if (phone && (sshMode == SshMode.AUTH_FAILED || sshMode == SshMode.KEY_LOCKED))
                        CheckAction("Show this phone's key") { c.openSettings("ssh") }
                    else null,
                    CheckAction("Try again") { c.tryAgain(s) }), canSkip = false)
        }

        // A server that already uses a read-only key keeps this step even when SSH isn't OK, so
        // the DONE state stays visible.
        if (r == Reach.ONLINE && (sshMode == SshMode.OK || s.readOnlyKey)) {
            val busy = c.keyBusy[s.id] == true
            out += SetupStep("status-key",
                if (s.readOnlyKey) "Checks use a read-only key" else "Look with a read-only key",
                if (s.readOnlyKey)
                    "Even a stolen copy of ${Brand.name}'s key could only read the server's status."
                else
                    "Today the background checks use your own SSH login. A read-only key can do nothing but read the status, so a stolen copy changes nothing.",
                state(s, "status-key", s.readOnlyKey),
                actions = if (s.readOnlyKey) emptyList() else
                    listOf(CheckAction(if (busy) "Installing…" else "Install the read-only key") { if (!busy) c.useReadOnlyKey(s) }),
                auto = { c.useReadOnlyKeyNow(s) })
        }

        // Trust the unlock address's identity, once an unlock is set up.
        if (s.unlock != null) {
            // Null means there is no unlock target. The check below counts null like true, so such
            // a server shows this step as DONE.
            val pin = unlockPinned(s)
            // While the server runs normally, the unlock port is likely closed, so there is
            // nothing to scan. The step counts as DONE without an action.
            val running = r == Reach.ONLINE
            out += SetupStep("unlock-trust",
                when { pin == true -> "Lock screen identity saved"; running -> "Lock screen identity"; else -> "Trust the unlock address" },
                when {
                    pin == true -> "${Brand.name} knows this server's lock screen identity and warns if it ever changes."
                    running -> "Can be checked the next time the server is locked after a restart."
                    else -> "The server is waiting at its lock screen. ${Brand.name} can learn the identity of the unlock address now: compare its fingerprint and trust it once; a later change is flagged."
                },
                state(s, "unlock-trust", pin != false || running),
                actions = if (pin != false || running) emptyList() else
                    listOf(CheckAction("Check its identity") { startPin(s, SshAt.UNLOCK) }))
        }

        // Private network (VPN): only where this device has one available, once the
        // server answers and is a fitting candidate.
        if (c.p.networks.available && r == Reach.ONLINE) {
            val candidate = c.devices.candidates().firstOrNull { it.server.id == s.id }
            if (candidate != null && candidate.ok) {
                val on = c.networks.upFor(s.id)
                val planned = c.networks.forServer(s.id) != null || c.networks.carriedByAnyNetwork(s)
                out += SetupStep("vpn",
                    if (on) "Private network connected" else "Connect this device's private network",
                    if (on) "This device reaches ${s.name} over its own VPN, from anywhere."
                    else "Gives this device its own VPN to ${s.name}: private, and it works away from home with nothing else to set up.",
                    state(s, "vpn", on),
                    actions = if (on) emptyList() else
                        listOf(CheckAction(if (planned) "Turn it on" else "Connect it") {
                            c.networks.joinAndConnect(s) { error -> if (error != null) c.say(error, true) }
                        }))
            }
        }

        // Intrusion blocking: only once the status tells whether CrowdSec is installed.
        val st = c.status[s.id]
        val lp = st?.lp
        // A null crowdsecInstalled means the status hasn't said yet, and the step is hidden until
        // it does.
        if (lp != null && lp.crowdsecInstalled != null && r == Reach.ONLINE) {
            val ok = lp.crowdsecInstalled == true && lp.crowdsecRunning == true
            out += SetupStep("crowdsec",
                when {
                    ok -> "CrowdSec protects it"
                    lp.crowdsecInstalled == true -> "Start CrowdSec"
                    else -> "Add CrowdSec"
                },
                if (ok) "It blocks addresses that keep trying to break in."
                else if (lp.crowdsecInstalled == true) "CrowdSec is installed but not running."
                else "CrowdSec blocks addresses that keep trying to break in. In ZalvoTix it is one app.",
                state(s, "crowdsec", ok),
                actions = if (ok) emptyList() else listOfNotNull(
                    CheckAction(if (lp.crowdsecInstalled == true) "Start it" else "Install it") {
                        c.installProduct(s, Product.ZALVOTIX, "crowdsec") },
                    s.webUrl?.takeIf { it.isNotBlank() }?.let {
                        CheckAction("Open ZalvoTix") { c.openPanel(s) } }),
                auto = if (ok) null else ({ c.installAppQuiet(s, "crowdsec") }))
        }

        // Provider: only offered when OVH is connected and the server has a public address.
        if (s.provider.type == ProviderType.NONE && c.ovh.connected && answering) {
            val addr = Commands.sshTarget(s, c.hosts)?.first
            // A private address can't belong to a rented server, so the step is not offered for
            // one.
            if (addr != null && !Commands.isPrivateAddress(addr)) {
            out += SetupStep("provider", "Link it to its hosting company",
                "OVH is connected. If this server is rented there, linking it lets you restart it, open its console and see when it renews.",
                state(s, "provider", false),
                actions = listOf(CheckAction("Choose in Edit") { c.screen = Screen.Edit(s) }))
            }
        }

        // Is anything installed yet? Only asked once the server answers and its apps are known.
        if (r == Reach.ONLINE && s.apps != null && Product.values().none { Roles.has(s, it) == true }) {
            out += SetupStep("installed", "Choose what it runs",
                "Nothing from the ZalvoTix family is installed yet. ZalvoTix is the usual start.",
                state(s, "installed", false),
                actions = listOf(CheckAction("Install ZalvoTix") { c.installProduct(s, Product.ZALVOTIX) }))
        }

        // Pairing steps: only for a server this app is paired with.
        val paired = s.paired ?: return SetupView(out + extra(s), known)
        // The server no longer knows this device: offer a fresh pairing.
        if (c.pair.issue[s.id] == "device_revoked" || c.pair.issue[s.id] == "no_key") {
            out += SetupStep("pair", "Pair this computer again",
                "The server no longer knows this device. Make a new code on the server (Connect the app) and paste it.", StepState.OPEN,
                actions = listOf(CheckAction("Pair again") { c.installer.open() }), canSkip = false)
        }

        // No SSH yet: offer to add it, prefilled with the host of the pairing address.
        if (!c.hasSsh(s)) {
            val host = c.pair.addressesFor(s).firstOrNull()?.substringAfter("://")
                ?.substringBefore('/')?.substringBeforeLast(':')?.trim('[', ']') ?: ""
            out += SetupStep("ssh-access", "Add SSH access",
                "The app can manage what runs in ZalvoTix. For the machine itself (unlock after a restart, updates, health, keys) it needs a way in over SSH.",
                state(s, "ssh-access", false),
                actions = listOf(CheckAction("Add SSH details") {
                    // The pairing's SSH port is used if it has one, and 22 otherwise.
                    c.screen = Screen.Edit(s.copy(host = host, sshPort = paired.sshPort ?: 22))
                }))
        }

        out += c.pair.setupItems[s.id].orEmpty().map { it ->
            val rawState = it.state
            // Any other state, including "unknown", is OPEN. These steps take their state from the
            // server, not from the local skipped set.
            val st = if (rawState == "done") StepState.DONE else if (rawState == "skipped") StepState.SKIPPED else StepState.OPEN
            SetupStep(id = "fs-${it.id}", title = it.title,
                detail = if (it.state == "unknown") "${it.why} (Not known yet.)" else it.why,
                state = st,
                actions = if (st == StepState.OPEN && it.howKind == "panel")
                    listOf(CheckAction("Open the panel") { c.openPanel(s, it.howPath) }) else emptyList(),
                canSkip = false)
        }
        return SetupView(out + extra(s), known)
    }

    /**
     * This builds the whole view each time it is called.
     */
    fun left(s: Server): Int = view(s).left

    // ---------- settling ----------
    fun skip(s: Server, id: String) {
        val k = key(s, id)
        // This avoids a settings write when the step is already skipped.
        if (k !in c.settings.setupSkipped)
            c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped + k))
    }
    fun unskip(s: Server, id: String) {
        c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped - key(s, id)))
    }

    /** Forget the skipped steps recorded against a server. */
    fun forget(s: Server) {
        val prefix = "${s.id}:"
        val kept = c.settings.setupSkipped.filterNot { it.startsWith(prefix) }
        // Settings are written only if something was removed.
        if (kept.size != c.settings.setupSkipped.size)
            c.updateSettings(c.settings.copy(setupSkipped = kept))
    }

    /** Start the shared fingerprint-pin step for `s`: scan the identity of the main SSH
     * host or of the unlock address, show its fingerprints, and let the user trust it once. */
    fun startPin(s: Server, at: SshAt = SshAt.UNLOCK) {
        // With no target, no panel opens.
        val target = (if (at == SshAt.MAIN) Commands.sshTarget(s, c.hosts) else Commands.unlockTarget(s, c.hosts)) ?: return
        val p = PinPanel(serverId = s.id, at = at)
        // The panel is shown before the scan starts. The coroutine writes into p, so if the panel
        // is cancelled or replaced meanwhile, its results land in a panel that is no longer shown.
        pin = p
        c.scope.launch {
            val raw = withContext(c.p.io) { c.ssh.scanHostKeys(target.first, target.second) }
            val keyLines = UnlockOutput.keyLines(raw)
            // A blank scan leaves keyLines blank, so trustPin refuses this panel.
            if (keyLines.isBlank()) {
                p.message = if (at == SshAt.MAIN)
                    "The server didn't give its identity. Check that it is on and that SSH answers, then try again."
                else
                    "The unlock address didn't answer. The server may be running normally, with the unlock port only open while it waits for its disk password. Try again when it is waiting."
                p.busy = false
                return@launch
            }
            val fpRaw = withContext(c.p.io) { c.ssh.fingerprints(keyLines) }
            p.keyLines = keyLines
            p.fingerprints = UnlockOutput.fingerprints(fpRaw)
            p.busy = false
        }
    }

    /** Trust the fetched fingerprint for s, persisting to the unlock or main known-hosts
     * (`at` decides which), then close the panel. For the main gate it also reconnects and,
     * when it can, enrols this device's key in the background.
     * Does nothing unless the panel targets this server and holds key lines. */
    fun trustPin(s: Server) {
        // The panel must belong to this server and hold scanned keys. Otherwise there is nothing
        // to trust.
        val p = pin?.takeIf { it.serverId == s.id && it.keyLines.isNotBlank() } ?: return
        val main = p.at == SshAt.MAIN
        try {
            val file = if (main) c.ssh.knownHostsPath(p.at) else c.p.launcher.knownHostsUnlockPath()
            // Exactly one trailing newline keeps the next appended entry on its own line.
            c.p.local.appendPrivate(file, p.keyLines.trimEnd() + "\n")
        } catch (_: Exception) { p.message = "Couldn't save the identity."; return }
        pin = null
        // view() reads secretsRev, so bumping it makes the checklist recompute and re-read the
        // known-hosts file.
        c.secretsRev++
        // Keep the trusted host key for enrolment; a failure here is ignored.
        if (main) runCatching { c.enroll.keepTrusted(s.id, p.keyLines) }
        if (main) {
            // Host key trusted: reconnect.
            c.say("${s.name} is trusted.")
            // This reconnects at once. If enrolment starts below, it retries again when enrolment
            // finishes.
            c.tryAgain(s)
        }
        if (main && c.ssh.hasDeviceKey && c.enroll.serverKey(s) != null) {
            c.enroll.enrolInBackground(s) { c.tryAgain(s) }
        } else if (!main) {
            // For the main gate the message was already given above.
            c.say("${s.name}'s unlock address is trusted.")
        }
    }

    /** Close the panel without trusting. */
    fun cancelPin() { pin = null }

    /** Fills the pin panel with sample fingerprints for the first server with an unlock. */
    fun setupPinForShot() {
        // This throws if no server has an unlock.
        val s = c.servers.first { it.unlock != null }
        pin = PinPanel(s.id).also {
            it.busy = false
            // This is non-blank so that trustPin's guard treats the panel as holding key lines.
            it.keyLines = "x"
            it.fingerprints = listOf(
                "SHA256:AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcdefg (ED25519)",
                "SHA256:ZyXwVuTsRqPoNmLkJiHgFeDcBa9876543210ABCDEFG (RSA)")
        }
    }
}
