package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Purchase
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer

class Wizard(internal val controller: Controller) {

    companion object

    val hub = controller.hub
    /** The host being set up in this run. */
    internal val host: HostingProvider get() = controller.host

    var step by mutableStateOf(WStep.WHERE)
    /** Whether this run orders a new server rather than using an existing one. */
    var buying by mutableStateOf(false)

    // -- buy flow ----------------------------------------------------------
    /** The shop catalogue; catalogueBusy and catalogueError track its loading,
     *  catalogue stays null until a load succeeds. */
    var subsidiary by mutableStateOf("EU")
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

    val installSteps: List<String> = emptyList()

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
        controller.scope.launch { runBuyNow(hp, hb, q, publicKey) }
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

    /** Links the remote server to a saved server, updating the existing one or adding a new one. */
    fun adopt(r: RemoteServer) {
        val prov = hub.providerOf(r) ?: return
        remoteId = r.id
        val existing = hub.linked(r)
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
                ip = r.ip ?: "",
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

}
