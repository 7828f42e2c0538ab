package org.zalvotix.admin.install

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.NewServerSafety
import org.zalvotix.admin.app.RestorePage
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.SetupRun
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SetupDraft
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The installer: walks the pages of a Path from [Paths], asking each Step in
 * [Steps] what is already true, and keeps the answers given along the way.
 */

class Installer(internal val c: Controller) {

    companion object {
        const val MANUAL = "manual"

        val DOMAIN_PAGES = listOf("domainhave", "domaincompany", "domainconnect", "domainplan")

        /** Pages a setup may be left on and resumed from later. */
        val SAVABLE = setOf("start", "have", "wantdomain", "provider") + DOMAIN_PAGES

        /**
         * Which DNS connection answers the manage-DNS question. An explicit
         * choice wins, including "manual", which means "I manage DNS myself".
         * An unanswered question, or "same", falls back to the hosting provider.
         */
        fun dnsChoice(saved: String?, hosting: String): String =
            if (saved != null && saved != "same") saved else hosting
    }

    /** The Path being walked, or null when the pages stand on their own. */
    var path: PathId? by mutableStateOf(null)

    /** Which kind of thing is being added. */
    var kind: AddKind? by mutableStateOf(null)

    /** Guards the purchase of a new server. */
    val safety = NewServerSafety(c)

    /**
     * Putting Libre Portal on a server, owned once and shared by every page
     * that does it.
     */
    val run = SetupRun(c)

    /** The page stack while walking a Path. */
    val stack = mutableStateListOf<String>()

    /** Which server is being set up: one bought or one picked. */
    var serverId: String? by mutableStateOf(null)

    /** Which provider the bought server comes from, as its catalogue id. */
    var provider by mutableStateOf("ovh")
    /**
     * An id missing from the catalogue is shown as "OVH".
     */
    val providerName: String get() = ProviderCatalogue.all.firstOrNull { it.id == provider }?.name ?: "OVH"

    /**
     * The domain steps. What the person asked for, never what was done about
     * it: applying a domain is [applyDomain]'s work.
     */
    var wantDomain by mutableStateOf<String?>(null)
    var wantDns by mutableStateOf<String?>(null)
    var wantMove by mutableStateOf(false)

    /** Whether the domain is used outside the new server too. */
    var outsideUse by mutableStateOf(true)

    /** A new server's domain answers, as one unit. */
    val choice = DomainChoice()

    /** What was learned about the domain, and what was done about it. */
    var facts by mutableStateOf<DomainFacts?>(null)
    var detecting by mutableStateOf(false)
    var buying by mutableStateOf(false)
    /** Which of the server's own addresses will be given, or "none". */
    var addressPick by mutableStateOf<String?>(null)
    var buyDns by mutableStateOf<String?>(null)

    /** Applying the domain: "", "working", "move", "manual", "done", or an error in words. */
    var domainState by mutableStateOf("")
    /** One page opened on its own, from a server or an offer. */
    var single by mutableStateOf(false)
    /** Who asked for this page; handed to the steps. */
    var requester by mutableStateOf<String?>(null)

    /** Answers kept by the pages themselves while a Path is walked. */
    val draft = mutableStateMapOf<String, String>()

    /** Where Return goes when this ran from inside a server. */
    private var returnTo: String? = null

    /** A screen this ran on top of. */
    private var returnScreen: Screen? = null

    /** The server whose move rented this one; finishing goes back to that move. */
    private var moveReturn: String? = null

    /** The lost server whose restore rented this one; finishing goes back to its restore. */
    private var restoreReturn: String? = null

    private var returnSection = ServerSection.SETUP
    /** The domain-through-wizard flow: the server the domain is added to. */
    var domainServer by mutableStateOf<Server?>(null)

    /**
     * A Path paused while another thing gets done, such as a backup that
     * needs a server first. When that thing finishes, the parent is put back
     * and carries on where it stopped.
     */
    var parent: Parent? by mutableStateOf(null)

    /** A backup brought onto a server by finishing BACKUP_OWN, so it can be handed back. */
    var madeBackup by mutableStateOf<String?>(null)

    /** What the last domain setup did on the server, in words. */
    val domainNotes = mutableStateListOf<String>()

    val page get() = stack.lastOrNull() ?: "start"
    val active get() = stack.isNotEmpty()

    /**
     * The server is taken in this order: the one set here, then the wizard's server on a fresh
     * Path, then the selected server, but that last one only on HAVE_LP. With none of these, the
     * steps get a null server.
     */
    fun ctx() = StepCtx(c, serverId ?: (if (path.fresh) c.wizard.serverId else null)
        ?: (if (path == PathId.HAVE_LP) c.selected else null), path, requester, false)

    /** The server this setup is about. */
    fun subject() = (parent?.serverId ?: serverId ?: (if (path.fresh) c.wizard.serverId else null)
        ?: c.selected)
        ?.let { id -> c.servers.firstOrNull { it.id == id } }

    /**
     * A Path paused by a second one begun inside it. Its pages run in this
     * same stack, and [parent] says the second one finishes by going back to
     * the first rather than by leaving.
     */
    class Parent(val path: PathId?, val stack: List<String>, val serverId: String?)

    /**
     * Pauses the current Path and starts buying a server for a backup;
     * finishing that puts the paused Path back.
     */
    fun openBackupServerPath() {
        val mover = subject()?.id
        /**
         * The stack is copied because it is cleared just below. Without the copy, the parent would
         * keep a reference to an empty list.
         */
        parent = Parent(path, stack.toList(), mover)
        path = PathId.BACKUP
        serverId = null
        madeBackup = null
        stack.clear()
        stack.add("provider")
        // The provider screen reads the wizard, not this.
        c.wizard.start(); c.wizard.chooseBuy(); c.wizard.forBackup = true
        c.screen = Screen.Doors
    }

    /**
     * Pauses the current Path and puts a backup on a server that already
     * exists, so nothing is bought.
     */
    fun openBackupServerOn(s: Server) {
        // Behind the VPN gate as a whole, as open() is, so the open() inside wizard.start() runs
        // before this path is set and does not reset it afterwards.
        if (c.vpnStepBlocked()) { c.afterVpnGate { openBackupServerOn(s) }; return }
        // subject() is read here, before serverId is overwritten with the backup server.
        parent = Parent(path, stack.toList(), subject()?.id)
        c.wizard.start(); c.wizard.forBackup = true
        c.wizard.serverId = s.id; c.wizard.serverName = s.name
        path = PathId.BACKUP_OWN
        serverId = s.id
        madeBackup = s.id
        stack.clear()
        stack.add("bsinstall")
        c.screen = Screen.Doors
    }

    /** Buys a new server for the chosen kind. */
    fun makeOne(k: AddKind) = choose(when (k) {
        AddKind.EVERYTHING -> PathId.BUY
        AddKind.MAIL -> PathId.MAIL
        AddKind.BACKUPS -> PathId.BACKUPS
    }).let {}

    /** Uses a server that is already there for the chosen kind. */
    fun useOne(k: AddKind) {
        if (k == AddKind.EVERYTHING) go("have") else go("kindhave")
    }

    /** Uses the given server for mail or backups. */
    fun useFor(k: AddKind, s: Server?) {
        // This is set before choose, so skip-when-done checks made while choosing the first page
        // run against this server.
        if (s != null) serverId = s.id
        choose(if (k == AddKind.MAIL) PathId.MAIL_USE else PathId.BACKUPS_USE)
        if (s != null) {
            serverId = s.id
            // The wizard fields are written after choose, because choose calls c.wizard.start()
            // first.
            c.wizard.serverId = s.id; c.wizard.serverName = s.name
        }
        // A server already running Libre Portal skips the install page.
        if (k == AddKind.MAIL && page == "install" && s?.runsZalvoTix == true) {
            // The install page is replaced rather than stacked, so Back does not return to it.
            stack.removeAt(stack.lastIndex)
            go("mailinstall")
        }
    }

    /** One page from an offer: weave this offer into the target. */
    fun openOffer(o: LinkOffer) {
        reset()
        single = true
        kind = o.kind
        serverId = o.source.id
        returnTo = o.source.id
        returnSection = ServerSection.OVERVIEW
        c.wizard.serverId = o.source.id; c.wizard.serverName = o.source.name
        draft["offer"] = o.key
        draft["target"] = o.target.id
        stack.add("linkoffer")
        c.screen = Screen.Doors
    }

    /** Put the paused Path back, exactly as it stopped. */
    private fun restoreParent() {
        val p = parent ?: return
        parent = null
        c.wizard.forBackup = false
        path = p.path; serverId = p.serverId
        stack.clear(); stack.addAll(p.stack)
        c.screen = Screen.Doors
    }

    fun ctxFor(s: Server) = StepCtx(c, s.id, null, null)

    /** Up from the home screen. What the person wants is decided there. */
    fun open() {
        // While the VPN step is blocked, open() is re-run once the gate is passed, and nothing is
        // reset before then.
        if (c.vpnStepBlocked()) { c.afterVpnGate { open() }; return }
        reset()
        stack.add("start")
        c.screen = Screen.Doors
    }

    /** The same start, from a door made for one kind. */
    fun openKind(k: AddKind) {
        if (c.vpnStepBlocked()) { c.afterVpnGate { openKind(k) }; return }
        reset()
        stack.add("start")
        kind = k
        stack.add("kindwhere")
        c.screen = Screen.Doors
    }

    /**
     * Rent a server to move onto. The domain will live on the new server, so
     * the outside-use question is answered here and its page is skipped.
     */
    fun openRentForMove(fromServerId: String) {
        if (c.vpnStepBlocked()) { c.afterVpnGate { openRentForMove(fromServerId) }; return }
        reset()
        moveReturn = fromServerId
        outsideUse = false
        addressPick = "none"
        stack.add("start")
        choose(PathId.RENT)
        // choose may already have skipped to "provider". Otherwise the outside-use page is dropped
        // from the stack and "provider" is pushed on top.
        if (stack.lastOrNull() != "provider") {
            stack.removeAll { it == "wantdomain" }
            go("provider")
        }
    }

    /** Rent a new server to restore a lost one onto. Same idea as a move. */
    fun openRentForRestore(lostId: String) {
        if (c.vpnStepBlocked()) { c.afterVpnGate { openRentForRestore(lostId) }; return }
        reset()
        restoreReturn = lostId
        outsideUse = false
        addressPick = "none"
        stack.add("start")
        choose(PathId.RENT)
        if (stack.lastOrNull() != "provider") {
            stack.removeAll { it == "wantdomain" }
            go("provider")
        }
    }

    /** Finish a new rental into the lost server's restore form. */
    private fun backToRestore(): Boolean {
        val from = restoreReturn ?: return false
        restoreReturn = null
        val lost = c.servers.firstOrNull { it.id == from } ?: return false
        c.serverRestore.open(lost)
        c.serverRestore.page = RestorePage.NEW
        return true
    }

    /** Finish a bought server into the move, with it as the destination. */
    private fun backToMove(): Boolean {
        val from = moveReturn ?: return false
        moveReturn = null
        val old = c.servers.firstOrNull { it.id == from } ?: return false
        c.serverMove.open(old)
        return true
    }

    /** Add a domain to an EXISTING server through the same wizard. */
    fun openDomainFlow(s: Server) {
        reset()
        single = true
        returnTo = s.id
        returnSection = ServerSection.DOMAINS
        domainServer = s
        // A server not at OVH keeps the provider as it was after reset, which is "ovh".
        provider = if (s.provider.type == ProviderType.OVH) "ovh" else provider
        stack.add("domainhave")
        c.screen = Screen.Doors
    }

    /**
     * Records the setup so it can be resumed, as long as every page on the
     * stack is one that may be saved; otherwise any saved one is dropped.
     */
    private fun saveDraft() {
        if (single || stack.isEmpty()) return
        // A stack holding any page outside SAVABLE is never recorded, and any older record is
        // removed.
        if (!stack.all { it in SAVABLE }) { clearDraft(); return }
        val now = SetupDraft(
            path = path?.name, stack = stack.toList(),
            provider = provider, domain = choice.domain, dns = choice.dns, move = choice.move,
            at = c.p.now()
        )
        val before = c.settings.setupDraft
        // Equality ignoring the time.
        if (before == now.copy(at = before?.at ?: now.at)) return
        c.updateSettings(c.settings.copy(setupDraft = now))
    }

    private fun clearDraft() {
        if (c.settings.setupDraft == null) return
        c.updateSettings(c.settings.copy(setupDraft = null))
    }

    fun discardDraft() { clearDraft() }

    /**
     * Put the recorded setup back where it stopped, by replaying the Path and
     * then the saved pages.
     */
    fun resumeDraft() {
        val d = c.settings.setupDraft ?: return
        // A saved Path name that no longer matches any PathId is replayed as no Path.
        val p = d.path?.let { n -> PathId.values().firstOrNull { it.name == n } }
        reset()
        stack.add("start")
        provider = d.provider
        choice.domain = d.domain; choice.dns = d.dns; choice.move = d.move
        if (p != null) {
            choose(p)
            // The saved stack begins with "start" and the Path's first page, which choose has
            // already pushed, so two are dropped. Without a Path only "start" is dropped. Each
            // go() re-records the draft.
            for (pg in d.stack.drop(2)) go(pg)
        } else for (pg in d.stack.drop(1)) go(pg)
        c.screen = Screen.Doors
    }

    /** Open one step from the checklist, on the server it is about. */
    fun openStep(s: Server, stepId: String, from: ServerSection = ServerSection.SETUP) {
        reset()
        serverId = s.id
        single = true
        returnTo = s.id
        returnSection = from
        if (c.selected != s.id) c.select(s.id)
        c.section = from
        stack.add(stepId)
        c.screen = Screen.Doors
    }

    /** Pick a paused install up at the step it stopped on. */
    fun resume(step: String) {
        reset()
        path = PathId.RENT
        serverId = c.wizard.serverId
        stack.add("start")
        when (step) {
            "REINSTALL" -> { draft["how"] = "fresh"; draft["eraseAsk"] = "1"; stack.add("rentchoice") }
            else -> stack.add(if (step == "INSTALL") "install" else "safety")
        }
        // This opens on the Wizard screen, not Doors.
        c.screen = Screen.Wizard
    }

    /** Show pages without walking a Path through them. */
    fun showPage(on: PathId?, vararg pages: String) { reset(); path = on; stack.addAll(pages); c.screen = Screen.Doors }

    private fun reset() {
        kind = null
        // A backup picked along the way is dropped too.
        parent = null; madeBackup = null; c.wizard.forBackup = false
        path = null; serverId = null
        single = false
        returnTo = null
        requester = null
        returnScreen = null; moveReturn = null; restoreReturn = null
        returnSection = ServerSection.SETUP
        domainServer = null
        // Page drafts do not outlive the Path that wrote them.
        draft.clear()
        facts = null; detecting = false; outsideUse = true; addressPick = null; buyDns = null
        safety.reset()
        run.reset()
        provider = "ovh"
        wantDomain = null; wantDns = null; wantMove = false
        choice.domain = ""; choice.dns = null; choice.move = false
        domainState = ""
        stack.clear()
        // Drops any pairing in progress.
        c.pair.reset()
    }

    /**
     * The draft is recorded after every forward step.
     */
    fun go(id: String) { stack.add(id); saveDraft() }

    fun choose(p: PathId) {
        path = p
        when (p) {
            PathId.BUY -> { c.wizard.start(); c.wizard.chooseBuy() }
            PathId.MAIL -> { c.wizard.start(); c.wizard.chooseBuy() }
            // This flag is the difference between buying a server and buying
            // a backup host.
            PathId.BACKUPS -> { c.wizard.start(); c.wizard.chooseBuy(); c.wizard.forBackup = true }
            // The host already exists, so there is nothing to buy: pick it.
            PathId.MAIL_USE -> { c.wizard.start(); c.wizard.forBackup = false }
            PathId.BACKUPS_USE -> { c.wizard.start(); c.wizard.forBackup = true }
            PathId.RENT -> { c.wizard.start(); c.wizard.chooseExisting() }
            else -> c.pair.reset()
        }
        c.screen = Screen.Doors
        val def = Paths.of(p) ?: return
        // This is the first page whose step is not already satisfied. When every page is
        // skippable, the first page is shown anyway.
        go(def.pages.firstOrNull { !(it.skipWhenDone && stepDone(it)) }?.id ?: def.pages.first().id)
    }

    private fun stepDone(p: Page): Boolean {
        val st = p.step?.let { Steps.byId[it] } ?: return false
        val x = ctx()
        // A step that does not apply counts as done, so its page is skipped too. A page with no
        // step, or an unknown one, is never done.
        return st.detect(x) is StepStatus.Done || !st.applies(x)
    }

    /**
     * The last page on the stack that belongs to the current Path; "pair-code"
     * counts as "pair-link".
     */
    private fun anchor(): String? {
        val def = Paths.of(path) ?: return stack.lastOrNull()
        // Pages opened off the Path are passed over, so next() continues from the last page that
        // is on it. After "pair-code", the Path goes on as if from "pair-link".
        val onPath = stack.lastOrNull { s -> def.pages.any { it.id == s } || s == "pair-code" }
        return if (onPath == "pair-code") "pair-link" else onPath
    }

    /**
     * Finishes the domain pages. For an existing server the domain is added
     * now; otherwise the answer is kept for [applyDomain] and the Path goes on.
     */
    fun domainDone() {
        domainServer?.let { s ->
            val d = choice.domain.trim().lowercase().trimEnd('.')
            val dns = choice.dns
            // Without a domain and a DNS choice, nothing is added, but the flow still leaves.
            if (d.isNotBlank() && dns != null) {
                c.domains.addDomain(s, d, dns, choice.move)
            }
            leave(); return
        }
        // A blank domain, or one with no DNS choice, is kept as no domain, and the DNS and move
        // answers are then cleared with it.
        wantDomain = choice.domain.trim().lowercase().trimEnd('.').ifBlank { null }?.takeIf { choice.dns != null }
        wantDns = if (wantDomain == null) null else choice.dns
        wantMove = wantDomain != null && choice.move
        // The domain pages are popped off the top so that Back from the following page does not
        // land inside them.
        while (stack.isNotEmpty() && page in DOMAIN_PAGES) stack.removeAt(stack.lastIndex)
        next()
    }

    /** Where in the domain flow the current page sits, as (place, count). */
    fun domainStage(): Pair<Int, Int>? {
        // For example, "domaincompany" gives (2, 4). A page outside the flow gives null.
        val at = DOMAIN_PAGES.indexOf(page).takeIf { it >= 0 } ?: return null
        return Pair(at + 1, DOMAIN_PAGES.size)
    }

    /** Done on a page: go on along the Path, or back when the page is not on it. */
    fun advance() {
        val def = Paths.of(path)
        if (single || def == null) leave()
        else if (def.pages.none { it.id == page } && page != "pair-code") back() else next()
    }

    fun next() {
        val def = Paths.of(path)
        if (single || def == null) { leave(); return }
        // When no page on the stack is on the Path, anchor() is null, indexOfFirst gives -1, and
        // the walk starts at the Path's first page.
        var k = def.pages.indexOfFirst { it.id == anchor() } + 1
        // A step already satisfied is not shown.
        while (k < def.pages.size && def.pages[k].skipWhenDone && stepDone(def.pages[k])) k++
        if (k >= def.pages.size) if (parent != null) restoreParent() else leave() else go(def.pages[k].id)
    }

    fun back(): Boolean {
        // An Offsite view open over these pages is closed first, before Back
        // leaves the page.
        val offsite = (page == "offsite" || page == "backups") && c.offsite.open != null
        if (offsite) {
            // "mine" and "invite" step back to "use". Any other view closes.
            c.offsite.open = if (c.offsite.open == "mine" || c.offsite.open == "invite") "use" else null
            return true
        }
        // On the sub-Path's only page, Back resumes the paused parent rather than leaving.
        if (parent != null && stack.size == 1) { restoreParent(); return true }
        // requester belonged to the page being popped.
        if (stack.size > 1) { stack.removeAt(stack.lastIndex); requester = null; saveDraft() }
        else leave()
        return true
    }

    fun leave() {
        safety.abandon()
        parent = null; c.wizard.forBackup = false
        c.offsite.open = null
        // These two are read before being cleared below, because the screen to go back to depends
        // on them.
        val back = returnTo
        val gone = returnScreen
        stack.clear()
        path = null; single = false
        returnTo = null
        requester = null
        returnScreen = null
        domainServer = null
        draft.clear()
        clearDraft()
        c.pair.reset()
        // leave() does not clear these. backToMove and backToRestore clear them themselves and do
        // nothing when they are null.
        val move = moveReturn; val restore = restoreReturn
        // If this ran from a server, go back IN that server; otherwise to Home.
        c.screen = gone ?: Screen.Home
        // This runs before the move or restore is reopened, so that reopening shows on top of the
        // selected server.
        if (back != null) { c.select(back); c.section = returnSection }
        // A sub-rental goes back to the move or restore it was opened from.
        if (move != null) { moveReturn = move; backToMove() }
        if (restore != null) { restoreReturn = restore; backToRestore() }
    }

    /**
     * Put the chosen domain on the NEW server: record it, point it at that
     * server's address, then set the domain up on the server itself.
     */
    suspend fun applyDomain(s: Server, onlyThis: Boolean = false) {
        val d = wantDomain ?: return
        domainState = "working"
        if (!Zone.validDomain(d)) { domainState = "$d is not a domain name."; return }
        // An unanswered or "same" choice uses the hosting provider's id.
        val dns = dnsChoice(wantDns, provider)
        val manual = dns == MANUAL
        val known = c.settings.domains.firstOrNull { it.name == d }
        // The zone is looked up only when DNS is not managed by hand and it is not known yet.
        val zone: String? = if (manual || known?.zone != null) known?.zone
            else withContext(c.p.io) { zoneOf(d, dns) }
        // The zone is added as a managed domain only once.
        if (zone != null && c.settings.domains.none { it.name == zone })
            c.updateSettings(c.settings.copy(domains = c.settings.domains + ManagedDomain(zone, dns)))
        // A domain with no DNS company of its own takes this one.
        val base = known ?: ManagedDomain(d)
        // Under manual DNS no DNS provider is ever recorded for the domain.
        val kept = if (base.dnsProvider == null && !manual) base.copy(dnsProvider = dns) else base
        val settings = if (zone != null) kept.copy(zone = zone) else kept
        c.updateSettings(c.settings.copy(
            domains = c.settings.domains.filterNot { it.name == d } + settings))
        c.domains.link(d, s.id)
        c.domains.refresh(true)
        if (!manual) {
            // A managed move that is still going holds the setup back.
            val plan = c.domains.plans[d]
            if (plan?.mode == "managed" && !c.domains.plans.recordsDone(d)) {
                domainState = "move"
                c.domains.plans.keepChecking(d)
                return
            }
        }
        // Without a public address there is nothing to point the records at, even under manual
        // DNS.
        if (c.dnsWanted.ipOf(s) == null) {
            domainState = "${s.name} has no public address yet, so $d can't point at it. Try again when it has."
            return
        }
        if (manual) {
            // Someone else holds the DNS, so the records are only checked.
            domainState = "manual"
            c.dnsWanted.check(s)
            return
        }
        if (c.domains.host(dns) == null) {
            domainState = c.providers.displayName(dns) + " isn't connected here, so its DNS can't be " +
                "changed yet. Connect it, then try again."
            return
        }
        if (wantMove) {
            domainState = "move"
            c.domains.startMove(d, dns) {
                if (c.domains.plans.recordsDone(d)) applyDomain(s, onlyThis)
            }
            return
        }
        // The records first, then the server's own setup.
        c.domains.startTicks(d)
        val tick = c.domains.tickHandler(d)
        // With onlyThis, only d is applied. With null, the records for every domain on the server
        // are applied.
        val failed = c.dnsWanted.apply(s, tick, if (onlyThis) d else null)
        // The ticks are ended on failure too, marked as unsuccessful.
        c.domains.endTicks(d, failed == null)
        if (failed != null) { domainState = failed; return }
        domainState = "done"
        // An error from the server's own setup replaces "done".
        serverDomain(s, d)?.let { domainState = it }
    }

    /**
     * The domain's setup on one server, not its DNS: writes the domain into a
     * free config slot, makes sure Traefik is installed, turns HTTPS on, and
     * switches the app over. Returns an error in words, or null.
     */
    suspend fun serverDomain(s: Server, d: String): String? {
        // Only for a paired Libre Portal server reachable over SSH.
        if (s.runsZalvoTix != true || s.paired == null || !c.hasSsh(s)) return null
        domainNotes.clear()
        // One read of every domain slot in the server's config.
        val listed = c.caps.run(s,
            "grep -rhs '^CFG_DOMAIN_[1-9]=' /zalvotix-system/configs/ " +
                "2>/dev/null || sudo -n grep -rhs '^CFG_DOMAIN_[1-9]=' " +
                "/zalvotix-system/configs/ 2>/dev/null\ntrue\n", 30
        ).out
        // For example, CFG_DOMAIN_3="example.com" gives 3 to "example.com". When a slot appears in
        // two files, the last one read wins.
        val set = Regex("CFG_DOMAIN_([1-9])=[\"']?([^\"'\\s]*)").findAll(listed)
            .associate { it.groupValues[1].toInt() to it.groupValues[2].lowercase() }
        // A slot already holding the domain is reused, not reported as full.
        val held = set.entries.firstOrNull { it.value == d }?.key
        // This is the lowest slot from 1 to 9 that is missing or blank.
        val slot = held ?: (1..9).firstOrNull { set[it].isNullOrBlank() }
            ?: return "${s.name} has no free place for another domain (nine are in use)."
        if (held != null) domainNotes.add("${s.name} already has $d.")
        else {
            val set = c.caps.run(s, LpCli.scriptSetConfig("CFG_DOMAIN_$slot", d), 120)
            if (set.exit != 0) return "${s.name} did not take the domain $d (exit ${set.exit})."
            domainNotes.add("$d saved on ${s.name}.")
        }
        val installed = c.caps.run(s, LpCli.script(arrayOf("app", "list", "installed"), 60), 90)
        // The word match keeps names like "mytraefik" from counting.
        if (Regex("\\btraefik\\b").containsMatchIn(installed.out)) {
            domainNotes.add("Traefik is on ${s.name} already.")
        } else {
            domainNotes.add("Installing Traefik on ${s.name}.")
            val t = c.caps.run(s, LpCli.script(arrayOf("app", "install", "traefik"), 1500), 1560)
            if (t.exit != 0)
                // The last non-blank output line is appended. trim() drops the trailing space when
                // there is no output.
                return ("Traefik did not install on ${s.name} (exit ${t.exit}). ${t.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }.orEmpty()}").trim()
        }
        val h = c.caps.run(s, LpCli.script(arrayOf("https", "domain", "--yes"), 900), 930)
        if (h.exit != 0)
            return ("${s.name} could not turn on HTTPS for $d (exit ${h.exit}). ${h.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }.orEmpty()}").trim()
        domainNotes.add("HTTPS is on for $d.")
        if (withContext(c.p.io) { serverDomainFollow(s) }) domainNotes.add("This app now uses ${s.name}'s https address.")
        return null
    }

    fun finish() {
        // This is read before parent is cleared. As a last resort it falls back to the newest
        // server in the list.
        val mover = parent?.serverId ?: serverId ?: c.wizard.serverId ?: c.servers.lastOrNull()?.id
        parent = null
        c.wizard.forBackup = false
        stack.clear()
        path = null; single = false
        returnTo = null
        domainServer = null
        draft.clear()
        // Finished means this was never a draft to come back to.
        clearDraft()
        wantDomain = null; wantDns = null; wantMove = false
        choice.domain = ""; choice.dns = null; choice.move = false
        domainState = ""

        c.pair.reset()
        // A server bought for a move goes back to the move, as its destination.
        if (backToMove()) return
        // A server bought for a restore goes back to the restore, as where it comes back.
        if (backToRestore()) { mover?.let { c.serverRestore.rented(it) }; return }
        c.screen = Screen.Home
        if (mover != null) { c.select(mover); c.section = ServerSection.OVERVIEW }
    }

    /** A step reached a place the vault is needed. Say what it holds rather than fail blind. */
    fun needKeeper(@Suppress("UNUSED_PARAMETER") by: String) {
        c.say(LibreVaultNeeded.line(c.secrets.status), true)
    }

    /**
     * Where the person is, in the groups a Path is divided into. Null for
     * single pages and for Paths that show no progress.
     */
    fun progress(): Progress? {
        val def = Paths.of(path) ?: return null
        if (!def.showProgress || single) return null
        // When the current page is not on the Path, no progress is shown.
        val now = def.pages.indexOfFirst { it.id == anchor() }.takeIf { it >= 0 } ?: return null
        val groups = def.pages.map { it.group }.distinct()
        val at = groups.indexOf(def.pages[now].group)
        // For example, with groups [a, b, c] on a page of group b, this gives 2 of 3, "b", and
        // done flags [true, false, false].
        return Progress(at + 1, groups.size, groups[at], groups.mapIndexed { i, _ -> i < at }, groups)
    }
}

/**
 * Each check is an extension on a nullable path, and for null every check is false.
 */
val PathId?.buys get() = this == PathId.BUY || this == PathId.BACKUP || this == PathId.MAIL || this == PathId.BACKUPS
val PathId?.backupKind get() = this == PathId.BACKUP || this == PathId.BACKUPS || this == PathId.BACKUPS_USE
val PathId?.mailKind get() = this == PathId.MAIL || this == PathId.MAIL_USE
val PathId?.fresh get() = buys || this == PathId.RENT
