package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.LinkedHashMap
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Hosting
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.ProviderState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.hetzner.HetznerTokenFlow
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob
import org.zalvotix.admin.provider.ProviderLevel

/** Badge label and tint for a provider's connection state. */
fun stateLook(s: ProviderState): Pair<String, Color> = when (s.conn) {
    ConnState.OK          -> "Connected" to Lp.green
    // UNVERIFIED uses the same green as OK. Only the label tells a saved but unchecked provider
    // apart from a confirmed one.
    ConnState.UNVERIFIED  -> "Saved" to Lp.green
    ConnState.FAILED      -> "Needs attention" to Lp.red
    ConnState.CHECKING    -> "Checking" to Lp.cyan
    ConnState.LOCKED      -> "LibreVault locked" to Lp.amber
    ConnState.UNREACHABLE -> "Can't reach" to Lp.amber
    ConnState.BUILTIN     -> "Built in" to Lp.cyan
    ConnState.OFF         -> "Not connected" to Lp.faint
}

@Composable
private fun CompanyRow(
    logoKey: String,
    name: String,
    tags: List<Pair<String, Color>>,
    onClick: () -> Unit,
) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners. The whole
    // row is a single button.
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(logoKey, 40.dp, name)
            Spacer(Modifier.width(12.dp))
            // Weight takes the width left after the logo and arrow, so a long single-line name
            // can't push the arrow out of the row.
            Column(Modifier.weight(1f)) {
                Text(name, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold, color = Lp.strong))
                // With no tags, the spacer and chip row are skipped.
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    ChipRow {
                        tags.forEach { Chip(it.first, it.second) }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The arrow has no content description because it is decorative.
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

// Companies page: header, company-login line and the company lists (or the add list).
@Composable fun ProvidersScreen(c: Controller) {
    // Refresh stale provider data once when the page opens.
    LaunchedEffect(Unit) { c.providers.refreshStale() }
    // Read the secrets revision so the page recomposes when it changes.
    c.secretsRev
    val adding = CompaniesNav.adding
    Column(Modifier.fillMaxSize()) {
        Page {
            // Back first leaves the add list and only then leaves the page; the handler is
            // remembered per adding value, so it follows the current mode.
            Header(
                title = if (adding) "Add a company" else "Companies",
                sub = null,
                onBack = remember(adding, c) { { if (adding) CompaniesNav.adding = false else c.goBack() } },
                icon = if (adding) LpIcons.plus else LpIcons.cloud,
                actions = ProvidersScreenHeaderContent(adding)
            )
            // The weight gives this column the height left under the header, so the lists scroll
            // while the header stays put.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Held logins while company keys are held; otherwise the LibreVault line.
                if (c.companyKeys.holding) HeldLoginsLine(c) else LibreVaultLine(c, "company logins")
                // The linked, found and all lists show only outside add mode, in that order.
                if (!adding) {
                    LinkedCompanies(c)
                    FoundCompanies(c)
                    AllCompanies(c)
                } else {
                    AddCompanyList(c)
                }
            }
        }
    }
}

/**
 * Linked: the opened accounts and the connected providers, shown only
 * when there is at least one.
 */
@Composable
private fun LinkedCompanies(c: Controller) {
    val hub = c.providers
    /**
     * A list snapshot, so the remember key below compares by content.
     */
    val linked = hub.connectedIds.toList()
    // Re-read the provider's zones when the number of domains or the
    // connected providers change.
    val domainKey = c.settings.domains.size
    val conns = remember(domainKey, linked) { c.domains.rows() }
    if (linked.isEmpty() && c.accounts.isEmpty()) return

    LpCard {
        CardTitle(LpIcons.link, "Linked", null) {}
        VSpace(6)
        if (linked.isEmpty() && c.accounts.isEmpty()) EntryBox() {}
        // Each account opens its own account screen.
        c.accounts.forEach { conn ->
            CompanyRow("ovh", "${conn.name} · ${conn.endpoint.uppercase()}", emptyList()) {
                c.screen = Screen.Account(conn)
            }
        }
        linked.forEach { id ->
            val family = ProviderCatalogue.baseId(id)
            // A server counts when its company name, lowercased, equals the base id; servers with
            // no company never count.
            val servers = c.servers.count { companyOf(it)?.lowercase() == family }
            // Domains without an edit host are never counted.
            val domains = conns.count { it.editHost?.let { h -> ProviderCatalogue.baseId(h) } == family }
            val (label, colour) = stateLook(hub.state(id))
            val tags = buildList {
                // Singular only for exactly one, e.g. 1 → "1 server", 3 → "3 servers".
                if (servers > 0) add((if (servers == 1) "1 server" else "$servers servers") to Lp.cyan)
                if (domains > 0) add((if (domains == 1) "1 domain" else "$domains domains") to Lp.cyan)
                // Green and cyan states are fine; any other state is shown as a tag.
                if (colour != Lp.green && colour != Lp.cyan) add(label to colour)
            }
            CompanyRow(family, hub.displayName(id), tags) { hub.open(id) }
        }
    }
}

/**
 * Found: companies that host your servers or your domains and that you
 * aren't linked to — names only.
 */
fun foundCompanies(c: Controller): List<FoundRow> {
    // Compared by base id, so linking any variant of a provider hides the whole family here.
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    val byId = LinkedHashMap<String, FoundRow>()
    fun add(id: String?, name: String, line: String) {
        if (id in linked) return
        // A company outside the catalogue has no id and is told apart by its name.
        val key = id ?: name
        // An existing row is kept only if it is a host line ("Hosts …"); otherwise the latest
        // add for a key replaces it, while the map keeps that key's first position.
        byId[key] = byId[key]?.takeIf { it.line.startsWith("Hosts ") } ?: FoundRow(id, name, line, false)
    }
    c.servers.forEach { server ->
        // Member servers are skipped; only companies found by lookup count.
        if (server.paired?.isMember == true) return@forEach
        val hosted = hostedBy(c, server)
        if (hosted?.how == HostedBy.How.LOOKUP) {
            val host = hosted.company ?: return@forEach
            add(host.id, host.name, "Hosts ${server.name}")
        }
    }
    c.companies.domain.forEach { (domain, found) ->
        if (found != null) add(found.id, found.name, "Your domain company · $domain")
    }
    return byId.values.toList()
}

/**
 * Card listing the companies found for the servers' IPs and the managed domains.
 * Rows added by hand are not clickable; the others open their provider.
 */
@Composable
private fun FoundCompanies(c: Controller) {
    // Keyed on the counts only, so the lookups rerun when a server or domain is added or removed,
    // not when an existing one changes its address.
    LaunchedEffect(c.servers.size, c.settings.domains.size) {
        c.servers.forEach { sv ->
            if (Hosting.linkedOf(sv) != null) return@forEach
            val ip = c.dnsWanted.ipOf(sv) ?: return@forEach
            c.netOwners.ensure(c, ip, sv.name)
        }
        c.settings.domains.forEach { c.companies.loadDomain(it.name) }
    }
    val found = foundCompanies(c)
    // With nothing found, the whole card is left out.
    if (found.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.search, "Found on your servers", "${found.size} found \u00b7 no login needed to find them") { }
        VSpace(6)
        found.forEach { f ->
            val open = { f.id?.let { c.providers.open(it) }; Unit }
            EntryBox(false, Modifier.clip(RoundedCornerShape(14.dp)).then(if (!f.byHand) Modifier.clickable(role = Role.Button) { open() } else Modifier), false) {
                Icon(serviceIcon(f.line), null, modifier = Modifier.size(18.dp))
                Column(Modifier.weight(1f)) {
                    Text(f.name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(f.line, fontSize = 12.sp)
                }
                if (!f.byHand) Text("Open", fontSize = 13.sp, modifier = Modifier.clickable(onClick = open))
            }
        }
    }
}

/**
 * "All companies": one searchable list of every company, each shown as a name with its tags.
 * Linked companies sort first, the rest A–Z. Tap a row → the detail sheet.
 */
@Composable
private fun AllCompanies(c: Controller) {
    val query = remember { mutableStateOf("") }
    val details = remember { mutableStateOf<String?>(null) }
    // Base ids of the accounts you've linked.
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    // Search filters by name; "any-vps" is left out; de-dupe by id; sort linked-first then A–Z.
    val shown = ProviderCatalogue.all
        .filter { it.id != "any-vps" && (query.value.isBlank() || it.name.contains(query.value.trim(), ignoreCase = true)) }
        .distinctBy { it.id }
        .sortedWith(compareByDescending<ProviderInfo> { it.id in linked }.thenBy { it.name.lowercase() })

    LpCard {
        CardTitle(
            LpIcons.cloud, "All companies", "${shown.size} to choose from",
            info = {
                LpInfoButton { ByteHostingInfoPopup() }
            })
        VSpace(6)
        LpField("", query.value, { query.value = it }, placeholder = "Search companies")
        VSpace(6)
        for (info in shown) {
            // Only one job per company drives its tags, so a host built for both servers and
            // domains is tagged as a server host.
            val job = jobOf(info)
            CompanyRow(info.id, info.name, companyTags(c, info, job)) { details.value = info.id }
        }
    }

    // Detail popup for the tapped company — the generic sheet.
    details.value?.let { pid ->
        shown.firstOrNull { it.id == pid }?.let { info ->
            val job0 = jobOf(info)
            // The sheet is looked up in the filtered list, so a search that hides the tapped
            // company also hides its sheet. The id stays set, and the sheet returns if the company
            // matches again.
            CompanySheet(c, info, job0, close = { details.value = null }, action = connectWord(c, info) to { c.providers.open(info.id) })
        }
    }
}

/** The tag list for a company: a cyan "Linked" for ones you've added; one availability tag; the pricing
 *  pills; a violet "Most private"; and a green "Recommended" for a top pick.
 */
fun companyTags(c: Controller, info: ProviderInfo, job: ProviderJob): List<Pair<String, Color>> {
    // Connected ids are reduced to base ids, so a linked variant marks its base company as linked.
    val base = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }
    val linked = base.contains(info.id)
    val out = mutableListOf<Pair<String, Color>>()

    if (linked) out.add("Linked" to Lp.cyan)
    // One availability tag: a host not built for this job reads "Coming soon" (unless it's a preview that
    // isn't ready yet); otherwise a ready one reads "Tested".
    when {
        info.id == "any-vps" -> {}                                  // never badged, wired or not
        // Branch order matters. A host not built for this job gets "Coming soon" even if ready. A
        // preview that isn't ready gets no availability tag at all.
        !info.builtFor(job) && (!info.preview || info.ready) ->
            out.add("Coming soon" to Lp.faint)
        // Only hosts built for this job reach this branch with ready set, so "Tested" implies
        // both.
        info.ready -> out.add("Tested" to Lp.green)
    }

    // Pricing pills; "Free credit" gets a € prefix.
    out.addAll(ProviderTags.pills(info).map { (t, col) -> (if (t == "Free credit") "€ $t" else t) to col })

    if (info.mostPrivate) out.add("Most private" to Lp.violet)

    // One green pick badge: a recommended server host, or a free-DNS host built for DNS.
    val pick = when {
        job == ProviderJob.SERVERS && info.serversRecommended -> "Recommended" to Lp.green
        // jobOf falls back to DNS even for hosts not built for it, so builtFor is checked here
        // too.
        job == ProviderJob.DNS && info.freeDns && info.builtFor(job) -> "Recommended" to Lp.green
        else -> null
    }
    pick?.let { out.add(it) }
    return out
}

/** The job a company is shown for: servers first, then domains, else DNS. */
private fun jobOf(info: ProviderInfo): ProviderJob =
    if (info.builtFor(ProviderJob.SERVERS)) ProviderJob.SERVERS
    else if (info.builtFor(ProviderJob.DOMAINS)) ProviderJob.DOMAINS
    else ProviderJob.DNS

// "Manage" when the provider is already linked (compared by base id), otherwise "Link <name>".
private fun connectWord(c: Controller, info: ProviderInfo): String =
    if (info.id in c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }) "Manage" else "Link ${info.name}"

// The companies to connect, grouped by job: servers, domains and DNS. Each row opens a detail sheet.
@Composable
private fun AddCompanyList(c: Controller) {
    // Only an id is kept. The sheet looks it up in the current job's list, so after switching to a
    // job without that company, no sheet shows but the id stays set.
    var details by remember { mutableStateOf<String?>(null) }       // a company id whose detail sheet is open
    val job = CompaniesNav.tab
    val jobs = listOf(
        PickOption(ProviderJob.SERVERS, "Servers", LpIcons.server, "Rent a server"),
        PickOption(ProviderJob.DOMAINS, "Domains", LpIcons.compass, "Buy and renew web addresses"),
        PickOption(ProviderJob.DNS, "DNS", LpIcons.globe, "Where a web address points"),
    )
    // Picking a job writes CompaniesNav.tab, which the list, the tags and the sheet lookup all
    // read.
    DropRow(LpIcons.cloud, "For:", "Companies for", jobs, job, { CompaniesNav.tab = it })

    LpCard {
        for (info in ProviderCatalogue.forJob(CompaniesNav.tab)) {
            // One card per company, with its Connect/Manage buttons and the job's own actions.
            ProviderCard(c, info, CompaniesNav.tab)
        }
    }

    // Detail sheet for the chosen company.
    details?.let { id ->
        ProviderCatalogue.forJob(CompaniesNav.tab).firstOrNull { it.id == id }?.let { info ->
            CompanySheet(
                c, info, CompaniesNav.tab,
                { details = null },
                connectWord(c, info) to { c.providers.open(info.id) },
            )
        }
    }
}

/** One card per provider, tagged with which job it fits. */
@Composable
fun ProviderCard(c: Controller, info: ProviderInfo, job: ProviderJob) {
    val st = c.providers.state(info.id)
    val level = stateLook(st)
    // The extra account whose removal waits for a yes in the dialog below.
    var removing by remember { mutableStateOf<String?>(null) }
    // Provider art, falling back to a picture for the job.
    val art = TopicArt.forProvider(
        info.id,
        when (job) {
            ProviderJob.SERVERS -> TopicArt.server
            ProviderJob.DNS -> TopicArt.globe
            ProviderJob.DOMAINS -> TopicArt.doc
            ProviderJob.STORAGE -> TopicArt.backup
            ProviderJob.VPN -> TopicArt.network
        }
    )!!
    // Server providers other than "any-vps" describe themselves by how far server setup is
    // automated. Everything else, including "any-vps", shows its general level text.
    val words = if (job == ProviderJob.SERVERS && info.id != "any-vps") {
        automationPill(info.serversAutomation).first
    } else {
        info.level.words
    }
    // When the provider isn't built for this job, the status reads "Coming soon" in the muted tint
    // instead of the connection state's text and colour. The country is left out of the subtitle
    // whenever Flags.has accepts it.
    TopicBlock(
        title = info.name,
        subtitle = if (Flags.has(info.country)) words else info.country + " · " + words,
        icon = jobIcon(job),
        art = art,
        body = ProviderTags.info(info),
        tags = listOf((level.first.takeIf { info.builtFor(job) } ?: "Coming soon") to
                (level.second.takeIf { info.builtFor(job) } ?: Lp.muted))
                + listOfNotNull(if (info.mostPrivate) privatePill() else null)
                + ProviderTags.pills(info),
        content = {
            // The provider's logo, and its country's flag when Flags has one.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (info.id == "any-vps") {
                    IconBadge(jobIcon(job), tint = Lp.cyan, size = 34.dp)
                } else {
                    ProviderLogo(key = info.id, size = 34.dp, name = info.name)
                }
                CountryFlag(info.country)
            }
            // What this provider offers for the job.
            InsetPanel {
                if (info.id == "any-vps") {
                    InfoLine(
                        "One server you already bought",
                        "Add it once, then install any project onto it. No vendor needed.",
                    )
                } else {
                    InfoLine(info.name, if (info.builtFor(job)) info.level.words else "Coming soon")
                }
            }

            // Status message, unless the provider is off or built in.
            if (st.conn != ConnState.OFF && st.message.isNotBlank() && st.conn != ConnState.BUILTIN) {
                // Only shown when the state has a non-blank message and the provider is neither
                // OFF nor BUILTIN. It uses the same tint as the status.
                VSpace(8)
                Text(text = st.message, color = level.second, style = MaterialTheme.typography.bodySmall)
            }

            // Named extra accounts for this provider, each manageable on its own.
            val extras = c.providers.accountsOf(info.id).filter { '#' in it }
            if (extras.isNotEmpty()) {
                VSpace(10)
                Text("Further accounts", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                extras.forEach { id ->
                    EntryBox {
                        // Extra account ids contain '#'. The label is the text after the first
                        // '#', while edit and delete get the full id.
                        SectionHeader(
                            id.substringAfter('#'),
                            trailing = {
                                Row {
                                    MiniIconButton(
                                        LpIcons.pencil,
                                        "Manage this account",
                                        onClick = { c.screen = Screen.ProviderConnect(id) }
                                    )
                                    // Deletion runs only from the confirm callback; dismissing it
                                    // does nothing.
                                    MiniIconButton(
                                        LpIcons.trash,
                                        "Remove this account",
                                        onClick = { removing = id }
                                    )
                                }
                            },
                        )
                        // A stored secret alone is enough to tick "Connected", even if the
                        // connection hasn't been checked.
                        CheckRow(c.providers.state(id).conn == ConnState.OK || c.providers.stored(id) != null, "Connected") {}
                    }
                }
            }

            VSpace(12)
            // Two buttons share a line at most, so each one's words show whole; the rest wrap below.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp), maxItemsInEachRow = 2) {
                // "any-vps" is matched first, so it never gets Connect/Manage even if it is built
                // for the job. A provider not built for the job gets no buttons at all.
                when {
                    // "Any VPS" is a server you already own, not a vendor.
                    info.id == "any-vps" -> {
                        PillButton(
                            "Add a server", LpIcons.plus, { c.screen = Screen.Edit(null) },
                            modifier = Modifier.weight(1f), style = PillStyle.FILLED
                        )
                        PillButton(
                            "Import from SSH config", LpIcons.terminal, { c.screen = Screen.ImportSsh },
                            modifier = Modifier.weight(1f), style = PillStyle.OUTLINED
                        )
                    }

                    info.builtFor(job) -> {
                        // UNVERIFIED counts as connected, so it shows "Manage". FAILED is not
                        // connected, so "Fix the key" uses the filled style.
                        val connected = st.conn == ConnState.OK || st.conn == ConnState.UNVERIFIED
                        PillButton(
                            if (st.conn == ConnState.FAILED) "Fix the key" else if (connected) "Manage" else "Connect",
                            LpIcons.link,
                            { c.providers.open(info.id) },
                            modifier = Modifier.weight(1f),
                            style = if (connected) PillStyle.OUTLINED else PillStyle.FILLED
                        )
                        // A second (or third...) account for the same provider.
                        if (connected && info.id != "ovh" && info.fields.isNotEmpty()) {
                            // Hidden for "ovh" and for providers with no fields to fill in.
                            PillButton(
                                "Add another account", LpIcons.plus,
                                { c.providers.addAccount(info.id) },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                        // Full server automation: open the installer to create a new server.
                        if (connected && info.id != "ovh" && job == ProviderJob.SERVERS &&
                            info.serversAutomation == "full" &&
                            c.p.device.canRunSsh && c.ssh.canDrive
                        ) {
                            // Needs full automation plus an SSH-capable device and an SSH layer
                            // that can drive the installer.
                            PillButton(
                                "New server", LpIcons.plus, { c.installer.open() },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                        // Domains: register a new name at this company.
                        if (connected && job == ProviderJob.DOMAINS && c.domains.buy.shopFor(info.id) != null) {
                            PillButton(
                                "Register a domain", LpIcons.globe,
                                { c.domains.buy.reset(); c.domains.buy.company = info.id; c.go(Screen.BuyDomain) },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                        // OVH: import the servers on the account, then create more on it.
                        if (info.id == "ovh" && c.ovh.connected) {
                            // OVH goes by its own c.ovh.connected, not the provider state's conn.
                            // Remote servers are requested before the import screen is shown.
                            PillButton(
                                "Import servers", LpIcons.download,
                                { c.ovh.loadRemote(); c.screen = Screen.ImportOvh },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                            PillButton(
                                "New server", LpIcons.plus, { c.installer.open() },
                                modifier = Modifier.weight(1f), style = PillStyle.TONAL
                            )
                        }
                    }
                }
            }
        }
    )
    removing?.let { id ->
        ConfirmDialog("Remove account?", "This clears its stored values.", "Remove",
            { c.providers.disconnect(id); removing = null }, { removing = null })
    }
}

/**
 * This when is exhaustive, so a new ProviderJob must be added here and in the art fallback above.
 */
private fun jobIcon(j: ProviderJob) = when (j) {
    ProviderJob.SERVERS -> LpIcons.server
    ProviderJob.DNS -> LpIcons.globe
    ProviderJob.DOMAINS -> LpIcons.compass
    ProviderJob.STORAGE -> LpIcons.drive
    ProviderJob.VPN -> LpIcons.shield
}

/**
 * Connect screen for one provider: the guided link page, the Hetzner one-tap sign-in,
 * the connected state with a disconnect button, or the plain key form.
 */
@Composable
fun ProviderConnectScreen(c: Controller, id: String) {
    // An unknown id sends the user back to the provider list and renders nothing here.
    val info = ProviderCatalogue.byId(id) ?: run {
        c.screen = Screen.Providers
        return
    }
    val hub = c.providers
    val hz = c.hetznerKey
    // A Hetzner sign-in flow already in progress takes over the whole screen, before any other
    // state is read.
    if (ProviderCatalogue.baseId(id) == "hetzner-cloud" && hz.flow != null) {
        HetznerSignInPage(c)
        return
    }
    // Read so a change of the stored secrets recomposes this screen.
    c.secretsRev
    val st = hub.state(id)
    val clip = LocalClipboardManager.current
    var replacing by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // FAILED and UNREACHABLE count as connected because a key is stored, so the user gets Replace
    // and Disconnect instead of an empty form.
    val connected = st.conn == ConnState.OK || st.conn == ConnState.UNVERIFIED
        || st.conn == ConnState.FAILED || st.conn == ConnState.UNREACHABLE
    val vaultReady = c.companyKeys.ready
    val useGuide = ProviderGuideRules.eligible(info)
    // A draft phase of OK keeps the guide showing, so a fresh connect doesn't flip straight to the
    // connected card.
    val showGuide = useGuide && (!connected || replacing || hub.phase == DraftPhase.OK)
    // Ids containing '#' never get one-tap, and neither does a Hetzner key being pasted.
    val oneTap = ProviderCatalogue.baseId(id) == "hetzner-cloud" && !id.contains('#') && hz.canSignIn
        && !hz.pasting && (!connected || replacing || hub.phase == DraftPhase.OK)
    // When one-tap applies it wins over the guide, and the page below shows HetznerOneTap instead.
    if (showGuide && !oneTap) {
        ProviderLinkPage(c, info, id) {
            replacing = false
            // Phase goes back to EDITING so the next visit doesn't open in the OK state. During
            // setup, finishing goes on to Doors instead of back.
            hub.phase = DraftPhase.EDITING
            if (c.installer.active) c.screen = Screen.Doors else c.goBack()
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(hub.displayName(id), "${info.level.words} \u00b7 ${info.country}", onBack = { c.goBack() },
                actions = { ProviderLogo(ProviderCatalogue.baseId(id), 28.dp, info.name) })
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (!showGuide) {
                    IntroCard(LpIcons.key,
                        "Follow the steps to get a key. It is checked once with a read-only question and kept only in LibreVault.")
                }
                // Providers with no key fields need no vault, so the vault notice is skipped for
                // them.
                if (!vaultReady && info.fields.isNotEmpty()) {
                    LibreVaultLine(c, "company key")
                }
                if (connected && !replacing && hub.phase != DraftPhase.OK) {
                    val (word, tint) = stateLook(st)
                    LpCard(highlight = st.conn == ConnState.FAILED) {
                        NoteLine("${info.name}: $word", tint, LpIcons.infoCircle)
                        PillButton("Replace the key", LpIcons.key, { replacing = true },
                            Modifier.fillMaxWidth(), PillStyle.FILLED)
                    }
                    PillButton("Disconnect", LpIcons.signOut, { confirm = true },
                        Modifier.fillMaxWidth(), PillStyle.DANGER)
                } else if (oneTap) {
                    HetznerOneTap(c, info, vaultReady, {
                        replacing = false
                        hub.phase = DraftPhase.EDITING
                        if (c.installer.active) c.screen = Screen.Doors else c.goBack()
                    })
                } else {
                    LpCard(highlight = true) {
                        PillButton("Copy the link", LpIcons.ext, { clip.setText(AnnotatedString((info.guideUrl ?: info.signUpUrl).orEmpty())) },
                            Modifier.fillMaxWidth(), PillStyle.FILLED)
                    }
                    info.caveat?.let { NoteLine(it, Lp.amber, LpIcons.infoCircle) }
                    if (info.fields.isNotEmpty()) {
                        LpCard {
                            for (f in info.fields) LpField(f.label, hub.draft[f.key].orEmpty(), { v -> hub.draft[f.key] = v },
                                secret = f.secret, placeholder = f.placeholder)
                            PillButton("Check and keep", LpIcons.key, { replacing = false; hub.checkAndSave(id) },
                                Modifier.fillMaxWidth(), PillStyle.FILLED)
                        }
                    } else if (info.id == "any-vps") {
                        PillGrid(listOf(
                            Pill("Add a server", LpIcons.plus, { c.screen = Screen.Edit(null) }, PillStyle.FILLED),
                            Pill("Import from SSH config", LpIcons.terminal, { c.screen = Screen.ImportSsh }),
                        ))
                    }
                }
            }
        }
    }
    if (confirm) {
        ConfirmDialog(
            "Disconnect ${hub.displayName(id)}?",
            "The key is removed from LibreVault. Delete it on ${info.name}'s website too if you want it to stop working everywhere. You can connect again any time.",
            "Disconnect",
            { hub.disconnect(id); confirm = false; replacing = false },
            { confirm = false },
        )
    }
}

@Composable
private fun HetznerOneTap(c: Controller, info: ProviderInfo, vaultReady: Boolean, done: () -> Unit) {
    val hub = c.providers
    val hz = c.hetznerKey
    PageHero(
        icon = null,
        title = "Sign in to ${info.name}",
        subtitle = "${Brand.name} makes its own token and hands it to LibreVault.",
        art = { ProviderLogo(info.id, 64.dp, info.name) },
    )
    val ok = hub.phase == DraftPhase.OK
    // Numbered steps; the first is always lit, all of them once the token checks out.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        listOf(
            "Sign in and tap your project",
            "${Brand.name} makes the token",
            "Kept in LibreVault and checked",
        ).forEachIndexed { i, label -> EntryBox {
            Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${i + 1}",
                    modifier = Modifier.width(20.dp),
                    color = if (ok || i == 0) Lp.green else Lp.faint,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Text(label, color = Lp.ink, style = MaterialTheme.typography.bodyMedium,
                     modifier = Modifier.weight(1f))
                // Every row gets a check once the token checks out, including step 1, which was
                // already lit.
                if (ok) {
                    Icon(LpIcons.check, null, Modifier.size(16.dp), tint = Lp.green)
                }
            }
        } }
    }
    // EDITING shows no note. Adding a DraftPhase value breaks this when until it is handled.
    when (hub.phase) {
        DraftPhase.CHECKING -> NoteLine(
            "Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock,
        )
        // The message is followed by ". Saved in LibreVault.", so a message that already ends in a
        // period shows two.
        DraftPhase.OK -> NoteLine(
            "${hub.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle,
        )
        // A failure with a blank message shows no note, so a silent failure leaves only the
        // re-enabled sign-in button.
        DraftPhase.FAILED ->
            if (hub.message.isNotBlank())
                NoteLine(hub.message, Lp.red, LpIcons.warn)
        DraftPhase.EDITING -> Unit
    }
    if (hub.phase == DraftPhase.OK) {
        PillButton("Done", LpIcons.check, done, Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE)
    } else {
        // Only enabled once the vault is ready and no check is running.
        PillButton("Sign in to ${info.name}", LpIcons.signIn,
            onClick = remember(hz, c, info) {
                {
                    // start() returns false when the sign-in can't be opened here; the failure is
                    // only reported through c.say, and the paste link below stays the way forward.
                    val opened = hz.start()
                    if (!opened) {
                        c.say("Couldn't open ${info.name} here. Paste the token instead.",
                            error = true)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
            enabled = vaultReady && hub.phase != DraftPhase.CHECKING)
    }
    // Manual token entry as a quiet link.
    LinkRow(LpIcons.key, "Paste the token instead", onClick = remember(hz) { { hz.pasting = true } })
    NoteLine("Your ${info.name} password goes only to ${info.name}.", Lp.cyan,
        LpIcons.lock)
}

/**
 * The Hetzner sign-in page: a status line (plus a paste fallback in manual
 * mode) above the login terminal session. Shows nothing while no flow runs.
 */
@Composable
private fun HetznerSignInPage(c: Controller) {
    val hz = c.hetznerKey
    // Later reads use this captured flow, but the header chip reads hz.flow again, so it follows
    // whichever flow is current.
    val flow = hz.flow ?: return
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Hetzner", "Sign in. ${Brand.name} makes the token.",
                onBack = { hz.close() },
                actions = {
                    MetaChip(
                        if (hz.flow?.finished == true)
                            "Enter = use the token · Paste = another" else "Esc cancel",
                        LpIcons.clock,
                    )
                },
            )
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (flow.manual) {
                    // Manual mode: amber note, a paste box and a button to paste the token instead.
                    NoteLine(flow.status, Lp.amber, icon = LpIcons.warn)
                    EntryBox() { HetznerSignInPagePasteField(flow) }
                    PillButton(
                        "Paste the token instead",
                        LpIcons.key,
                        onClick = { hz.pasteInstead() },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.PRIMARY,
                    )
                } else {
                    // The common case: only the status line.
                    NoteLine(flow.status, Lp.cyan, icon = LpIcons.clock)
                }
            }
            // weight(1f) gives the terminal session all the height left under the header and
            // status lines. While no session exists the box stays empty but still holds that
            // space.
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp),
                Alignment.TopStart,
            ) {
                hz.session?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
            }
        }
    }
}


// Found rows: each company is added once, keyed by its lower-cased id (or its name
// when it has none), and never when it is already linked. It counts as jobless when
// the catalogue does not know it, when it is only a window entry, or when it is built
// for none of servers, domains and DNS.
private fun foundCompaniesAdd(
    linked: Set<String>,
    out: LinkedHashMap<String, FoundRow>,
    id: String?,
    name: String,
    line: String,
) {
    // Prefers the id over the name; lower-casing makes keys differ only by case collapse, so
    // linked must hold lower-cased keys too.
    val key = (id ?: name).lowercase()
    // The first row for a key wins and keeps its insertion position; later duplicates are dropped.
    if (key in linked || out.containsKey(key)) return
    // Matched by the id as given, not the lower-cased key; with no id, info is null and the row is
    // jobless.
    val info = id?.let { wanted -> ProviderCatalogue.all.firstOrNull { it.id == wanted } }
    // && binds tighter than ||, so the three builtFor checks form one group.
    out[key] = FoundRow(
        id,
        name,
        line,
        info == null
                || info.level == ProviderLevel.WINDOW
                || !info.builtFor(ProviderJob.SERVERS)
                && !info.builtFor(ProviderJob.DOMAINS) && !info.builtFor(ProviderJob.DNS),
    )
}

// Picking a job in the add list switches the companies tab to it.
private fun selectCompaniesTab(job: ProviderJob) {
    CompaniesNav.tab = job
}

// Leaves the replace flow: the draft goes back to editing, and the user returns to
// the doors while the installer runs, otherwise one screen back.
private fun leaveReplacing(hub: ProviderHub, c: Controller, replacing: MutableState<Boolean>) {
    replacing.value = false
    hub.phase = DraftPhase.EDITING
    if (c.installer.active) {
        c.screen = Screen.Doors
    } else {
        c.goBack()
    }
}

// The confirmed disconnect: closes the dialog, drops the connection and ends replacing.
private fun confirmDisconnect(
    hub: ProviderHub,
    id: String,
    confirm: MutableState<Boolean>,
    replacing: MutableState<Boolean>,
) {
    confirm.value = false
    hub.disconnect(id)
    replacing.value = false
}

/** The ⓘ on "All companies": what the list holds and how it is ordered. */
@Composable
private fun ByteHostingInfoPopup() {
    Text(
        "Every company ${Brand.name} knows, for servers, domains, DNS, backups and VPN. The ones " +
            "you have linked come first, then the rest A–Z. Tap one to see what it does and " +
            "how to link it.",
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The header's action: Add while the lists show; nothing while adding. */
private fun ProvidersScreenHeaderContent(adding: Boolean): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    if (!adding) PillButton(
        "Add", LpIcons.plus, { CompaniesNav.adding = true },
        style = PillStyle.OUTLINED, compact = true,
    )
}

/** The company a server's own provider link names, by id; null when it has none. */
private fun companyOf(s: org.zalvotix.admin.model.Server): String? = Hosting.linkedOf(s)?.id

/** A found row's icon: a server for a host, a globe for a domain company. */
private fun serviceIcon(line: String) =
    if (line.startsWith("Hosts ")) LpIcons.server else LpIcons.globe

/**
 * Manual mode's paste box: the steps to make the token by hand on Hetzner's page, after which
 * the button below takes the token.
 */
@Composable
private fun HetznerSignInPagePasteField(flow: HetznerTokenFlow) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        flow.manualSteps.forEachIndexed { i, step ->
            Text("${i + 1}. $step", fontSize = 13.sp)
        }
    }
}
