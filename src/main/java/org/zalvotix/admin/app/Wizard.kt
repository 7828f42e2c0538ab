package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RescueLogin
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.provider.Purchase
import org.zalvotix.admin.provider.RemoteServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.WizardResume
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.Minisign
import kotlinx.coroutines.NonCancellable
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.server.EncryptSummary
import org.zalvotix.admin.unlock.UnlockPhase
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock

/**
 * The observable state of the setup wizard, step by step.
 * The setup wizard's state machine
 */
class Wizard(internal val c: Controller) {
    internal val p: Platform get() = c.p
    private val controller get() = c

    /** The hub of the provider the installer uses. */
    val hub get() = c.host(c.installer.provider)
    /**
     * Read through the controller on each access, so a change of the installer's provider takes
     * effect without rebuilding the wizard.
     */
    internal val host: HostingProvider get() = hub.provider

    companion object {
        const val MAX_PASSPHRASE_PROMPTS = 6

        const val TYPED_UNLOCK = "typed"

        /** The command that installs the backup server. */
        const val BACKUP_SERVER_INSTALL =
            "curl -fsSL https://get.example/backup-server | bash"
    }

    // ── State ──

    /** Delay between polls, in milliseconds. */
    var pollMs = 5_000L
    /** The longest wait, in milliseconds. */
    var waitMs = 1_200_000L

    /** The OVH subsidiary, initially the one for the platform's locale. */
    var subsidiary by mutableStateOf(OvhCatalogue.subsidiaryFor(p.locale))

    var fitsOnly by mutableStateOf(false)

    /** The catalogue's plans, filtered by [fitsOnly] and [country]. */
    val plans: List<Plan> get() {
        // Before a catalogue is loaded this yields an empty list rather than null, so callers need
        // no null check.
        val all = catalogue?.plans.orEmpty()
        // Each filter passes every plan when its option is off or null. sortedBy is stable, so
        // plans of equal price keep catalogue order. The list is rebuilt on every read.
        return all
            .filter { !fitsOnly || it.fits }
            .filter { country == null || it.places.any { pl -> pl.country == country } }
            .sortedBy { it.monthly }
    }

    /** The distinct countries of all plans' places, sorted. */
    val countries: List<String> get() = (catalogue?.plans.orEmpty()).flatMap { it.places }.map { it.country }.distinct().sorted()

    var encAt by mutableStateOf(0)
    var encMessage by mutableStateOf("")
    var scriptNote by mutableStateOf<String?>(null)
    var scriptSha by mutableStateOf<String?>(null)
    var wantsRescuePassword by mutableStateOf(false)
    var saveDiskPassword by mutableStateOf(false)
    var diskPasswordNotSaved by mutableStateOf(false)
    /**
     * Kept as a CharArray rather than a String, so its characters can be overwritten in place.
     */
    internal var diskPw: CharArray? = null
    var summary by mutableStateOf<EncryptSummary?>(null)
    var includeMissing by mutableStateOf(false)

    /**
     * Additions and removals on this list are observed by Compose, unlike changes to a plain list.
     */
    val tabIds = mutableStateListOf<String>()
    var viewTab by mutableStateOf<String?>(null)
    var installAt by mutableStateOf(0)
    val installSteps = listOf("Starting the installer", "Checking the machine", "Setting it up", "Finished")

    internal var rescueAt: SshTo.Address? = null

    /** The host's record of the server being set up, once the host lists it. */
    internal val remote: RemoteServer? get() = remoteId?.let { hub.remote[it] }

    /** The labels of the encryption steps, in the order [enc] reports them. */
    val encryptSteps = listOf(
        "Fetching the encryption script",
        "Starting the rescue system",
        "Logging in to the rescue system",
        "Encrypting the disks",
        "Saving the server's details",
        "Switching back to the disk",
        "Unlocking the disk",
    )

    var step by mutableStateOf(WStep.WHERE)
    /** Whether this run orders a new server rather than using an existing one. */
    var buying by mutableStateOf(false)

    // -- buy flow ----------------------------------------------------------
    /** The shop catalogue; catalogueBusy and catalogueError track its loading,
     *  catalogue stays null until a load succeeds. */
    var catalogue by mutableStateOf<Catalogue?>(null)
    var catalogueBusy by mutableStateOf(false)
    var catalogueError by mutableStateOf<String?>(null)
    /** The country row open for picking; null is the country list. */
    var country by mutableStateOf<String?>(null)
    var plan by mutableStateOf<Plan?>(null)
    var place by mutableStateOf<Place?>(null)
    var quote by mutableStateOf<Quote?>(null)
    var quoteBusy by mutableStateOf(false)
    var quoteError by mutableStateOf<String?>(null)
    var quoteLink by mutableStateOf<String?>(null)
    var buyLink by mutableStateOf<String?>(null)

    // -- purchase ----------------------------------------------------------
    var purchase by mutableStateOf<Purchase?>(null)
    /** An order that may have been placed without an answer saying so. */
    var orderUnclear by mutableStateOf(false)
        private set
    internal fun setUnclear(on: Boolean) {
        orderUnclear = on
    }

    // The host's server list before an order, read to tell the new server apart.
    internal fun fetchSnapshot(hp: HostingProvider): List<RemoteServer> = hp.servers()

    // Places the order for [q] at the host.
    internal fun buyServer(hp: HostingProvider, q: Quote, publicKey: String?): Purchase = hp.buy(q, publicKey)

    // One look at the host's server list while the order is awaited.
    internal fun pollList(hp: HostingProvider): List<RemoteServer> = hp.servers()
    /** The servers that appeared while the order was being taken. */
    var orderCandidates by mutableStateOf<List<RemoteServer>>(emptyList())
    var buyPhase by mutableStateOf(Phase.IDLE)
    var buyMessage by mutableStateOf("")

    // -- reinstall flow ----------------------------------------------------
    /** The server ids known before the order, used to tell the new server apart. */
    internal var orderBefore: Set<String>? = null
    /** Whether the currently adopted server came from the unclear order's candidates. */
    private var pickedUnclear = false

    var remoteId by mutableStateOf<String?>(null)
    /** Id of the saved server; [server] looks it up in controller.servers. */
    var serverId by mutableStateOf<String?>(null)
    /** What the operator has to type to confirm a take-over. */
    var serverName by mutableStateOf("")
    /**
     * Null when serverId is unset or no saved server has that id.
     */
    val server: Server? get() = controller.servers.find { it.id == serverId }
    var keys by mutableStateOf<List<KeyChoice>>(emptyList())
    var key by mutableStateOf<KeyChoice?>(null)
    var reinstallPhase by mutableStateOf(Phase.IDLE)
    var reinstallMessage by mutableStateOf("")
    /** true when this run bought the server. */
    var wasBought by mutableStateOf(false)

    // -- encrypt and install -------------------------------------------------
    var encPhase by mutableStateOf(Phase.IDLE)
    private var encJob: kotlinx.coroutines.Job? = null
    var installPhase by mutableStateOf(Phase.IDLE)
    var installMessage by mutableStateOf("")

    var forBackup by mutableStateOf(false)

    /** The public web address, null for servers without one. */
    var webUrl by mutableStateOf<String?>(null)

    fun start() {
        // A loose end from a finished run must not poison the next one.
        encJob?.cancel()
        wipeSecrets()
        // A failing close must not stop the reset below.
        try { controller.alphavps.close() } catch (_: Throwable) {}
        step = WStep.WHERE
        buying = false; plan = null; place = null; quote = null; purchase = null
        quoteError = null; buyPhase = Phase.IDLE; reinstallPhase = Phase.IDLE
        encPhase = Phase.IDLE; installPhase = Phase.IDLE
        encAt = 0; installAt = 0
        remoteId = null; serverId = null; serverName = ""
        key = null; wasBought = false
        summary = null; webUrl = null; encMessage = ""
        scriptNote = null; wantsRescuePassword = false
        saveDiskPassword = false; diskPasswordNotSaved = false; viewTab = null
        // Opened only when not active, so a running installer is not opened twice.
        if (!controller.installer.active) controller.installer.open()
        controller.screen = Screen.Wizard
    }

    /** One step back; from the later steps there is no way back. */
    fun back() {
        when (step) {
            WStep.WHERE -> controller.screen = Screen.Home
            WStep.PLAN -> step = WStep.WHERE
            // Backing out of the order is backing out of a quote.
            WStep.BUY -> {
                // The quote is released in the background using the captured value, while the
                // screen drops it at once.
                quote?.let { q -> controller.scope.launch { runBackQuote(q) } }
                quote = null
                step = WStep.PLAN
            }
            WStep.PICK -> step = WStep.WHERE
            // Back from the reinstall goes to where the server came from: the plan when buying,
            // the list otherwise.
            WStep.REINSTALL -> step = if (buying) WStep.PLAN else WStep.PICK
            else -> {}
        }
    }

    fun chooseBuy() {
        buying = true; step = WStep.PLAN
        loadCatalogue(force = false)
    }

    fun chooseExisting() {
        buying = false; step = WStep.PICK
        // The remote list is fetched only when it is empty, so going back and forth does not
        // refetch it.
        if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
    }

    /** A new host was picked: drop what belonged to the old one and reload the current flow. */
    fun chooseHost() {
        catalogue = null; catalogueError = null; country = null
        plan = null; place = null; quote = null; quoteError = null
        if (buying) loadCatalogue(false)
        else if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
    }

    /** Fetch the shop catalogue off the UI thread. */
    fun loadCatalogue(force: Boolean) {
        // Only one load at a time; a call while busy is dropped, even with force.
        if (catalogueBusy) return
        catalogueBusy = true
        catalogueError = null
        // Shop and host are read here, so a switch during the load does not change what this load
        // uses.
        val sub = subsidiary; val hp = host
        controller.scope.launch { runLoadCatalogue(hp, sub, force) }
    }

    /** Switch the shop and reload its catalogue. */
    fun chooseShop(code: String) {
        // Picking the current shop keeps the loaded catalogue.
        if (code == subsidiary) return
        subsidiary = code; country = null; catalogue = null
        loadCatalogue(false)
    }

    fun pickPlan(pl: Plan, pc: Place, onQuote: () -> Unit = {}) {
        plan = pl; place = pc; quote = null; quoteError = null; quoteLink = null
        val hp = host
        // The plan and place stay chosen, so connecting and picking again is enough.
        if (!hub.connected) {
            quoteError = "Connect ${hp.name} first: the order is made through your ${hp.name} account."
            return
        }
        quoteBusy = true
        controller.scope.launch { runPickPlan(hp, onQuote, pl, pc) }
    }

    fun buyNow() {
        val q = quote ?: return
        // A running or finished order, or a purchase already held, blocks a second order, so
        // repeated presses cannot buy twice.
        if (buyPhase == Phase.RUNNING || buyPhase == Phase.DONE || purchase != null) return
        // An order that may already have gone through blocks a new one.
        if (orderUnclear) {
            buyPhase = Phase.FAILED
            buyMessage = "An earlier order may have gone through. Press Check to look in your ${host.name} account before ordering again."
            return
        }
        // Host and hub are fixed before launch, so the order runs against the host chosen when it
        // was placed.
        val hp = host; val hb = hub
        // Hosts that install the key with the order need it before ordering; later there is no
        // chance to add it.
        if (hp.keyAtOrder && key == null) {
            buyPhase = Phase.FAILED
            buyMessage = "Choose the SSH key first: ${hp.name} puts it on the new server."
            return
        }
        buyPhase = Phase.RUNNING
        buyMessage = "Placing the order"
        buyLink = null
        val publicKey = key?.line
        controller.scope.launch { buyNow(hp, hb, q, publicKey) }
    }

    /** Looks for the ordered server, against the servers known before the order. */
    fun checkOrder() {
        // A check while an order is running could read the list before the order lands.
        if (buyPhase == Phase.RUNNING) return
        val hp = host; val hb = hub
        val bought = purchase
        // Without a recorded baseline, the servers known now stand in: remote ids plus saved
        // service names. Remote {a, b} and saved {c} give {a, b, c}, so a server d that shows up
        // is taken as new.
        val baseline = orderBefore
            ?: (hb.remoteList.map { it.id } + controller.servers.mapNotNull { it.provider.serviceName }).toSet()
        buyPhase = Phase.RUNNING
        buyMessage = "Looking for your new server"
        controller.scope.launch { runCheckOrder(hb, bought, hp, baseline) }
    }

    // Looks once at the host's list for the ordered server, against [baseline], and adopts it
    // when exactly one new server is there and ready.
    private suspend fun runCheckOrder(hb: HostHub, bought: Purchase?, hp: HostingProvider, baseline: Set<String>) {
        val list = try {
            withContext(p.io) { hp.servers() }
        } catch (e: Exception) {
            buyPhase = Phase.FAILED
            buyMessage = "Couldn't look at your ${hp.name} account (${e.message?.take(80)}). Press Check again."
            return
        }
        hb.remoteList = list
        val fresh = list.filter { if (bought != null) newOne(it, baseline, bought) else it.id !in baseline }
        orderCandidates = fresh
        val seen = fresh.singleOrNull()
        val found = seen?.takeIf { hp.ready(it) }
        if (found == null) {
            buyPhase = Phase.FAILED
            buyMessage = when {
                fresh.size > 1 -> "${hp.name} shows ${fresh.size} new servers. Pick the one this order made."
                seen != null -> "${hp.name} has the server, but it is " +
                    "${seen.state.lowercase()}. Look at it in your ${hp.name} " +
                    "account, then press Check again."
                else -> "The server has not appeared in your ${hp.name} account yet. " +
                    "Press Check again in a few minutes."
            }
            return
        }
        wasBought = true
        setUnclear(false)
        hp.orderSettled()
        adopt(found)
        buyPhase = Phase.DONE
        buyMessage = "Your server is ready"
    }

    /** Links the remote server to a saved server, updating the existing one or adding a new one. */
    fun adopt(r: RemoteServer) {
        val prov = hub.providerOf(r) ?: return
        remoteId = r.id
        // A row that stands for another server of a company is not taken over for having its address.
        val existing = hub.linked(r)?.takeIf { it.provider.serviceName.let { n -> n == null || n == r.id } }
        if (existing != null) {
            val index = controller.servers.indexOfFirst { it.id == existing.id }
            // The saved entry is replaced in place with the same id, so serverId still finds it
            // and only the provider changes.
            controller.servers[index] = existing.copy(provider = prov)
            serverId = existing.id
            serverName = existing.name
        } else {
            val added = Server(
                id = newId(),
                name = r.name.ifBlank { r.id },
                host = r.ip ?: "",
                provider = prov,
            )
            controller.servers.add(added)
            serverId = added.id
            serverName = added.name
        }
        // Saved in both cases, so the link outlives the run.
        controller.save()
    }

    fun continueFromBuy() {
        loadKeys()
        step = WStep.REINSTALL
    }

    fun pickExisting(r: RemoteServer) {
        // A server from an unclear order is not provably ours.
        pickedUnclear = orderUnclear || orderCandidates.any { it.id == r.id }
        if (pickedUnclear) {
            // Once a candidate is adopted, the unclear order counts as settled, so buyNow no
            // longer refuses.
            setUnclear(false)
            orderCandidates = emptyList()
        }
        adopt(r)
        wasBought = false
        loadKeys()
        step = WStep.REINSTALL; reinstallPhase = Phase.IDLE; reinstallMessage = ""
    }

    fun loadKeys() {
        keys = controller.ssh.offeredKeys()
            .map { KeyChoice(it.label, it.line, it.file, it.fromAgent) }
        // Keep the chosen key only while it is still offered; otherwise take the first.
        key = key?.takeIf { k -> keys.any { it.line == k.line } } ?: keys.firstOrNull()
    }

    /** Whether the picked server looks like one already in use. False for a server bought in this run. */
    fun inUse(): Boolean {
        val s = server ?: return false
        // A bought server is never in use, even if it was picked from the unclear order's
        // candidates.
        if (wasBought) return false
        if (pickedUnclear) return true
        // Otherwise it counts as in use when it is known to run ZalvoTix, or when it is online
        // and reports a status.
        return s.runsZalvoTix == true ||
            (controller.reach[s.id] == Reach.ONLINE && controller.status[s.id] != null)
    }

    /** Whether the server is the one the order created: by the id the host names,
     *  else by not being among the servers known before. */
    internal fun newOne(r: RemoteServer, before: Set<String>, bought: Purchase): Boolean =
        host.newServerId(bought)?.let { r.id == it } ?: (r.id !in before)

    /** The typed confirmation must match the server name, ignoring case and surrounding spaces. */
    fun nameMatches(typed: String) = serverName.isNotBlank() && typed.trim().equals(serverName, ignoreCase = true)

    fun reinstall() {
        val id = remoteId ?: return
        val k = key ?: return
        // A second press while running starts nothing.
        if (reinstallPhase == Phase.RUNNING) return
        reinstallPhase = Phase.RUNNING; reinstallMessage = "Starting"
        val hp = host; val hb = hub
        checkpoint(WStep.REINSTALL)
        controller.scope.launch { runReinstall(hp, hb, id, k) }
    }

    private val runtime get() = p.local.runtimeDir()

    /** Known-hosts file for the rescue system */
    private val knownRescue get() = "$runtime/rescue_known_hosts"

    /** Running encryption job and the keep-alive hold that shows its step */
    internal var hold: KeepAlive.Hold? = null

    /**
     * Secrets held only for the encryption step, wiped by [wipeSecrets].
     */
    private var rescueSupplied: RescueLogin? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null

    fun continueToEncrypt() {
        step = WStep.ENCRYPT
        encPhase = Phase.IDLE
        encAt = 0
        encMessage = ""
    }

    /** Zeroes and drops the disk and rescue passwords */
    private fun wipeSecrets() {
        rescueSupplied?.password?.fill('\u0000')
        rescueSupplied = null
        diskPw?.fill('\u0000')
        diskPw = null
        // Only a completed deferred holds a password to zero. runCatching covers a deferred that
        // completed by cancellation or failure, where getCompleted throws.
        rescuePw?.takeIf { it.isCompleted }?.runCatching { getCompleted()?.fill('\u0000') }
        rescuePw = null
    }

    /** Resume migration after rescue password typed */
    fun submitRescuePassword(pw: CharArray) {
        // With no encryption waiting, the password is ignored. A second submission is dropped
        // because complete has no effect once completed.
        val waiting = rescuePw ?: return
        wantsRescuePassword = false
        waiting.complete(pw)
    }

    fun cancelEncrypt() {
        encJob?.cancel()
        wipeSecrets()
        encPhase = Phase.IDLE
        wantsRescuePassword = false
        encMessage = "Stopped."
    }

    /** Marks the encryption as failed and shows [text] */
    private fun failEnc(text: String) {
        encPhase = Phase.FAILED
        encMessage = text
        wipeSecrets()
        wantsRescuePassword = false
    }

    fun startEncrypt(password: String, again: String, opts: EncryptOpts? = null) {
        val s = server ?: return
        val ip = remote?.ip ?: s.host.takeIf { it.isNotBlank() } ?: run {
            encMessage = host.name + " has not given this server an address yet."
            return
        }
        val k = key ?: run {
            encMessage = "Pick the SSH key that will log in to the new server."
            return
        }
        if (password != again) {
            encMessage = "The two passwords are not the same."
            return
        }
        if (PasswordStrength.of(password) == PasswordStrength.Strength.TOO_SHORT) {
            encMessage = PasswordStrength.Strength.TOO_SHORT.words
            return
        }
        if (!c.ssh.canDrive) {
            encMessage = "This needs the built-in terminal, which isn't available on this computer."
            return
        }
        // Already running or waiting for the rescue password
        if (encPhase == Phase.RUNNING || encPhase == Phase.NEEDS_INPUT) return
        // Kept as a CharArray so it can be zeroed later, which a String cannot be.
        diskPw = password.toCharArray()
        // A fresh deferred for each run, so a rescue password from an earlier run is never reused.
        rescuePw = CompletableDeferred()
        encPhase = Phase.RUNNING
        encAt = 0
        encMessage = ""
        scriptNote = null
        // Saved before the job starts so an interrupted encryption can be offered for resuming.
        checkpoint(WStep.ENCRYPT)
        // A failure here must not stop the encryption from starting.
        runCatching { c.installer.safety.started(s.id) }
        encJob = c.scope.launch { encryptFlow(s, ip, k, opts) }
    }

    /** Moves to encryption step [n] and shows its label on the keep-alive hold */
    private fun enc(n: Int) {
        encAt = n
        // Step numbers past the end of the list show "Finishing".
        hold?.update(encryptSteps.getOrElse(n) { "Finishing" })
    }

    /** Checkpoint current step so worker that deploys os can be resumed later */
    private fun checkpoint(at: WStep) {
        val id = serverId ?: return
        c.updateSettings(c.settings.copy(wizardResume = WizardResume(id, remoteId, at.name, p.now())))
    }

    /** Erase resume point. Leave other settings untouched. */
    internal fun clearCheckpoint() {
        // Skips rewriting settings when there is nothing to clear.
        if (c.settings.wizardResume == null) return
        c.updateSettings(c.settings.copy(wizardResume = null))
    }

    /**
     * The saved resume point, unless its server is being moved, is no longer listed,
     * or a wizard step is running.
     */
    val interrupted: WizardResume?
        get() {
            val resume = c.settings.wizardResume ?: return null
            // A rented server that is being moved is not offered for resuming
            val onMove = c.serverMove.moves.any { it.rented && it.bId == resume.serverId }
            if (onMove) return null
            // The server must still be known
            if (c.servers.none { it.id == resume.serverId }) return null
            // While a step runs, the saved point belongs to that run and is not offered.
            val busy = reinstallPhase == Phase.RUNNING || encPhase == Phase.RUNNING ||
                encPhase == Phase.NEEDS_INPUT || installPhase == Phase.RUNNING
            return if (busy) null else resume
        }

    /** Name of the server the resume point is about, or "" if it is gone. */
    fun interruptedName(): String {
        val id = interrupted?.serverId ?: return ""
        return c.servers.find { it.id == id }?.name ?: ""
    }

    /** Human phrase for step the setup stopped on */
    fun interruptedStep(): String = when (interrupted?.step) {
        "REINSTALL" -> "the reinstall"
        "ENCRYPT" -> "the disk encryption"
        "INSTALL" -> "the ZalvoTix install"
        else -> "the setup"
    }

    /**
     * Picks an interrupted setup back up: an encryption whose server has unlock details
     * continues in the background, anything else reopens the wizard at its step.
     */
    fun resume() {
        val resume = interrupted ?: return
        val server = c.servers.find { it.id == resume.serverId } ?: return
        val box = server.unlock
        if (resume.step == WStep.ENCRYPT.name && box != null) {
            c.scope.launch { resumeEncrypt(server, resume, box) }
        } else {
            resumeAt(resume, server)
        }
    }

    /**
     * Continues an interrupted encryption whose script already saved the server's details: the
     * server goes back to its disk and is unlocked through [box], with the password typed in the
     * unlock panel.
     */
    private fun resumeEncrypt(server: Server, resume: WizardResume, box: Unlock) {
        serverId = server.id
        serverName = server.name
        remoteId = resume.remoteId ?: server.provider.serviceName
        c.installer.provider = c.hostOf(server)?.id ?: c.installer.provider
        // Rebuilt from what the script's summary left on the server record; with no printed
        // fingerprints the pin checks are skipped.
        val sum = EncryptSummary(
            ip = server.host, alias = server.sshAlias ?: "", sshUser = server.sshUser, sshPort = server.sshPort,
            unlockEnabled = true, unlockPort = box.port, unlockUser = box.user,
            sshFingerprints = emptyList(), unlockFingerprints = emptyList(), installCommand = "",
        )
        startUnlockAfterScript(server, sum, null)
    }

    /** Loads the interrupted resume point into the wizard and opens it */
    private fun resumeAt(resume: WizardResume, server: Server) {
        serverId = server.id
        serverName = server.name
        remoteId = resume.remoteId ?: server.provider.serviceName
        wasBought = true
        buying = false
        encPhase = Phase.IDLE
        reinstallPhase = Phase.IDLE
        installPhase = Phase.IDLE
        encAt = 0
        installAt = 0
        encMessage = ""
        loadKeys()
        // A saved step name that no longer matches a WStep falls back to REINSTALL.
        step = runCatching { WStep.valueOf(resume.step) }.getOrDefault(WStep.REINSTALL)
        c.installer.resume(step.name)
        // Point the installer at the server's host when it is known
        c.installer.provider = c.hostOf(server)?.id ?: c.installer.provider
        // Load the provider's server list if it has not been fetched yet
        if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
        c.screen = Screen.Wizard
    }

    /** Forget its resume point manually. */
    fun dismissInterrupted() {
        clearCheckpoint()
    }

    /**
     * Returns true as soon as the port's state matches [open]: waits for it to accept connections
     * when true, or to stop accepting when false.
     */
    internal suspend fun waitPort(ip: String, port: Int, open: Boolean, maxMs: Long = waitMs): Boolean {
        var elapsed = 0L
        while (elapsed <= maxMs) {
            // The probe runs on the io dispatcher so a blocking connect does not hold up the
            // caller's thread.
            if (withContext(p.io) { probePort(ip, port) } == open) return true
            delay(pollMs)
            // Counting at least 1 ms per round keeps the loop finite even when pollMs is 0. Only
            // the delays are counted, not probe time, so the real wait can run past maxMs. With
            // pollMs 500 and maxMs 2000 the port is probed at 0, 500, 1000, 1500 and 2000, five
            // times in all.
            elapsed += pollMs.coerceAtLeast(1)
        }
        return false
    }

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
                tab.ended = true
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
            call = SshCall(at, SshWho.Password(pw), cmd, pty = true),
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

    // Releases the quote the user backed out of.
    private suspend fun runBackQuote(q: Quote) {
        withContext(p.io) { host.discardQuote(q) }
    }

    // Whether [port] at [ip] takes a TCP connection now.
    private fun probePort(ip: String, port: Int): Boolean = p.net.tcpOpen(ip, port, 2_500)

    // Whether the server already asks for its disk password on its unlock port.
    private fun promptUp(sum: EncryptSummary): Boolean = p.net.tcpOpen(sum.ip, sum.unlockPort, 2_500)

    // Switches the host's rescue system on for [id], with the chosen key.
    private fun HostingProvider.enableRescue(id: String, k: KeyChoice) = rescue(id, true, k.line)

    // Takes the server out of a rescue system that is not fit for the job.
    private fun recoverRescue(hp: HostingProvider) = hp.rescue(remoteId!!, false)

    // Runs the host's own look at its rescue system.
    private fun lookRescue(at: SshTo.Address, who: SshWho, cmd: String): RunResult =
        c.ssh.run(SshCall(at, who, cmd, timeoutMs = 25_000))

    // The upload lands in the login's home; a rescue login other than root moves the script and
    // the key to the paths the script is run with.
    private fun finishCopy(at: SshTo.Address, who: SshWho): RunResult =
        c.ssh.run(SshCall(at, who,
            "[ \"\$HOME\" = /root ] || { sudo -n mv -f encrypt_server.sh ${Encrypt.REMOTE_SCRIPT} && sudo -n mv -f libreadmin-key.pub ${Encrypt.REMOTE_KEY}; }",
            timeoutMs = 25_000))

    // Starts the machine that encrypts the server's disk from outside.
    private fun startHelper(hp: HostingProvider, k: KeyChoice): Helper =
        hp.startHelper(remoteId!!, k.line, { hold?.update(it) }, waitMs, pollMs)

    // Gives up on a helper machine, so none is left running.
    private suspend fun eraseHelper(hp: HostingProvider, hl: Helper) {
        withContext(p.io) { hp.abandonHelper(remoteId!!, hl, { hold?.update(it) }, waitMs, pollMs) }
    }

    // Ends the helper's work, or the rescue system without one, so the server starts from its disk.
    private fun switchBackToDisk(helper: Helper?, hp: HostingProvider, onHelperDone: () -> Unit) {
        if (helper != null) {
            hp.finishHelper(remoteId!!, helper, { hold?.update(it) }, waitMs, pollMs)
            onHelperDone()
        } else {
            hp.rescue(remoteId!!, false)
        }
    }

    // Unlocks a server whose encryption script has run; the disk password is wiped however it ends.
    private suspend fun unlockAfterScript(sv: Server, sum: EncryptSummary) {
        try {
            backToDiskAndUnlock(sv, sum, diskPw, null, true, onlyIfRescue = true)
        } finally {
            wipeSecrets()
        }
    }

    // Runs one command in the rescue system with the chosen key.
    internal suspend fun rescueShell(ip: String, k: KeyChoice, cmd: String, timeoutMs: Int = 25000): RunResult {
        val (at, who) = rescueLogin(ip, k)
        return withContext(p.io) { rescueShellBody(this@Wizard, at, who, cmd, timeoutMs) }
    }

    // ---- the signed bootstrap script ----

    internal suspend fun fetchScript(): Pair<String?, String?> {
        val pair = try {
            withContext(p.io) { fetchScriptFiles(this@Wizard) }
        } catch (_: Exception) {
            return null to "Couldn't download the encryption script from downloads.example."
        }
        val (script, sig) = pair ?: return null to "Couldn't download the encryption script from downloads.example."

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

    /** Holds the terminal session of a driven run, so the output handler can type into it. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }

    suspend fun encryptFlow(
        sv: Server,
        ip: String,
        k: KeyChoice,
        opts: EncryptOpts?,
    ) {
        // Checked before anything on the server or disk is touched.
        if (c.ssh.ready() != SignIn.OK) {
            failEnc("Open Bitwarden and turn on its SSH agent.")
            return
        }
        val hostname = Encrypt.hostnameFor(serverName)
        // A password that is to be kept needs a working secret store before anything is changed.
        if (saveDiskPassword && !c.secretsAvailable) {
            failEnc("LibreVault is not ready, so the disk password could not be kept. Install or unlock it and start again, or choose not to keep the password. Nothing was changed.")
            return
        }
        // Steps 0 to 4 are reported in order as the run moves on.
        enc(0)
        val (script, scriptErr) = fetchScript()
        if (script == null) {
            failEnc(scriptErr.orEmpty())
            return
        }
        // Without a key file of its own, the key is written out per server where the device wants one.
        val keyFile = k.file ?: if (p.device.perServerKeys) {
            // With hostname "web1" this writes ~/.ssh/libreadmin-web1.pub, holding the key line
            // followed by " libreadmin".
            val path = "${p.local.home()}/.ssh/libreadmin-$hostname.pub"
            p.local.writeText(path, k.line + " libreadmin\n")
            path
        } else {
            null
        }

        var at = SshTo.Address(ip, 22, "root", knownRescue)
        val who = SshWho.Key(k.line, keyFile)
        val hp = host
        var helper: Helper? = null
        var erased = false

        try {
            enc(1)
            // A fresh rescue system brings a new host key, so the stored one is dropped unless the
            // rescue system is being reused.
            if (opts?.rescueReady != true) p.local.delete(knownRescue)
            if (!hp.encryptsFromHelper) {
                if (opts?.rescueReady == true) {
                    // The server is already in its rescue system; reuse the address found for it.
                    rescueSupplied = null
                    at = rescueAt ?: at
                } else {
                    val (addr, err) = rescueOn(sv, ip, k)
                    if (err != null) {
                        failEnc(err)
                        return
                    }
                    at = addr ?: at
                }
            } else {
                val started: Helper = try {
                    withContext(p.io) { startHelper(hp, k) }
                } catch (e: Exception) {
                    // Keeps the text after the first ": ", so "Error: quota" gives " (quota)"; a
                    // message without ": " adds nothing.
                    val detail = e.message?.substringAfter(": ", "")
                        ?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    failEnc("${hp.name} would not start the helper server$detail. Nothing was erased.")
                    return
                }
                helper = started
                c.expectOffline(sv.id)
                at = SshTo.Address(started.ip, 22, "root", knownRescue)
                if (!waitPort(started.ip, 22, true)) {
                    failEnc("The helper server did not come up in time. It is deleted again; start again.")
                    return
                }
                encMessage = ""
            }

            // The probe prints LIBREADMIN_OK once the rescue system lets our key in.
            enc(2)
            val probe = withContext(p.io) { probeKeyLogin(this@Wizard, at, who) }
            // Without the probe marker, going on needs a password route: a provider that emails
            // one, or a login the provider showed.
            if (!probe.out.contains("LIBREADMIN_OK") && !hp.emailsRescuePassword && rescueSupplied == null) {
                failEnc("The rescue system did not accept your SSH key. Start again, and check the key you picked is the one in your agent.")
                return
            }
            if (!probe.out.contains("LIBREADMIN_OK")) {
                // The key is put in place with the rescue password: one the provider showed, or one the user types.
                val given = rescueSupplied?.password
                val pw = if (given != null) {
                    // The shown login is used once; a later run must supply a new one or ask.
                    rescueSupplied = null
                    given
                } else {
                    val known = p.local.readText(knownRescue).orEmpty()
                    val fp = if (known.isNotBlank()) withContext(p.io) { rescueFingerprint(this@Wizard, known) } else null
                    if (fp != null) {
                        encMessage = "The rescue system's fingerprint is $fp. Type its emailed password only if you expect this server."
                    }
                    wantsRescuePassword = true
                    encPhase = Phase.NEEDS_INPUT
                    // rescuePw must be set before this point; the run suspends here until the
                    // user's entry completes it.
                    val entered = rescuePw!!.await()
                    encPhase = Phase.RUNNING
                    entered
                }
                val ok = putKeyWithPassword(sv, at, k, pw)
                // null means the terminal never started; false means the password was refused.
                if (ok == null) {
                    failEnc("The built-in terminal could not start.")
                    return
                }
                if (!ok) {
                    failEnc(
                        if (given != null) {
                            "The rescue login ${hp.name} showed was not accepted. Start again."
                        } else {
                            "The rescue password was not accepted. Look in the email ${hp.name} sent for the newest one, then start again."
                        },
                    )
                    return
                }
            }

            // A provider may report a rescue system that is not fit for the job.
            hp.rescueProbe?.let { cmd ->
                val look = withContext(p.io) { lookRescue(at, who, cmd) }
                val problem = hp.rescueProblem(look.out)
                if (problem != null) {
                    // A failing recovery is ignored so the provider's problem is still the message
                    // shown.
                    runCatching { withContext(p.io) { recoverRescue(hp) } }
                    failEnc(problem)
                    return
                }
            }

            // Without a helper, disks that already look encrypted are not erased unless asked to.
            if (helper == null && opts?.eraseAnyway != true) {
                val look = withContext(p.io) { countLuksVolumes(this@Wizard, at, who) }
                // Only the first output line counts; empty or non-numeric output is taken as zero,
                // and the erase goes on.
                val count = look.out.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull() ?: 0
                if (count > 0) {
                    failEnc("The disks already look encrypted, so nothing was erased. If an earlier set-up was interrupted, open the server's page and unlock it.")
                    return
                }
            }

            // Only a zero exit counts as copied.
            val copy = withContext(p.io) { uploadScriptAndKey(this@Wizard, at, who, script, k) }
            if (copy.exit != 0) {
                failEnc("Couldn't copy the script to the rescue system.")
                return
            }
            withContext(p.io) { finishCopy(at, who) }

            enc(3)
            // The password may have been wiped meanwhile; nothing is typed without it.
            val pw = diskPw ?: run {
                failEnc("The disk password is gone. Start again.")
                return
            }
            val seen = StringBuilder()
            var consumed = 0
            var typed = 0
            val remote = Encrypt.scriptArgs(
                hostname,
                rescueRootOk = helper != null || opts?.rescueConfirmed == true,
                disk = opts?.disk,
                secondDisk = opts?.secondDisk,
                net = opts?.net,
                mirror = opts?.mirror ?: false,
            ).joinToString(" ")
            var tooMany = false
            val driven =
                runDriven(
                    sv,
                    "Encrypting $serverName",
                    SshCall(at, who, remote, pty = true),
                ) { chunk, ref ->
                    seen.append(chunk)
                    // Only output not looked at yet can hold a new prompt.
                    if (Encrypt.asksPassword(seen.substring(consumed))) {
                        // Everything seen so far is marked as used, so a prompt already answered
                        // is never answered again, even when it arrives split across chunks.
                        consumed = seen.length
                        // Up to four prompts get the password; a fifth closes the session instead,
                        // and tooMany turns the exit into a repeat-prompt failure.
                        if (++typed > 4) {
                            tooMany = true
                            ref.session?.close()
                        } else {
                            ref.session?.typeLine(pw)
                        }
                    }
                }
                    ?: run {
                        failEnc("The built-in terminal could not start.")
                        return
                    }
            if (tooMany) {
                failEnc("The script kept asking for the password, so it was stopped. The disk may be half set up; start again.")
                return
            }
            if (driven != 0) {
                failEnc(Encrypt.exitWords(driven))
                return
            }

            if (saveDiskPassword) {
                // Kept only if the store reads back exactly what was saved.
                val kept = runCatching {
                    // The counter is bumped after any save that returns, whatever it returned; an
                    // exception counts as not kept.
                    c.secrets.save(SecretKind.DISK_PASSWORD, sv.id, String(pw)).also { c.secretsRev++ } &&
                        c.secrets.get(SecretKind.DISK_PASSWORD, sv.id) == String(pw)
                }.getOrDefault(false)
                if (!kept) {
                    diskPasswordNotSaved = true
                    c.say("The disk password could NOT be kept by LibreVault. Write it down now: without it the disk cannot be opened.", true)
                }
            }

            // The summary file on the server comes first; the captured terminal output is the fallback.
            val fromFile = withContext(p.io) { readSummaryFile(this@Wizard, at, who) }
            // Either parse returning null falls through to the next source, and the run stops only
            // when both fail.
            val summary0 = Encrypt.parseSummary(fromFile.out) ?: Encrypt.parseSummary(seen.toString()) ?: run {
                failEnc("The script finished, but its summary could not be read. The server is encrypted; look at the terminal.")
                return
            }
            // With a helper, the server's own address replaces the one in the summary.
            val sum = if (helper != null) summary0.copy(ip) else summary0
            summary = sum

            enc(4)
            writeShortcuts(sv, sum, k, keyFile)
            if (opts?.stopAfterScript == true) {
                summary = sum
                encPhase = Phase.DONE
                encMessage = "The disk is encrypted."
                return
            }
            // A false result means the step has already reported its own failure.
            if (!backToDiskAndUnlock(sv, sum, pw, helper, true) { erased = true }) return
        } finally {
            // Runs on every return and on exceptions, so the disk and rescue passwords are wiped
            // however the run ends.
            wipeSecrets()
            // A helper that is still around is deleted, even when the run was cancelled.
            val hl = helper
            // erased is set by backToDiskAndUnlock once it has dealt with the helper, so it is not
            // deleted a second time here.
            if (hl != null && !erased) {
                // NonCancellable lets the deletion run when the run was cancelled; a cancelled
                // coroutine would otherwise throw here before the helper was deleted.
                withContext(NonCancellable) { eraseHelper(hp, hl) }
            }
        }
    }

    /**
     * Switch the server back to its disk, wait for its unlock prompt and unlock it with [pw].
     * Without a password the unlock panel is opened and left for the user to type in.
     */
    internal suspend fun backToDiskAndUnlock(
        sv: Server,
        sum: EncryptSummary,
        pw: CharArray?,
        helper: Helper?,
        showWizard: Boolean,
        onlyIfRescue: Boolean = false,
        onHelperDone: () -> Unit = {},
    ): Boolean {
        val hp = host
        // With onlyIfRescue, the server may already be on its way back to disk; then
        // the switch below is skipped.
        var moved = false
        if (onlyIfRescue) {
            // If promptUp reports true, the switch back to disk and the deletion of the rescue
            // entry are both skipped.
            moved = withContext(p.io) { promptUp(sum) }
        }
        if (!moved) {
            try {
                withContext(p.io) { switchBackToDisk(helper, hp, onHelperDone) }
            } catch (_: Exception) {
                failEnc("Encrypted, but ${hp.name} would not switch the server back to its disk. Do that in the ${hp.name} panel, then unlock it from its page.")
                return false
            }
            // Back on its disk, the stored rescue entry is no longer needed.
            p.local.delete(knownRescue)
        }
        enc(5)
        if (!waitPort(sum.ip, sum.unlockPort, true)) {
            failEnc("Encrypted, but the server did not come back asking for its password. Look at its console.")
            return false
        }
        // pin returns null when the printed fingerprints match, and the run continues. Any fault
        // ends it. With no printed fingerprints the check is skipped.
        sum.unlockFingerprints.takeIf { it.isNotEmpty() }?.let { printed ->
            val fault = pin(sum.ip, sum.unlockPort, printed, SshAt.UNLOCK) ?: return@let null
            failEnc(fault)
            return false
        }
        enc(6)
        // The server is looked up again by id, because the list may have changed during the long
        // waits above.
        val fresh = controller.servers.firstOrNull { it.id == sv.id }
        if (fresh == null) { failEnc("The server was removed."); return false }
        if (showWizard) controller.screen = Screen.Wizard
        controller.openUnlock(fresh)
        // Without a password this still returns true, with the phase left at NEEDS_INPUT rather
        // than DONE.
        if (pw == null) {
            controller.unlockPanel?.takeIf { it.serverId == fresh.id }
                ?.remember = controller.secretsAvailable
            encPhase = Phase.NEEDS_INPUT
            encMessage = "typed"
            return true
        }
        controller.submitUnlockChars(fresh, pw)
        if (!waitUnlocked(fresh)) {
            failEnc("The disk did not unlock. Open the server's page and use Unlock.")
            return false
        }
        sum.sshFingerprints.takeIf { it.isNotEmpty() }?.let { printed ->
            val fault = pin(sum.ip, sum.sshPort, printed, SshAt.MAIN) ?: return@let null
            failEnc(fault)
            return false
        }
        controller.forgetExpectedOffline(sv.id)
        controller.check(fresh)
        // Setting encAt to the step count marks every encryption step as complete.
        encAt = encryptSteps.size
        encPhase = Phase.DONE
        encMessage = "The disk is encrypted and unlocked."
        controller.markMade(sv.id, "encrypt")
        checkpoint(WStep.INSTALL)
        // End the provider session; a failure here is ignored.
        runCatching { hp.endSession() }
        return true
    }

    /** Start the background work to unlock a server after its disk-encryption boot. */
    internal fun startUnlockAfterScript(
        sv: Server,
        sum: EncryptSummary,
        pw: String?,
    ) {
        // A second start while a run is in progress is ignored, so only one encJob runs at a time.
        if (encPhase == Phase.RUNNING) return
        diskPw = pw?.toCharArray()
        encPhase = Phase.RUNNING
        // Progress resumes at step 4; backToDiskAndUnlock advances it to 5 and 6, and finally to
        // the last step.
        encAt = 4
        encMessage = ""
        encJob = controller.scope.launch { unlockAfterScript(sv, sum) }
    }

    /**
     * Wait up to four minutes for a server to report Unlocked.
     *
     * When the unlock panel shows this server, its phase decides the result. Otherwise the
     * server's reachability decides it at once.
     */
    private suspend fun waitUnlocked(s: Server): Boolean {
        var elapsed = 0L
        while (true) {
            if (elapsed > 240_000L) return false
            val panel = controller.unlockPanel
            if (panel != null && panel.serverId == s.id) {
                when (panel.phase) {
                    UnlockPhase.ONLINE -> return true
                    // A wrong password or a changed host key ends the wait.
                    UnlockPhase.WRONG,
                    UnlockPhase.FAILED,
                    UnlockPhase.CHANGED_KEY,
                    UnlockPhase.NEW_KEY,
                    -> return false
                    else -> {}
                }
            } else {
                // Without a panel for this server, go by its reachability.
                return controller.reach[s.id] == Reach.ONLINE
            }
            // The wait is capped at 500 ms and floored at 1 ms, so a zero or negative pollMs
            // cannot busy-loop. At 500 ms the 240,000 ms limit allows about 480 checks.
            val step = minOf(pollMs, 500L).coerceAtLeast(1L)
            delay(step)
            elapsed += minOf(pollMs, 500L).coerceAtLeast(1L)
        }
    }

    internal suspend fun pin(ip: String, port: Int, printed: List<String>, at: SshAt): String? {
        val known = c.ssh.knownHostsPath(at)

        val out = withContext(p.io) { scanPinHostKeys(ip, port) }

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
            val aliased = p.device.hasSshConfig && keyFile != null && !includeMissing
            c.servers[i] = c.servers[i].copy(
                host = sum.ip,
                sshUser = sum.sshUser,
                sshPort = sum.sshPort,
                sshAlias = if (aliased) sum.alias else null,
                unlock = when {
                    !sum.unlockEnabled -> null
                    aliased -> Unlock(alias = sum.alias + "-unlock")
                    else -> Unlock(host = sum.ip, port = sum.unlockPort, user = sum.unlockUser)
                },
                sshNames = if (p.device.hasSshConfig && keyFile != null)
                    listOfNotNull(
                        SshName(name = sum.alias),
                        if (sum.unlockEnabled) SshName(name = sum.alias + "-unlock", kind = "unlock") else null,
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
                sshAlias = sum.alias,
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
        // Under bash with pipefail, so a download that fails fails the pipe, not only bash's exit.
        val remote = "bash -o pipefail -c " + MoveCli.quote("if [ \"\$(id -u)\" = 0 ]; then $root; else $cmd; fi")
        val seen = StringBuilder()
        checkpoint(WStep.INSTALL)

        c.scope.launch { runZalvoTixInstall(s, remote, seen) }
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
        val remote = "bash -o pipefail -c " + MoveCli.quote("if [ \"\$(id -u)\" = 0 ]; then command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; $cmd; else $cmd; fi")
        val seen = StringBuilder()

        c.scope.launch { runBackupServerInstall(s, remote, seen) }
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

}

// runs one command in the rescue system
private fun rescueShellBody(wizard: Wizard, at: SshTo.Address, who: SshWho, cmd: String, timeoutMs: Int): RunResult =
    wizard.c.ssh.run(SshCall(at, who, cmd, timeoutMs = timeoutMs))
