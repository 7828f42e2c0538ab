package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.app.KindRow
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.PairPhase
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.RunState
import org.zalvotix.admin.install.BuyStep
import org.zalvotix.admin.install.CompanyStep
import org.zalvotix.admin.install.EncryptStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.LookStep
import org.zalvotix.admin.install.PairStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.Paths
import org.zalvotix.admin.install.PickStep
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Steps
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderJob
import org.zalvotix.admin.server.Encrypt

// The add-a-server wizard's own pages, one per page id of the Paths that no other file draws.
// Each puts the existing parts together and drives the installer, the wizard and the install
// steps; InstallerScreen picks them by page id.

/** The hosting companies a server can be ordered or picked from: those [Controller.host] drives. */
private val HOSTS = listOf("ovh", "hetzner-cloud", "upcloud", "contabo", "njalla", "alphavps")

/** "have": the server is already there. Which kind of server it is decides the Path. */
@Composable
fun HavePage(c: Controller) {
    val ins = c.installer
    PageHero(LpIcons.server, "Which server?", "One you already have.")
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        PageRow(LpIcons.globe, "One I rent", "From a hosting company you have an account with.",
            TileTone.BLUE) { ins.choose(PathId.RENT) }
        PageRow(LpIcons.link, "It runs ${Brand.name} already", "Pair this app with it.",
            TileTone.GREEN) { ins.choose(PathId.HAVE_LP) }
        PageRow(LpIcons.terminal, "Another server", "Any server you can reach over SSH.",
            TileTone.PURPLE) { ins.choose(PathId.PLAIN) }
    }
}

/** "wantdomain": whether the new server gets a web address of its own. */
@Composable
fun WantDomainPage(c: Controller) {
    val ins = c.installer
    PageHero(LpIcons.globe, "A web address?", "Your apps can answer at a name of your own.")
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        PageRow(LpIcons.globe, "Use a domain I have", "Point it at the new server.",
            TileTone.BLUE) { ins.go("domainhave") }
        PageRow(LpIcons.skip, "Not now", "You can add one later from the server's Domains.") {
            ins.wantDomain = null; ins.wantDns = null; ins.wantMove = false
            ins.next()
        }
    }
}

/** "domainhave": the domain, and who answers for its DNS. Finishing hands it to [Installer.domainDone]. */
@Composable
fun DomainHavePage(c: Controller) {
    val ins = c.installer
    val ch = ins.choice
    val d = ch.domain.trim().lowercase().trimEnd('.')
    // Looks the domain up once it has been typed; detectDomain drops a stale answer.
    LaunchedEffect(d) {
        if (d.contains('.')) { ins.detecting = true; detectDomain(c, d, ins) }
    }
    PageHero(LpIcons.globe, "Your domain", ins.domainServer?.name)
    LpCard {
        LpField("Domain", ch.domain, { ch.domain = it; ch.error = "" }, Modifier.fillMaxWidth(),
            placeholder = "example.com")
        ins.facts?.takeIf { it.domain == d && !it.failed }?.let { f ->
            VSpace(8)
            f.dnsCompany?.let { NoteLine("Its DNS is at $it", Lp.green, LpIcons.check) }
        }
    }
    // A new server's hosting company can answer for its DNS; the domain then moves there unless it is there already.
    val hosting = if (ins.domainServer == null) ins.providerName else null
    val moves = ins.facts?.takeIf { it.domain == d }?.dnsId?.let { ProviderCatalogue.baseId(it) != ins.provider } ?: false
    LpCard {
        CardTitle(LpIcons.list, "Who changes its records?", null)
        VSpace(6)
        ins.facts?.dnsId?.takeIf { ins.facts?.domain == d }?.let { id ->
            RadioRow(ch.dns == id, c.providers.displayName(id), "Where its DNS is now") { ch.dns = id; ch.move = false }
        }
        if (hosting != null)
            RadioRow(ch.dns == "same", hosting, "The hosting company") { ch.dns = "same"; ch.move = moves }
        RadioRow(ch.dns == Installer.MANUAL, "I do it myself", "The app shows the records to set") {
            ch.dns = Installer.MANUAL; ch.move = false
        }
    }
    if (ch.error.isNotBlank()) NoteLine(ch.error, Lp.red, LpIcons.warn)
    PillButton("Next", LpIcons.arrowRight, {
        if (!d.contains('.')) ch.error = "Type the domain, like example.com."
        else if (ch.dns == null) ch.error = "Choose who changes its records."
        else {
            val id = ch.dns
            // A DNS company that isn't connected here is connected first.
            if (id != null && id != "same" && id != Installer.MANUAL && c.domains.host(id) == null) ins.go("domainconnect")
            else ins.domainDone()
        }
    }, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/** "domainconnect": the domain's DNS company is linked here before the domain is used. */
@Composable
fun DomainConnectPage(c: Controller) {
    val ins = c.installer
    val id = ins.choice.dns ?: return
    val linked = c.domains.host(id) != null
    PageHero(LpIcons.link, "Link ${c.providers.displayName(id)}", ins.choice.domain)
    if (linked) NoteLine("${c.providers.displayName(id)} is linked.", Lp.green, LpIcons.check)
    else PageRow(LpIcons.link, "Link ${c.providers.displayName(id)}",
        "So the app can change ${ins.choice.domain}'s records.", TileTone.BLUE,
        leading = { ProviderLogo(id, 40.dp, c.providers.displayName(id)) }) { c.providers.open(id) }
    PillButton(if (linked) "Next" else "Do this later", LpIcons.arrowRight, { ins.domainDone() },
        Modifier.fillMaxWidth(), if (linked) PillStyle.FILLED else PillStyle.OUTLINED)
}

/** "provider": the hosting company the server is ordered from or picked at. */
@Composable
fun ProviderPage(c: Controller) {
    val ins = c.installer
    val infos = HOSTS.mapNotNull { ProviderCatalogue.byId(it) }.filter { it.builtFor(ProviderJob.SERVERS) }
    PageHero(LpIcons.server, "Hosting company", if (c.wizard.buying) "Where the server is ordered." else "Where the server is rented.")
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        infos.forEach { info ->
            ChoiceRow(null, info.name, info.tagline,
                selected = ins.provider == info.id,
                tags = ProviderTags.pills(info) + listOfNotNull(
                    ("Connected" to Lp.green).takeIf { c.host(info.id).connected }),
                lead = { ProviderLogo(info.id, 36.dp, info.name) },
                flag = info.country,
            ) {
                if (ins.provider != info.id) { ins.provider = info.id; c.wizard.chooseHost() }
                ins.next()
            }
        }
    }
}

/** "company": the hosting account is connected, so there is a price and an order. */
@Composable
fun CompanyPage(c: Controller) {
    val ins = c.installer
    val x = ins.ctx()
    val a = rememberActor(c)
    val st = CompanyStep.detect(x)
    StepHeadCard(CompanyStep, x, st)
    ErrorLine(a)
    if (st is StepStatus.Done) {
        NoteLine(st.note, Lp.green, LpIcons.check)
        StepFooter(c, CompanyStep, x, "Next", skipSolid = true) { ins.advance() }
    } else {
        StepFooter(c, CompanyStep, x, "Connect ${ins.providerName}", LpIcons.link, busy = a.busy) {
            a.run(CompanyStep, x, StepChoice("connect", "Connect"))
        }
    }
}

/** "plan": the size and the place of the server, with its price. Picking one asks for a quote. */
@Composable
fun PlanPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    LaunchedEffect(ins.provider) { if (w.catalogue == null) w.loadCatalogue(false) }
    PageHero(LpIcons.server, "Choose a plan", ins.providerName)
    if (w.catalogueBusy) { NoteLine("Loading the plans…", Lp.muted, LpIcons.clock); return }
    w.catalogueError?.let {
        NoteLine(it, Lp.red, LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { w.loadCatalogue(true) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        return
    }
    if (w.countries.size > 1) {
        ChipRow {
            ChoiceChip("Anywhere", w.country == null) { w.country = null }
            w.countries.forEach { k -> ChoiceChip(k, w.country == k) { w.country = k } }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        w.plans.forEach { pl ->
            val places = pl.places.filter { it.available && (w.country == null || it.country == w.country) }
            val on = w.plan?.code == pl.code
            ChoiceRow(LpIcons.server, pl.name,
                "${pl.cpu} vCPU · ${pl.ramGb} GB RAM · ${pl.diskGb} GB disk",
                selected = on,
                tags = listOf("${Money.format(pl.monthly, pl.currency)} a month" to Lp.amber),
            ) { places.firstOrNull()?.let { pc -> w.pickPlan(pl, pc) } }
            // The plan's places, once it is chosen.
            if (on && places.size > 1) places.forEach { pc ->
                RadioRow(w.place == pc, pc.city, pc.country) { w.pickPlan(pl, pc) }
            }
        }
    }
    if (w.quoteBusy) NoteLine("Asking ${ins.providerName} for the price…", Lp.muted, LpIcons.clock)
    w.quoteError?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    PillButton("Next", LpIcons.arrowRight, { ins.next() }, Modifier.fillMaxWidth(), PillStyle.FILLED,
        enabled = w.quote != null && !w.quoteBusy)
}

/** "confirm": the order, its price and the company's terms. Nothing is bought before both boxes are ticked. */
@Composable
fun ConfirmPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    val x = ins.ctx()
    val a = rememberActor(c)
    val agreed = remember { mutableStateOf(false) }
    val confirmed = remember { mutableStateOf(false) }
    val uri = LocalUriHandler.current
    // A company that puts the key on at the order needs it chosen now.
    LaunchedEffect(Unit) { if (w.keys.isEmpty()) w.loadKeys() }
    val q = w.quote
    val done = BuyStep.detect(x) is StepStatus.Done
    PageHero(LpIcons.server, "Your order", ins.providerName)
    if (q == null && !done) {
        NoteLine("There is no price yet. Choose a plan first.", Lp.amber, LpIcons.warn)
        return
    }
    if (q != null) LpCard {
        CardTitle(LpIcons.server, q.plan.name, "${q.place.city}, ${q.place.country}")
        VSpace(8)
        Text("${q.plan.cpu} vCPU · ${q.plan.ramGb} GB RAM · ${q.plan.diskGb} GB disk",
            color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        Text(q.withTaxText ?: "${Money.format(q.withTax, q.currency)} with tax (${Money.format(q.withoutTax, q.currency)} without)",
            color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
        q.contracts.forEach { (name, url) -> SmallLink(name) { uri.openUri(url) } }
    }
    when {
        w.buyPhase == Phase.RUNNING -> NoteLine(w.buyMessage, Lp.cyan, LpIcons.clock)
        done -> {
            NoteLine(w.buyMessage.ifBlank { "Ordered" }, Lp.green, LpIcons.check)
            PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        }
        else -> {
            CheckRow(agreed.value, "I agree to ${ins.providerName}'s terms") { agreed.value = it }
            CheckRow(confirmed.value, "Order it. This costs real money.") { confirmed.value = it }
            if (w.buyPhase == Phase.FAILED) NoteLine(w.buyMessage, Lp.red, LpIcons.warn)
            ErrorLine(a)
            if (w.orderUnclear) PillButton("Check", LpIcons.refresh, { w.checkOrder() },
                Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            PillButton("Order", LpIcons.check, {
                a.run(BuyStep, x, StepChoice("buy", "Order", values = mapOf(
                    "agreed" to agreed.value.toString(), "confirmed" to confirmed.value.toString())))
            }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = agreed.value && confirmed.value, busy = a.busy)
        }
    }
}

/** "pick": one of the servers in the hosting account. */
@Composable
fun PickServerPage(c: Controller) {
    val ins = c.installer
    val hub = c.wizard.hub
    val x = ins.ctx()
    val a = rememberActor(c)
    LaunchedEffect(ins.provider) { if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote() }
    PageHero(LpIcons.server, PickStep.explain(x).question, PickStep.explain(x).body)
    if (hub.remoteBusy) NoteLine("Looking at your ${hub.provider.name} account…", Lp.muted, LpIcons.clock)
    hub.remoteError?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        hub.remoteList.forEach { r ->
            ChoiceRow(LpIcons.server, r.name.ifBlank { r.id }, listOfNotNull(r.ip, r.specs, r.place).joinToString(" · "),
                selected = c.wizard.remoteId == r.id,
                tags = listOf(r.state to if (r.state.equals("running", ignoreCase = true)) Lp.green else Lp.muted),
            ) {
                a.run(PickStep, x, StepChoice("pick", "Pick", values = mapOf("remoteId" to r.id))) {
                    ins.serverId = it.serverId ?: ins.serverId
                    ins.advance()
                }
            }
        }
    }
    if (!hub.remoteBusy && hub.remoteList.isEmpty())
        NoteLine("No servers in your ${hub.provider.name} account.", Lp.muted, LpIcons.infoCircle)
    ErrorLine(a)
}

/** "rentchoice": keep what is on the rented server, or start it clean. A clean start erases it. */
@Composable
fun RentChoicePage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    val typed = remember { mutableStateOf("") }
    val fresh = ins.draft["how"] == "fresh"
    PageHero(LpIcons.server, "How?", w.serverName)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        ChoiceRow(LpIcons.check, "Keep what is on it", "${Brand.name} goes on beside it.",
            selected = !fresh) { ins.draft["how"] = "keep"; ins.draft.remove("erase") }
        ChoiceRow(LpIcons.refresh, "Start it clean", "A clean system is installed. Everything on it is erased.",
            selected = fresh, tint = Lp.amber) { ins.draft["how"] = "fresh" }
    }
    if (fresh) {
        if (w.inUse()) NoteLine("${w.serverName} looks to be in use.", Lp.amber, LpIcons.warn)
        LpField("Type ${w.serverName} to erase it", typed.value, { typed.value = it }, Modifier.fillMaxWidth())
    }
    PillButton("Next", LpIcons.arrowRight, {
        if (fresh) ins.draft["erase"] = "yes" else ins.draft.remove("erase")
        ins.next()
    }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = !fresh || w.nameMatches(typed.value))
}

/** "install": on a Path with a safety page the whole build runs ([org.zalvotix.admin.app.SetupRun]); else ZalvoTix alone. */
@Composable
fun InstallPage(c: Controller) {
    val ins = c.installer
    if (Paths.of(ins.path)?.pages?.any { it.id == "safety" } == true) SetupRunPage(c) else InstallLpPage(c)
}

/** The build of a new server: its steps as they run, the time left, and Next once it finished. */
@Composable
private fun SetupRunPage(c: Controller) {
    val ins = c.installer
    val run = ins.run
    val steps = if (run.steps.isEmpty()) run.plan() else run.steps
    PageHero(LpIcons.download, "Setting it up", ins.subject()?.name)
    LpCard(highlight = run.running) {
        CardTitle(LpIcons.clock, when {
            run.finished -> "Done"
            run.running -> "About ${run.minutesLeft} min left"
            else -> "${steps.size} steps"
        }, null)
        VSpace(10)
        ProcessRows(steps.map {
            KindRow(it.id, it.title).apply {
                note = it.note
                state = when (it.state) {
                    RunState.DONE -> LinkStep.State.DONE
                    RunState.FAILED -> LinkStep.State.FAILED
                    RunState.NOW -> LinkStep.State.WORKING
                    RunState.PENDING -> LinkStep.State.WAITING
                }
            }
        })
        ShowTerminalButton(c)
    }
    // The rescue system asks for its password while the disk is encrypted.
    if (c.wizard.wantsRescuePassword) SecretAsk("${ins.providerName} sent the rescue system's password by e-mail.",
        "Rescue password", "Go on") { c.wizard.submitRescuePassword(it.toCharArray()) }
    if (run.error.isNotBlank()) NoteLine(run.error, Lp.red, LpIcons.warn)
    when {
        run.finished -> PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        !run.running -> PillButton(if (run.error.isNotBlank()) "Try again" else "Start", LpIcons.download,
            { run.start() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}

/** While the wizard's run has a terminal tab: the button that shows it (or, without a terminal, what it prints). */
@Composable
internal fun ShowTerminalButton(c: Controller) {
    val w = c.wizard
    if (w.tabIds.isEmpty()) return
    VSpace(12)
    PillButton(if (c.p.device.canTerminal) "Show the terminal" else "Show what it prints",
        LpIcons.terminal, { w.viewTab = w.tabIds.lastOrNull() }, Modifier, PillStyle.TONAL)
}

/** ZalvoTix put on a server that is already set up: the install step alone. */
@Composable
private fun InstallLpPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    val x = ins.ctx()
    val a = rememberActor(c)
    val s = x.server
    val st = InstallLpStep.detect(x)
    val mine = s != null && w.serverId == s.id
    when {
        mine && w.installPhase == Phase.RUNNING -> LpCard(highlight = true) {
            CardTitle(LpIcons.clock, "Installing ${Brand.name}", "This takes a few minutes")
            VSpace(12)
            StepList(w.installSteps, w.installAt, false)
            ShowTerminalButton(c)
        }
        s != null && ((mine && w.installPhase == Phase.DONE) || st is StepStatus.Done || st is StepStatus.Found) -> {
            InstallDoneCard(c, s, st is StepStatus.Found)
            WalkNext(c)
        }
        else -> {
            StepHeadCard(InstallLpStep, x, st)
            if (mine && w.installPhase == Phase.FAILED) { NoteLine(w.installMessage, Lp.red, LpIcons.warn); ShowTerminalButton(c) }
            ErrorLine(a)
            StepFooter(c, InstallLpStep, x, "Install it", LpIcons.download, busy = a.busy) {
                a.run(InstallLpStep, x, StepChoice("install", "Install"))
            }
        }
    }
}

/** "done": the end of a Path. */
@Composable
fun DonePage(c: Controller) {
    val ins = c.installer
    val s = ins.subject()
    PageHero(LpIcons.checkCircle, "All set", s?.name, Lp.green)
    if (s != null) LpCard {
        CardTitle(LpIcons.server, s.name, s.host.ifBlank { null }, server = s)
    }
    PillButton("Done", LpIcons.check, { ins.finish() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
}

/** "reach": where the server is and the login that reaches it. */
@Composable
fun ReachPage(c: Controller) {
    val ins = c.installer
    val x = ins.ctx()
    val a = rememberActor(c)
    val s = x.server
    val host = remember { mutableStateOf(s?.host.orEmpty()) }
    val user = remember { mutableStateOf(s?.sshUser ?: "root") }
    val port = remember { mutableStateOf(s?.sshPort?.toString() ?: "22") }
    val name = remember { mutableStateOf(s?.name.orEmpty()) }
    val st = ReachStep.detect(x)
    StepHeadCard(ReachStep, x, st)
    LpCard {
        LpField("Address", host.value, { host.value = it }, Modifier.fillMaxWidth(), placeholder = "server.example.com")
        VSpace(8)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LpField("Login", user.value, { user.value = it }, Modifier.weight(1f))
            LpField("Port", port.value, { port.value = it }, Modifier.weight(1f))
        }
        if (s == null) {
            VSpace(8)
            LpField("Name", name.value, { name.value = it }, Modifier.fillMaxWidth(), placeholder = host.value)
        }
    }
    ErrorLine(a)
    StepFooter(c, ReachStep, x, "Next", busy = a.busy) {
        a.run(ReachStep, x, StepChoice("save", "Save", values = mapOf(
            "host" to host.value, "user" to user.value, "port" to port.value, "name" to name.value))) { ok ->
            ins.serverId = ok.serverId ?: ins.serverId
            c.servers.firstOrNull { it.id == ins.serverId }?.let { c.checkOne(it) }
            ins.advance()
        }
    }
}

/** "look": a read-only look at the server, once it answers over SSH. */
@Composable
fun LookStepPage(c: Controller) {
    val ins = c.installer
    val x = ins.ctx()
    val a = rememberActor(c)
    val s = x.server
    val st = LookStep.detect(x)
    StepHeadCard(LookStep, x, st)
    s?.let { c.adopt.scan[it.id] }?.message?.takeIf { it.isNotBlank() }?.let {
        NoteLine(it, if (st is StepStatus.Done) Lp.green else Lp.muted, LpIcons.infoCircle)
    }
    ErrorLine(a)
    if (st is StepStatus.Done) StepFooter(c, LookStep, x, "Next", skipSolid = true) { ins.advance() }
    else StepFooter(c, LookStep, x, "Look", LpIcons.search, busy = a.busy) {
        a.run(LookStep, x, StepChoice("look", "Look")) { ins.advance() }
    }
}

/** "offer": the setup steps the server could take, with what each finds now. They stay on its Setup list. */
@Composable
fun StepsOfferPage(c: Controller) {
    val ins = c.installer
    val x = ins.ctx()
    val rows = Steps.setupOrder.filter { it.applies(x) && it.id != "reach" }.map { it to it.detect(x) }
    PageHero(LpIcons.list, "What it can take", x.server?.name)
    LpCard {
        rows.forEachIndexed { i, (st, r) ->
            if (i > 0) VSpace(6)
            TickLine("${st.titleFor(x, r)} · ${r.label}",
                if (r is StepStatus.Done) LpIcons.check else LpIcons.clock,
                if (r is StepStatus.Done) Lp.green else Lp.faint)
        }
        VSpace(8)
        Text("Each one waits on the server's Setup list until you do it.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
    WalkNext(c)
}

/** "pair-link": the pairing link from the server's web page. Pairing runs on the next page. */
@Composable
fun PairLinkPage(c: Controller) {
    val ins = c.installer
    val x = ins.ctx()
    // A pair or access link the app was opened with fills the field; a later link fills it again.
    val link = remember(c.incoming) { mutableStateOf(c.incoming.let { (it as? Incoming.Pair)?.text ?: (it as? Incoming.Access)?.text }.orEmpty()) }
    val ex = PairStep.explain(x)
    PageHero(LpIcons.link, ex.question, ex.body)
    LpCard {
        LpField("Pairing link", link.value, { link.value = it }, Modifier.fillMaxWidth())
    }
    ex.infoTitle?.let { LpInfoBox(it, ex.info) }
    PillButton("Pair", LpIcons.link, { pairRun(c, mapOf("link" to link.value)) },
        Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = link.value.isNotBlank())
    SmallLink("Type a code instead") { ins.go("pair-code") }
}

/** "pair-code": a pairing code and the server's address, typed rather than pasted. */
@Composable
fun PairCodePage(c: Controller) {
    // A connect link the app was opened with fills both fields; a later link fills them again.
    val link = c.incoming as? Incoming.Connect
    val code = remember(link) { mutableStateOf(link?.code.orEmpty()) }
    val address = remember(link) { mutableStateOf(link?.address.orEmpty()) }
    PageHero(LpIcons.link, "Type the pairing code", "And the server's address.")
    LpCard {
        LpField("Code", code.value, { code.value = it }, Modifier.fillMaxWidth())
        VSpace(8)
        LpField("Address", address.value, { address.value = it }, Modifier.fillMaxWidth(),
            placeholder = "server.example.com:9604")
    }
    PillButton("Pair", LpIcons.link, { pairRun(c, mapOf("link" to code.value, "address" to address.value)) },
        Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = code.value.isNotBlank() && address.value.isNotBlank())
}

/** Runs the pairing in the background and shows it on the "pairing" page. */
private fun pairRun(c: Controller, values: Map<String, String>) {
    val ins = c.installer
    val x = ins.ctx()
    ins.next()
    c.scope.launch {
        if (PairStep.act(x, StepChoice("pair", "Pair", values = values)) is org.zalvotix.admin.install.ActResult.NeedsKeeper)
            ins.needKeeper(PairStep.id)
    }
}

/** "pairing": the pairing as it runs, and how it ended. */
@Composable
fun PairingPage(c: Controller) {
    val ins = c.installer
    val p = c.pair
    when (p.phase) {
        PairPhase.DONE -> {
            StatusCard(Tone.GOOD, "Paired", p.message)
            WalkNext(c)
        }
        PairPhase.FAILED -> {
            StatusCard(Tone.BAD, "It didn't pair", p.message)
            if (p.detail.isNotBlank()) NoteLine(p.detail, Lp.muted, LpIcons.infoCircle)
            PillButton("Try again", LpIcons.refresh, { ins.back() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        }
        else -> {
            StatusCard(Tone.PLAIN, "Pairing", p.message.ifBlank { null }, LpIcons.clock)
            JoinProgress(c, "Pairing")
        }
    }
}

/** "join": an invitation link and, when it asks for one, its password. */
@Composable
fun JoinPage(c: Controller) {
    val ins = c.installer
    val d = ins.draft
    val ex = PairStep.explain(ins.ctx())
    PageHero(LpIcons.link, ex.question, ex.body)
    LpCard {
        LpField("Invitation", d["joinLink"].orEmpty(), { d["joinLink"] = it }, Modifier.fillMaxWidth())
        VSpace(8)
        PasswordField("Password, if it has one", d["joinPw"].orEmpty(), { d["joinPw"] = it }, capture = false)
    }
    d["joinError"]?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    if (d["joinBusy"] != null) JoinProgress(c)
    PillButton("Join", LpIcons.link, {
        d.remove("joinError"); d["joinBusy"] = "1"
        val link = d["joinLink"].orEmpty(); val pw = d["joinPw"].orEmpty()
        c.scope.launch { joinServer(ins, link, pw, d, c) }
    }, Modifier.fillMaxWidth(), PillStyle.FILLED,
        enabled = d["joinLink"].orEmpty().isNotBlank(), busy = d["joinBusy"] != null)
}

/** "joined": what joining gave. */
@Composable
fun JoinedPage(c: Controller) {
    val ins = c.installer
    StatusCard(Tone.GOOD, "Joined", c.pair.message.ifBlank { null })
    PillButton("Done", LpIcons.check, { ins.finish() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
}

/** "encrypt": the disk password, typed or made here, and the encryption as it runs. */
@Composable
fun EncryptPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    val x = ins.ctx()
    val a = rememberActor(c)
    val pw = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val st = EncryptStep.detect(x)
    when {
        w.encPhase == Phase.RUNNING || w.encPhase == Phase.NEEDS_INPUT -> {
            LpCard(highlight = true) {
                CardTitle(LpIcons.lock, "Encrypting the disk", w.scriptNote)
                VSpace(12)
                StepList(w.encryptSteps, w.encAt, false)
            }
            if (w.wantsRescuePassword) SecretAsk("${w.hub.provider.name} sent the rescue system's password by e-mail.",
                "Rescue password", "Go on") { w.submitRescuePassword(it.toCharArray()) }
            PillButton("Stop", LpIcons.skip, { w.cancelEncrypt() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
        st is StepStatus.Done || st is StepStatus.Found -> {
            StatusCard(if (st is StepStatus.Done) Tone.GOOD else Tone.PLAIN, EncryptStep.title,
                if (st is StepStatus.Done) st.note else (st as StepStatus.Found).what)
            // The server's SSH names were written to config.d, which the main SSH config doesn't read yet.
            if (w.includeMissing) ActionRow(LpIcons.terminal, "Add the SSH shortcut", "Puts ${Encrypt.INCLUDE_LINE} at the top of ~/.ssh/config",
                "Add", LpIcons.plus, { w.addInclude() })
            WalkNext(c)
        }
        else -> {
            StepHeadCard(EncryptStep, x, st)
            if (w.encPhase == Phase.FAILED) NoteLine(w.encMessage, Lp.red, LpIcons.warn)
            LpCard {
                PasswordField("Disk password", pw.value, { pw.value = it }, capture = false)
                VSpace(8)
                PasswordField("Again", again.value, { again.value = it }, capture = false)
            }
            ErrorLine(a)
            PillButton("Make one and keep it in LibreVault", LpIcons.key, {
                a.run(EncryptStep, x, StepChoice("encrypt", "Encrypt", values = mapOf("generate" to "true")))
            }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !a.busy)
            StepFooter(c, EncryptStep, x, "Encrypt", LpIcons.lock, enabled = pw.value.isNotBlank(), busy = a.busy) {
                a.run(EncryptStep, x, StepChoice("encrypt", "Encrypt", values = mapOf(
                    "password" to pw.value, "again" to again.value, "save" to "true")))
            }
        }
    }
}

/**
 * A page for an install step that has no page of its own: its head, what it found, and its
 * choices, each run through the step; Next once it is done.
 */
@Composable
fun StepPage(c: Controller, step: InstallStep) {
    val ins = c.installer
    val x = ins.ctx()
    val a = rememberActor(c)
    val st = step.detect(x)
    StepHeadCard(step, x, st)
    // Who fixes this step, with its by-hand steps when that is you.
    ModeCard(step, x)
    ErrorLine(a)
    if (a.busy && a.progress.isNotBlank()) NoteLine(a.progress, Lp.cyan, LpIcons.clock)
    // An identity being read for this server (the unlock step's choice) is confirmed here.
    x.server?.let { s -> c.setup.pin?.takeIf { it.serverId == s.id }?.let { PinBox(c, s, it) } }
    when (st) {
        is StepStatus.Done -> {
            if (st.note.isNotBlank()) NoteLine(st.note, Lp.green, LpIcons.check)
            StepFooter(c, step, x, "Next", skipSolid = true) { ins.advance() }
        }
        else -> {
            if (st is StepStatus.Found) NoteLine(st.what, Lp.amber, LpIcons.infoCircle)
            if (st is StepStatus.Wrong) NoteLine(st.what, Lp.amber, LpIcons.warn)
            val choices = (st as? StepStatus.Found)?.choices ?: step.explain(x).choices
            if (choices.isEmpty()) {
                step.autoFix(x, st)?.let { ch ->
                    StepFooter(c, step, x, ch.label, busy = a.busy) { a.run(step, x, ch) { ins.advance() } }
                } ?: WalkNext(c)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    choices.forEach { ch ->
                        ChoiceRow(null, ch.label, ch.hint.ifBlank { null }) {
                            a.run(step, x, ch) { if (c.setup.pin == null) ins.advance() }
                        }
                    }
                }
                SkipAction(c, step, x)
            }
        }
    }
}
