package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskCli
import org.zalvotix.admin.app.DiskPhase
import org.zalvotix.admin.app.DiskView
import org.zalvotix.admin.app.HostHub
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.RestoreKinds
import org.zalvotix.admin.app.RestorePage
import org.zalvotix.admin.app.RestoreStage
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.model.Server

/** The page frame of the app's screens: the header with its actions, then a scrolling column of cards, then the [footer]. */
@Composable
internal fun JobPage(
    title: String,
    sub: String?,
    icon: androidx.compose.ui.graphics.vector.ImageVector?,
    onBack: (() -> Unit)?,
    server: Server? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    body: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(title, sub, onBack, icon, server = server, actions = actions)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { body() }
            if (footer != null) Column(Modifier.fillMaxWidth().padding(Spacing.pagePadding)) { footer() }
        }
    }
}

/**
 * Moves a server to another company: first where it goes (a server you have, or a new one),
 * then the move's own steps while it runs.
 */
@Composable
fun MoveScreen(c: Controller, serverId: String) {
    val hub = c.serverMove
    val s = hub.server(serverId)
    // An unknown server id sends the user Home and draws nothing.
    if (s == null) { c.screen = Screen.Home; return }
    val m = hub.liveFor(serverId)
    JobPage(
        "Move to another company", s.name, LpIcons.bothWays, { c.goBack() }, s,
        footer = if (m != null) null else ({
            PillButton(
                "Start the move", LpIcons.arrowRight,
                { hub.start(s)?.let { hub.message = it } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                enabled = hub.target != null && !hub.running,
                busy = hub.running,
            )
        }),
    ) {
        if (m != null) {
            ProcessCards(c, m)
        } else {
            PageState(
                LpIcons.bothWays, "Where does ${s.name} go?",
                "Everything on it is copied over, then its web addresses and devices switch. " +
                    "The old server is kept for ${hub.keepDays} days.",
            )
            // Any other server this computer can log in to can take it.
            val others = c.servers.filter { it.id != s.id && it.paired?.isMember != true && c.hasSsh(it) }
            // What the old server's apps take up, against each one's free space; one that runs apps is busy.
            val need = c.health.doc(s)?.disks?.firstOrNull { it.mount == "/" }?.let { it.totalBytes - it.freeBytes }
            PageCard(LpIcons.server, "A server you have") {
                if (others.isEmpty()) NoteLine("No other server can take it yet.", Lp.muted, LpIcons.infoCircle)
                for (o in others) EntryBox { with(ServerEntryContent(
                    o, (hub.target as? MoveTarget.Existing)?.serverId == o.id, hub,
                    c.health.doc(o)?.apps?.isNotEmpty() == true,
                    need?.let { n -> hub.free[o.id]?.let { it >= n } },
                )) { invoke() } }
            }
            // Whether the server picked can take the apps that run here; the move is allowed either way.
            hub.server((hub.target as? MoveTarget.Existing)?.serverId)?.let { t ->
                var chk by remember(t.id) { mutableStateOf<org.zalvotix.admin.app.MoveHostCheck?>(null) }
                LaunchedEffect(t.id) { chk = c.hostCheck.checkForMove(t, c.health.doc(s)?.apps.orEmpty().map { it.id }) }
                MoveTargetCheck(c, t, chk, false)
            }
            // Which companies are linked is read off the UI thread, where the vault gives out their keys.
            var hosts by remember(s.id) { mutableStateOf(emptyList<HostHub>()) }
            LaunchedEffect(s.id) { hosts = withContext(c.p.io) { hub.rentHosts() }; hub.loadRent(hosts) }
            // A server one of the linked companies rents out to you, set up afresh for the move.
            val rent = hub.rentOptions(s, hosts)
            if (rent.isNotEmpty()) PageCard(LpIcons.cloud, "A server at your hosting company") {
                for (o in rent) {
                    val on = (hub.target as? MoveTarget.Rented)?.let { it.hostId == o.hostId && it.remoteId == o.remote.id } == true
                    EntryBox(modifier = Modifier.clickable { hub.target = MoveTarget.Rented(o.hostId, o.remote.id) }) {
                        WherePageEntry(o, on, need?.let { n -> o.remote.diskGb()?.let { it * 1_000_000_000L >= n } }, hub)
                    }
                }
            }
            PageCard(LpIcons.cloud, "A new server") {
                NoteLine("Rent one at a hosting company; the move goes on once it is ready.", Lp.muted, LpIcons.infoCircle)
                PillButton("Rent a new server", LpIcons.plus, { c.installer.openRentForMove(s.id) },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }
        }
        if (hub.message.isNotBlank()) NoteLine(hub.message, Lp.amber, LpIcons.warn)
    }
}

/** The entry on a server's hosting page to the move: the move under way, or the offer to move it. */
@Composable
fun MoveRowOnServer(c: Controller, s: Server) {
    val hub = c.serverMove
    val live = hub.liveFor(s.id)
    val moved = hub.movedTag(s)
    // Nothing to offer for a server that can't be moved and has no move of its own.
    if (live == null && moved == null && !hub.canMove(s)) return
    PageRow(
        LpIcons.bothWays,
        if (live != null) "Moving ${s.name}" else moved ?: "Move to another company",
        when {
            live != null -> hub.fraction(live)?.let { "${(it * 100).toInt()}% copied" } ?: "Under way"
            moved != null -> null
            else -> "Copy everything to a server elsewhere"
        },
        onClick = { hub.open(s) },
    )
}

/**
 * Brings a lost server back from its backups: pick the lost server, then where it goes, then
 * the stages of the restore.
 */
@Composable
fun RestoreScreen(c: Controller, serverId: String) {
    val hub = c.serverRestore
    // Opened for one server, the restore starts on the page that asks where it goes.
    LaunchedEffect(serverId) {
        if (serverId.isNotBlank() && hub.lostId != serverId) c.servers.firstOrNull { it.id == serverId }?.let { hub.open(it) }
    }
    val lost = hub.lostId?.let { id -> c.servers.firstOrNull { it.id == id } }
    val rs = lost?.let { hub.of(it.id) }
    JobPage(
        "Restore a server", lost?.name ?: "From its backups", LpIcons.download, { c.goBack() }, lost,
        footer = if (hub.page == RestorePage.PICK || lost == null || rs?.state == "done") null else ({
            PillButton(
                when { rs == null || rs.stage == 0 -> "Start the restore"; rs.failStep > 0 -> "Try again"; else -> "Go on" },
                LpIcons.arrowRight, { hub.start()?.let { hub.message = it } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                enabled = hub.target != null && !hub.running, busy = hub.running,
            )
        }),
    ) {
        when {
            hub.page == RestorePage.PICK || lost == null -> {
                PageState(LpIcons.download, "Which server was lost?",
                    "Its backups are read, never changed, and it comes back on a server you pick.")
                PageCard(LpIcons.server, "Your servers") {
                    for (s in c.servers) RadioRow(
                        selected = hub.lostId == s.id,
                        label = s.name,
                        server = s,
                        onClick = { hub.pickLost(s) },
                    )
                }
            }
            else -> {
                // Until its backups are open, where it comes back and where they are can change.
                if (rs == null || rs.stage < RestoreStage.CONNECT.n) {
                    PageCard(LpIcons.server, "Where it comes back", action = { OneOfYourServersInfo(lost) }) {
                        for (o in c.servers.filter { it.id != lost.id })
                            EntryBox { PickServerEntry(o, (hub.target as? MoveTarget.Existing)?.serverId == o.id, hub) }
                    }
                    PageCard(LpIcons.cloud, "A new server", action = { HowItGoesInfo(lost) }) {
                        PillButton("Rent a new server", LpIcons.plus, { c.installer.openRentForRestore(lost.id) },
                            Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                    }
                    PageCard(LpIcons.download, "Where its backups are") {
                        for (k in listOf(RestoreKinds.BACKUP_SERVER, RestoreKinds.STORAGE_BOX, RestoreKinds.SFTP))
                            RadioRow(selected = hub.kind == k, label = RestoreKinds.title(k), onClick = { hub.kind = k })
                        if (hub.kind == RestoreKinds.SFTP) {
                            val f = hub.form
                            LpField("Address", f.host, { f.host = it }, Modifier.fillMaxWidth())
                            LpField("Port", f.port, { f.port = it }, Modifier.fillMaxWidth())
                            LpField("User", f.user, { f.user = it }, Modifier.fillMaxWidth())
                            LpField("Folder", f.path, { f.path = it }, Modifier.fillMaxWidth())
                            LpField("Password", f.loginPassword, { f.loginPassword = it }, Modifier.fillMaxWidth(), secret = true)
                        }
                    }
                }
                if (rs != null && rs.stage > 0) {
                    val now = hub.stepOf(rs)
                    PageCard(LpIcons.list, "The restore", now?.doing ?: "Done") {
                        for (st in RestoreStage.values()) {
                            val done = st.n <= rs.stage
                            val failed = st == now && rs.failStep == st.n
                            val running = st == now && hub.running
                            TickLine(
                                if (running && hub.stepNote.isNotBlank()) "${st.title} · ${hub.stepNote}" else st.title,
                                if (done) LpIcons.checkCircle else if (failed) LpIcons.warn else if (running) LpIcons.clock else LpIcons.arrowRight,
                                if (done) Lp.green else if (failed) Lp.amber else if (running) Lp.cyan else Lp.faint,
                            )
                            if (failed) NoteLine(rs.failText, Lp.amber, LpIcons.warn)
                        }
                        if (rs.appsTotal > 0) LpRow("Apps back", "${rs.appsDone} of ${rs.appsTotal}")
                        if (rs.newest.isNotBlank()) LpRow("Newest backup", rs.newest)
                        if (rs.dnsManual.isNotEmpty()) NoteLine("To change by hand: ${rs.dnsManual.joinToString(", ")}", Lp.amber, LpIcons.infoCircle)
                        // A restore that is not running can be dropped, so another can be started.
                        if (!hub.running && rs.state != "done") SmallLink("Cancel this restore") { hub.drop(rs.id); hub.openPicker() }
                    }
                }
            }
        }
        if (hub.message.isNotBlank()) NoteLine(hub.message, Lp.amber, LpIcons.warn)
    }
}

/**
 * What fills a server's disk: how full it is, what is safe to clear, what grows and can be
 * capped, and the system's own automatic clean-up.
 */
@Composable
fun DiskScreen(c: Controller, serverId: String) {
    val hub = c.disk
    val s = c.servers.firstOrNull { it.id == serverId }
    if (s == null) { c.screen = Screen.Home; return }
    val v = hub.view(serverId)
    // Measured when there is nothing yet; a visit with a result keeps it.
    LaunchedEffect(serverId) { if (hub.view(serverId) == null) hub.refresh(s) }
    JobPage("Disk space", s.name, LpIcons.drive, { c.goBack() }, s) {
        DiskBody(c, s, v)
    }
}

@Composable
private fun ColumnScope.DiskBody(c: Controller, s: Server, v: DiskView?) {
    val hub = c.disk
    hub.notes[s.id]?.let { NoteLine(it, Lp.muted, LpIcons.infoCircle) }
    hub.cleared[s.id]?.let { TickLine("${bytesWords(it)} cleared") }
    when {
        v == null || v.phase == DiskPhase.LOADING -> PageLoading("Measuring what is on ${s.name}…")
        v.phase == DiskPhase.OLD -> PageState(LpIcons.update, "Update ZalvoTix on this server to use this",
            v.message.ifBlank { "This version of ZalvoTix can't measure its disk yet." }, Lp.amber) {
            PillButton("Update ZalvoTix", LpIcons.update, { c.updateAll.showFor(s) })
        }
        v.phase == DiskPhase.FAILED -> {
            NoteLine(v.message.ifBlank { "Couldn't measure the disk. Try again." }, Lp.amber, LpIcons.warn)
            PillButton("Try again", LpIcons.refresh, { hub.refresh(s) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        else -> {
            v.usage?.let { u ->
                PageCard(LpIcons.drive, "${u.usedPercent}% used", "${bytesWords(u.freeBytes)} free of ${bytesWords(u.totalBytes)}",
                    tone = fillTint(u.usedPercent)) {
                    for (g in u.groups) LpRow(g.title, bytesWords(g.bytes))
                    SwitchRow(LpIcons.broom, "Automatic clean-up",
                        if (u.autoOn) "On · when the disk is ${u.autoPercent}% full" else "Off",
                        u.autoOn, { hub.setAuto(s, it) }, enabled = !hub.autoBusy)
                }
            }
            PageCard(LpIcons.broom, "Safe to clear", if (v.safe.isEmpty()) "Nothing to clear" else "${bytesWords(v.safeBytes)} can go") {
                for (item in v.safe) ActionRow(LpIcons.trash, item.title, "${item.line} · ${bytesWords(item.bytes)}",
                    "Clear", LpIcons.broom, { hub.clearOne(s, item.id) }, PillStyle.OUTLINED, enabled = !hub.cleaning(s.id))
                if (v.safe.size > 1) PillButton("Clear all", LpIcons.broom, { hub.clearAll(s) },
                    Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = !hub.cleaning(s.id), busy = hub.cleaning(s.id),
                    busyLabel = hub.steps[s.id])
            }
            // Once a server: the first of what grows that cleans itself up automatically and can be switched.
            val autoNote = remember(s.id) { hub.autoNote(s) }
            LaunchedEffect(autoNote) { autoNote?.let { hub.autoNoted(s, it) } }
            if (v.bigger.isNotEmpty()) PageCard(LpIcons.activity, "What grows", "Capped, these give space back") {
                autoNote?.let { NoteLine("${it.title} cleans itself up automatically", Lp.muted, LpIcons.infoCircle) }
                for (b in v.bigger) {
                    ActionRow(LpIcons.drive, b.title,
                        listOf(b.line, bytesWords(b.bytes), b.blockedWhy.takeIf { !b.canDo && it.isNotBlank() })
                            .filterNotNull().joinToString(" · "),
                        "Trim", LpIcons.broom, { hub.doBigger(s, b) }, PillStyle.OUTLINED, enabled = b.canDo && !hub.biggerBusy)
                    // How it cleans itself up, and how much of it to keep, newest first.
                    if (b.canSwitch) PickRow(LpIcons.broom, "Cleans itself up", null,
                        DiskCli.MODES.map { PickOption(it, it.replaceFirstChar(Char::uppercase), LpIcons.broom) },
                        b.setting.ifBlank { b.mode }, { hub.setBiggerMode(s, b, it) })
                    if (b.canKeep) PickRow(LpIcons.drive, "Keep the newest", null,
                        DiskCli.KEEP_CHOICES.map { PickOption(it, "$it ${b.keepUnit}".trim(), LpIcons.drive) },
                        b.keepNewest, { hub.setBiggerKeep(s, b, it) })
                }
            }
            PillButton("Measure again", LpIcons.refresh, { hub.refresh(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
}
