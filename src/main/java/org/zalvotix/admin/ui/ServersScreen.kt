package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role as A11yRole
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddToServer
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerDetails
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardAt

/**
 * The server list: the servers card with its filters and groups, and the rows around it
 * (running tasks, a setup to resume, the lone dashboard, what needs you, extension pages).
 */
@Composable
fun ServersScreen(c: Controller) {
    val listState = rememberLazyListState()
    // The list's bounds, for the drag-to-reorder autoscroll; set by the rows once laid out.
    val viewport = remember { mutableStateOf<Rect?>(null) }
    val mine = c.settings.groupBy == "mine"
    // The member role is only offered when a server has it, as in the side rail.
    val roles = Role.values().filter { it != Role.MEMBER || c.servers.any { s -> Roles.of(s) == it } }
    // Roles no server has are hidden from the filter; the roles switched off are the user's.
    val hidden = roles.filter { r -> c.servers.none { Roles.of(it) == r } }.toSet()
    val off = c.hiddenRoles
    val groups = c.visibleGroups()
    // Grouping by own groups has no role filter.
    val showFilters = !mine && roles.size > 1 && c.servers.size > 1
    val showSearch = c.searchOpen || c.search.isNotBlank()
    // Servers exist but the search or the filter leaves none.
    val noRows = c.servers.isNotEmpty() && groups.isEmpty()
    ServersScreenContent(c, listState, showFilters, showSearch, roles, hidden, off, noRows, groups, mine, viewport)
}

/**
 * The Servers tab: the open server's page, or the server list when none is open.
 */
@Composable
fun DashboardScreen(c: Controller) {
    // key(id) drops the remembered state of one server's page when another opens.
    c.pageServer?.let { s -> key(s.id) { ServerOrMember(c, s, false) } } ?: ServersScreen(c)
}

/** The list's row of running and just-finished tasks. */
@Composable
fun LazyItemScope.RunningTasksItem(c: Controller) {
    TaskStrip(c)
}

/** The list's offer to pick up a setup that stopped half way, or to drop it. */
@Composable
fun LazyItemScope.ResumeDraftItem(c: Controller) {
    val d = c.settings.setupDraft ?: return
    val page = d.stack.lastOrNull()?.takeIf { it != "start" }
    PageRow(
        LpIcons.server, "Pick up where you left off",
        listOfNotNull("Adding a server", d.domain.ifBlank { null }, page).joinToString(" · "),
        tone = TileTone.AMBER,
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton("Go on", LpIcons.arrowRight, { c.installer.resumeDraft() }, compact = true)
                PillButton("Drop it", LpIcons.x, { c.installer.discardDraft() }, style = PillStyle.OUTLINED, compact = true)
            }
        },
    )
}

/** The list's one dashboard, when there is exactly one. */
@Composable
fun LazyItemScope.LoneDashboardItem(c: Controller, lone: DashboardAt) {
    LoneDashboardCard(c, lone)
}

/** The list with no server yet: add one, or bring them in from this computer. */
@Composable
fun LazyItemScope.EmptyServersItem(c: Controller) {
    PageState(LpIcons.server, "No servers yet", "Add one you have, rent a new one, or bring in the ones this computer knows.") {
        PillButton("Add a server", LpIcons.plus, { c.installer.open() }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        PillButton("Import from this PC", LpIcons.download, { c.go(Screen.ImportSsh) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}

/** The list's count of what needs you, opening the list of it. */
@Composable
fun LazyItemScope.NeedsAttentionItem(c: Controller, total: Int) {
    NeedsSummaryRow(c, total)
}

/** The list's extension pages. */
@Composable
fun LazyItemScope.ExtPagesItem(c: Controller) {
    ExtPagesCard(c)
}

/** The member's way to add a server of their own. */
@Composable
fun LazyItemScope.AddServerItem(c: Controller) {
    PageRow(LpIcons.plus, "Add a server", "One you have, or a new one", onClick = { c.installer.open() })
}

/**
 * One server in the list: its icon, name and address, the row's status chips, and the grip
 * that drags it to reorder ([dragHandle] is put on the grip too). A tap opens the server.
 */
@Composable
fun ServerCard(s: Server, c: Controller, dragHandle: Modifier = Modifier) {
    val on = c.pageServer?.id == s.id
    Row(
        Modifier.fillMaxWidth().glass(Skin.card, on).clip(Skin.card)
            .clickable(role = A11yRole.Button, onClickLabel = "Open ${s.name}") { c.screen = Screen.Home; c.select(s.id) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerIcon(s, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(s.name, color = Lp.strong, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            val where = s.sshAlias ?: s.host.ifBlank { null }
            if (where != null) Text(where, color = Lp.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        for (ch in RowChips.of(c, s, c.wide)) {
            Spacer(Modifier.width(6.dp))
            Box(if (ch.go != null) Modifier.clip(Skin.card).clickable(role = A11yRole.Button, onClick = ch.go) else Modifier) {
                Tag(ch.text, ch.tint)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The grip drags at once, as the side rail's does ([LocalReorderGrip]); a long press anywhere also drags.
        Icon(LpIcons.grip, "Move ${s.name}", dragHandle.then(LocalReorderGrip.current).size(20.dp), tint = Lp.faint)
    }
}

/** The search and the role filter above the list; a role tapped off hides its servers. */
@Composable
fun FiltersBox(
    c: Controller, roles: List<Role>, hidden: Set<Role>, off: Set<Role>,
    showFilters: Boolean, showSearch: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showSearch) LpField(
            "Search", c.search, { c.search = it },
            placeholder = "Name, address or group", leading = LpIcons.search,
            trailing = if (c.search.isEmpty()) null else ({
                TouchIconButton(onClick = { c.search = ""; c.searchOpen = false }) { Icon(LpIcons.x, "Clear the search") }
            }),
        )
        if (showFilters) ChipBox {
            for (r in roles.filter { it !in hidden }) {
                val shown = r !in off
                PillButton(
                    r.title, if (shown) LpIcons.check else null,
                    { c.hiddenRoles = if (shown) c.hiddenRoles + r else c.hiddenRoles - r },
                    style = if (shown) PillStyle.TONAL else PillStyle.OUTLINED, compact = true,
                )
            }
        }
    }
}

/** The servers card item of the list. */
@Composable
fun LazyItemScope.ServerListItem(
    c: Controller, showFilters: Boolean, showSearch: Boolean,
    roles: List<Role>, hidden: Set<Role>, off: Set<Role>,
    noRows: Boolean, groups: List<Pair<String?, List<Server>>>,
    mine: Boolean, listState: LazyListState, viewport: MutableState<Rect?>,
) {
    ServersScreenListItem(c, showFilters, showSearch, roles, hidden, off, noRows, groups, mine, listState, viewport).invoke(this)
}

/** The grid item of the list: every shown server as a card. */
@Composable
fun LazyItemScope.ServerGridItem(c: Controller, groups: List<Pair<String?, List<Server>>>) {
    ServersScreenGridItem(c, groups).invoke(this)
}

/**
 * One server's page: a member pairing shows the member view, any other server its own page with
 * the section bar and the open section. [home] is true when the page stands in for the server
 * list on Home; on the narrow layout the back arrow then returns to the list.
 */
@Composable
fun ServerOrMember(c: Controller, s: Server, home: Boolean) {
    if (s.paired?.isMember == true) {
        Column(Modifier.fillMaxSize()) {
            Page {
                Header(s.name, null, { c.goBack() }, server = s)
                Box(Modifier.weight(1f)) { MemberDetail(c, s) }
            }
        }
        return
    }
    // Reads the server's facts while it is shown, and what its pairing serves: apps, dashboards.
    StatusEffects(c, s)
    LaunchedEffect(s.id) { c.pair.load(s) }
    val reveal = remember(s.id) { BringIntoViewRequester() }
    // Removal asks first; a yes runs it, as `server X remove --yes` does.
    val askRemove = remember(s.id) { mutableStateOf(false) }
    if (askRemove.value) ConfirmDialog("Remove ${s.name}?",
        "This device is signed out of ${s.name} and it is forgotten here. The server itself is not touched.",
        "Remove", { askRemove.value = false; c.removal.start(s) }, { askRemove.value = false })
    JobPage(
        s.name,
        c.section.sub,
        null,
        // On the wide layout the list stays beside the page, so Home needs no back arrow.
        if (home && c.wide) null else ({ c.goBack() }),
        s,
        footer = if (c.dashEditing == s.id && c.section == ServerSection.OVERVIEW) ({ DashEditBar(c) }) else null,
        actions = { ServerMenu(c, s) { askRemove.value = true } },
    ) {
        ServerSectionBody(c, s, reveal) { askRemove.value = true }
        VaultJoinCard(c, s)
        VaultJoinAsk(c)
    }
}

/** The open section of a server's page. */
@Composable
private fun ColumnScope.ServerSectionBody(c: Controller, s: Server, reveal: BringIntoViewRequester, askRemove: () -> Unit) {
    QuickDialogs(c, s)
    // The disk password box that "Save it" opens (DiskUnlockHub.openSave), over whichever section is open.
    if (c.diskUnlock.saving == s.id) DiskPasswordSheet(c, s) { c.diskUnlock.saving = null }
    // An edition's tab, opened from the section bar, stands in the overview's place.
    c.ext.openTab(s)?.let { ExtTabBody(c, s, it); return }
    when (c.section) {
        ServerSection.OVERVIEW -> {
            // A server that doesn't answer shows the way back in; otherwise what runs on it.
            if (c.backIn.shows(s)) BackInCard(c, s, askRemove) else ProcessLine(c, s)
            // Restart, Update and Shut down; a restart under way shows its card, above the Unlock card it points to.
            QuickActionsRow(c, s)
            c.restartPanel?.takeIf { it.serverId == s.id }?.let { RestartCard(c, s, it) }
            c.unlockPanel?.takeIf { it.serverId == s.id }?.let { UnlockCard(c, s, it) }
            LinkCompanyBanner(c, s)
            // The chips route through the same taps as This Server's chips; a route that asks for a
            // sheet opens it: the Apps sheet, the server's details, adding a device, its links or notes,
            // or its logins (the Logins chip sets c.users.open).
            val route = remember(s.id) { mutableStateOf<ChipRoute?>(null) }
            val blocks = dashBlocks(c, s, thisServerRows(thisServerFacts(c, s))) { t -> route.value = routeChip(c, s, t, s.webUrl) }
            Dashboard(c, s, blocks, reveal, readFailure(c, s) != null)
            ExtOverviewCards(c, s)
            val close = { route.value = null }
            if (route.value?.apps == true) ServerAppsSheet(c, s, loginAppsFor(c, s).orEmpty(), usedAppsOf(c, s).orEmpty(), close)
            if (route.value?.more == true) MoreDetailsSheet(c, s, ServerDetails.of(c, s), close)
            if (route.value?.device == true) AddDeviceChooser(c, s, close)
            if (route.value?.links == true) LinksSheet(c, s, close)
            if (route.value?.notes == true) NotesSheet(c, s, close)
            if (c.users.open == s.id) UsersSheet(c, s)
        }
        ServerSection.HEALTH -> HealthSection(c, s)
        ServerSection.PEOPLE -> PeopleSection(c, s)
        ServerSection.SETUP -> SetupSectionPage(c, s)
        ServerSection.ADD -> AddToServerItems(AddToServer.items(c, s))
        ServerSection.DOMAINS -> ServerDomains(c, s)
        ServerSection.KEYS -> KeysSection(c, s, null)
        ServerSection.COSTS -> CostsSection(c, s)
        ServerSection.HOSTING -> HostingSection(c, s)
        ServerSection.LOGINS -> LoginsSection(c, s)
        ServerSection.SAFETY -> SafetySection(c, s)
        ServerSection.BACKUPS -> BackupsSection(c, s)
        ServerSection.DASHBOARDS -> DashboardsCard(c, s, null)
    }
}

/** The web addresses of a server: those homed on it, then those also seen on it. */
@Composable
private fun ServerDomains(c: Controller, s: Server) {
    val (home, also) = c.domains.rowsFor(s)
    if (home.isEmpty() && also.isEmpty()) {
        PageState(LpIcons.globe, "No web address yet", "Give ${s.name} a name people can reach it by.") {
            PillButton("Add a web address", LpIcons.plus, { c.installer.openDomainFlow(s) })
        }
        return
    }
    for ((title, rows) in listOf("On this server" to home, "Also seen here" to also)) {
        if (rows.isEmpty()) continue
        PageCard(LpIcons.globe, title) {
            for (r in rows) PageRow(
                LpIcons.globe, r.name, sellerName(r.registrar),
                onClick = { c.screen = Screen.DomainView(r.name) },
            )
        }
    }
}


/** The This Server facts of [s], as the hubs hold them now. */
fun thisServerFacts(c: Controller, s: Server): ThisServerFacts {
    val backup = c.backupServers.isBackupServer(s)
    val member = s.paired?.isMember == true
    val ssh = c.hasSsh(s)
    // Neither a login nor a pairing: nothing about it can be read.
    val unknown = !ssh && s.paired == null
    val remote = c.hostOf(s)?.remote?.get(s.provider.serviceName ?: "")
    return ThisServerFacts(
        failedWhy = readFailure(c, s),
        backupServer = backup,
        appsApplicable = !member && s.runsZalvoTix != false,
        appsCount = if (backup) c.backupServers.docs[s.id]?.sources?.size else s.apps?.size,
        unknown = unknown,
        bsPeople = if (backup) c.backupServers.docs[s.id]?.people?.size else null,
        dashboards = c.pair.dashboards[s.id]?.size?.takeIf { it > 0 },
        peopleApplicable = peopleShown(backup, member, s.paired != null, s.runsZalvoTix, ssh),
        peopleCount = c.peopleHub.people[s.id]?.size,
        peopleUnknown = unknown || c.peopleHub.errors[s.id] != null || c.peopleHub.noSignIn[s.id] == true,
        loginsApplicable = ssh && !member,
        loginsCount = c.users.lists[s.id]?.size,
        loginsUnknown = c.users.errors[s.id] != null,
        address = s.webUrl,
        paidUntil = remote?.expires,
        renews = remote?.autoRenew,
        hostingCompany = c.companies.hosting[s.id]?.name,
        links = s.links.size,
        hasNote = s.notes.isNotBlank(),
    )
}
