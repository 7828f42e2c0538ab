/*
 * Draws the invite wizard and the add-device sheets in Compose, reading and writing state held on
 * the controller's InviteWizard and hubs. InviteWizardScreen picks a page from the wizard's step,
 * whether a server is chosen and whether that server is a backup invite. The pages change wizard
 * fields directly (name, serverId, choice, picked) and move on through next() or a make() launched
 * in the screen's coroutine scope. LaunchedEffects ask c.pair, c.peopleHub and the backup hub to
 * load data so labels and counts can fill in. The add-device flow picks a server, or skips that
 * when only one exists, then branches to a backup person chooser or AddDeviceChooser.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteApp
import org.zalvotix.admin.app.InviteChoice
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.plural

/** Whether the invite flow should be offered right now. */
fun inviteAvailable(c: Controller): Boolean =
    !c.memberMode && c.inviteWizard.servers().isNotEmpty()

/**
 * A full-width button that starts the invite wizard with [server].
 */
@Composable
fun InviteSomeoneButton(c: Controller, server: Server? = null, modifier: Modifier = Modifier) {
    // Returning before drawing means the button takes no space at all in member mode or when the
    // wizard has no servers.
    if (!inviteAvailable(c)) return
    PillButton(
        text = "Invite someone",
        icon = LpIcons.mail,
        onClick = { c.inviteWizard.start(server) },
        modifier = modifier.fillMaxWidth(),
        style = PillStyle.POSITIVE,
    )
}

/** A 4-step progress bar: the `at`/4 leading segments lit. */
@Composable
private fun FourBar(at: Int) {
    // Merging descendants with one description means a screen reader hears "Step n of 4" once
    // instead of four unlabeled boxes.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            contentDescription = "Step $at of 4"
        },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Segment i is lit when i <= at. For example, at = 2 lights segments 1 and 2 and dims 3
        // and 4 to 22% alpha. at = 0 lights none, and any value above 4 lights all four.
        for (i in 1..4) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (i <= at) Lp.cyan else Lp.cyan.copy(alpha = 0.22f),
                    ),
            )
        }
    }
}

// Server app icon whose content is a cyan rounded box holding the app's first title letter in bold.
@Composable
private fun AppBadge(serverId: String, app: InviteApp, size: Dp = 30.dp) {
    // The cyan letter box is the trailing content lambda handed to ServerAppIcon along with the
    // server id, app id and size.
    ServerAppIcon(serverId, app.id, size) {
        Box(
            Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty title yields "", so the badge is blank rather than throwing.
            Text(app.title.take(1).uppercase(), color = Lp.strong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The invite wizard screen: a header, the step bar, and the page for the current step.
 */
@Composable
fun InviteWizardScreen(c: Controller) {
    val w = c.inviteWizard
    val s = w.server
    // This scope belongs to the composition, so a make() launched from a page is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Load the server's pairing tile if it is missing, and the people hub when SSH is available.
    LaunchedEffect(s?.id) {
        s?.let {
            // The pairing tile is fetched only for a paired server with no cached tile, so
            // revisiting the screen does not reload it.
            if (it.paired != null && c.pair.tiles[it.id] == null) c.pair.load(it)
            if (c.hasSsh(it)) c.peopleHub.load(it)
        }
    }
    // Trimming makes an all-space name count as empty. With name " Sam ", step 1 gives "Invite
    // someone", step 2 gives "Invite " plus the display form of "Sam", and step 3 or later gives
    // "Invite for …".
    val heading = w.name.trim()
    val title = when {
        w.step == 1 || heading.isEmpty() -> "Invite someone"
        w.step == 2 -> "Invite ${InviteWizard.display(heading)}"
        else -> "Invite for ${InviteWizard.display(heading)}"
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(title, null, { c.goBack() }, LpIcons.mail)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FourBar(w.step)
                // Order matters here. The null-server case comes first so no page ever gets a null
                // server, and the backup test must precede the plain step-2 case. Every step above
                // 2 shows SendPage.
                when {
                    s == null -> NoteLine("No server here can invite people yet.", Lp.muted, LpIcons.infoCircle)
                    w.step == 1 -> WhoPage(c, w)
                    // Each page gets the same callback, which launches w.make() in the screen
                    // scope rather than blocking composition.
                    w.step == 2 && w.forBackup -> BackupUsePage(w, s) { scope.launch { w.make() } }
                    w.step == 2 -> UsePage(c, w, s) { scope.launch { w.make() } }
                    else -> SendPage(c, w, s) { scope.launch { w.make() } }
                }
            }
        }
    }
}

/** Connect (or refresh) each of the wizard's app servers that has no apps
 * loaded yet, so the server list can count their apps. */
private fun whoServerEffect(w: InviteWizard, c: Controller) {
    // Backup-invite servers are skipped, so only app servers get their pairing tiles loaded here.
    for (sv in w.servers()) {
        if (w.backupInvite(sv)) continue
        val t = c.pair.tiles[sv.id]
        // A load starts only when none is already running for that server and the server is
        // unreachable, has no tile, or has an empty tile. A reachable server with a non-empty tile
        // is left alone.
        if (c.pair.loading[sv.id] != true &&
            (c.reach[sv.id] == Reach.UNREACHABLE || t == null || t.isEmpty())) {
            c.pair.load(sv)
        }
    }
}

/** Step one: the invitee's name, and the server when the wizard asks for one. */
@Composable private fun WhoPage(c: Controller, w: InviteWizard) {
    LpCard {
        CardTitle(LpIcons.user, "Who are you inviting?")
        VSpace(10)
        // Every edit is cut to 40 characters, so pasted longer text is truncated.
        LpField("Name", w.name, { w.name = it.take(40) }, placeholder = "e.g. Sam", leading = LpIcons.user)
        VSpace(6)
        Text("Just a name you'll recognise. No email needed.",
            style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
    if (w.asksServer) {
        LpCard {
            CardTitle(LpIcons.server, "To which server?")
            // Connect each server's card so the list below can say how many
            // apps it has.
            LaunchedEffect(Unit) { whoServerEffect(w, c) }
            w.servers().forEachIndexed { i, sv ->
                val tile = c.pair.tiles[sv.id]
                // The first match wins: a backup label, then the app count once the tile has
                // entries, then "Checking apps…" while loading, and otherwise the generic label.
                // The count comes from w.apps(sv), not from the tile size.
                val sub = when {
                    w.backupInvite(sv) -> "Backup Server"
                    !tile.isNullOrEmpty() -> plural(w.apps(sv).size, "app")
                    c.pair.loading[sv.id] == true -> "Checking apps…"
                    else -> "ZalvoTix server"
                }
                ChoiceBox(
                    selected = w.server?.id == sv.id,
                    title = sv.name,
                    line = sub,
                    onClick = { w.serverId = sv.id },
                    first = i == 0,
                )
            }
        }
    }
    PillButton("Next", LpIcons.arrowRight, { w.next() }, Modifier.fillMaxWidth(),
        PillStyle.PRIMARY, enabled = w.canNext())
}

/**
 * The backup page offers a single Admin option that is always selected, and its click does
 * nothing.
 */
@Composable private fun BackupUsePage(w: InviteWizard, s: Server, make: () -> Unit) {
    // "They" is capitalised here because it starts the card title, unlike the lowercase "they" on
    // UsePage.
    val who = InviteWizard.display(w.name).ifBlank { "They" }
    LpCard {
        CardTitle(LpIcons.drive, "What can $who do?")
        VSpace(10)
        ChoiceBox(true, "Admin", "See the backups, restore them and manage ${s.name}, like you", {}, true)
    }
    // The warning appears only after something is typed. A blank name still disables the button
    // but shows no warning.
    if (w.name.isNotBlank() && !w.canMake()) {
        NoteLine("A name here is letters, digits, spaces, dots and dashes.", Lp.amber, LpIcons.warn)
    }
    PillButton("Make the invite", LpIcons.mail, make, Modifier.fillMaxWidth(),
        PillStyle.PRIMARY, enabled = w.canMake())
}

@Composable
private fun UsePage(c: Controller, w: InviteWizard, s: Server, make: () -> Unit) {
    val all = w.apps(s)
    LpCard {
        CardTitle(LpIcons.grid, "What can ${InviteWizard.display(w.name).ifBlank { "they" }} use?")
        // One radio row appears per InviteChoice, in enum declaration order, and the first row is
        // flagged first for EntryBox styling.
        InviteChoice.values().forEachIndexed { i, choice ->
            ChoiceBox(selected = w.choice == choice, title = choice.title, line = choice.line, onClick = { w.choice = choice }, first = i == 0)
        }
    }
    if (w.choice == InviteChoice.PICK) {
        LpCard {
            // The total excludes vault apps. For example, with 5 apps of which one is a vault and
            // 2 picked, the subtitle reads "2 of 4".
            CardTitle(LpIcons.grid, "Tick the apps", sub = if (all.isEmpty()) "No apps found yet" else "${w.picked.size} of ${all.count { !InviteWizard.isVault(it.id) }}")
            // Vault apps cannot be ticked; the note under the summary row covers them instead.
            all.filter { !InviteWizard.isVault(it.id) }.forEachIndexed { index, app ->
                EntryBox(
                    first = index == 0,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Checkbox) { w.toggle(app.id) },
                ) {
                    UsePageEntry(s, app, w)
                }
            }
        }
    }
    // given(s) is what the current choice would grant. Only the first five badges are drawn, while
    // the text gives the full count. For example, 8 apps under EVERYTHING show 5 badges and "All 8
    // apps".
    val given = w.given(s)
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With fill = false, the badge row takes only the width it needs, leaving room for the
            // count text beside it.
            Row(Modifier.weight(1f, fill = false), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                given.take(5).forEach { AppBadge(s.id, it) }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = when {
                    given.isEmpty() -> "No apps yet"
                    w.choice == InviteChoice.EVERYTHING || w.choice == InviteChoice.ADMIN -> "All ${given.size} apps"
                    else -> plural(given.size, "app")
                },
                color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // The vault note is shown only when the server has a vault for this invite.
    if (w.vault(s).isNotEmpty()) {
        Text("Always includes their own LibreVault, their private password vault. Nobody else can open it.",
            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
    PillButton("Make the invite", LpIcons.mail, onClick = make, modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY, enabled = w.canMake())
}


/**
 * Draws one tickable app row. Taps are handled by the enclosing EntryBox, and the checkbox state
 * comes from whether picked holds the app id.
 */
@Composable
private fun UsePageEntry(s: Server, app: InviteApp, w: InviteWizard) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppBadge(s.id, app, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(app.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            // A null or blank tagline draws no second line, so the row shrinks to the title alone.
            app.tagline?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
        Spacer(Modifier.width(10.dp))
        // The weighted spacer pushes the checkbox to the row's end, whatever the title width.
        Spacer(Modifier.weight(1f))
        LpCheckbox(w.picked.contains(app.id))
    }
}

/** One radio option. The round button leads. */
@Composable
private fun ChoiceBox(selected: Boolean, title: String, line: String, onClick: () -> Unit, first: Boolean = false) {
    EntryBox(first = first, modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A selected option is a filled primary circle with a 7 dp onPrimary dot, and an
            // unselected one is a 1.5 dp outlined ring.
            Box(
                Modifier.size(18.dp).clip(CircleShape)
                    .then(
                        if (selected) Modifier.background(MaterialTheme.colorScheme.primary)
                        else Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f), CircleShape)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onPrimary))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// The "add a new device" flow, top to bottom.

/** The servers a new device can be added to. */
fun addDeviceServers(c: Controller): List<Server> =
    c.inviteWizard.servers()

/** Asks which server the device is for (skipped when there is only one), then hands over to that server's chooser. */
@Composable
fun AddDeviceMenu(c: Controller, close: () -> Unit) {
    val targets = addDeviceServers(c)
    // singleOrNull gives the server only when exactly one exists. Zero or several leave it null,
    // so the sheet asks, and with none it shows only Cancel. The remembered value is not
    // recomputed if targets change later.
    val chosen = remember { mutableStateOf(targets.singleOrNull()) }
    val server = chosen.value
    if (server == null) {
        LpSheet("Add a device", "Which server?", close, icon = LpIcons.phone) {
            targets.forEachIndexed { i, sv ->
                val bs = c.inviteWizard.backupInvite(sv)
                SRow(
                    if (bs) LpIcons.drive else LpIcons.server, sv.name,
                    if (bs) "Backup Server" else "ZalvoTix server",
                    first = i == 0,
                    onClick = { chosen.value = sv },
                )
            }
            PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    } else if (c.inviteWizard.backupInvite(server)) {
        BackupDeviceChooser(c, server, close)
    } else {
        AddDeviceChooser(c, server, close)
    }
}

/** The Backup-server path: whose device is this? */
@Composable
private fun BackupDeviceChooser(c: Controller, server: Server, close: () -> Unit) {
    val backups = c.backupServers
    // The hub is polled only when it has no document for this server yet, so reopening the sheet
    // does not refetch.
    LaunchedEffect(server.id) { if (backups.doc(server) == null) backups.poll(server, emit = true) }
    val listed = backups.people(server)
    // With nobody listed yet, offer the owner so there is always someone to pick.
    val people = listed.ifEmpty { listOf(BsPerson("owner", "Owner", "owner", backups.devices(server).size)) }
    LpSheet("Add a device", "Whose device is it?", close, icon = LpIcons.phone) {
        // The loading line shows alongside the rows, so the placeholder owner can be picked before
        // people arrive.
        if (backups.doc(server) == null) LoadingLine("Loading people\u2026")
        // On tap, the sheet closes, the backups section opens and a status line is said before the
        // job starts. The job runs on c.scope because close() removes this sheet, which would
        // cancel a remembered composition scope.
        people.forEachIndexed { i, p ->
            val who = bsPersonName(p)
            SRow(if (p.isOwner) LpIcons.crown else LpIcons.user,
                if (p.isOwner) "$who (Owner)" else who,
                "A one-time link: this device gets full access to ${server.name}",
                first = i == 0,
                onClick = {
                    close()
                    c.openSection(server, ServerSection.BACKUPS)
                    c.say("Making a link for ${if (p.isOwner) "your device" else who}\u2026")
                    c.scope.launch { backupLinkJob(backups, server, p, listed, c) }
                })
        }
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

// Screenshot entry point: shows the backup device chooser with a close action that does nothing.
@Composable
fun BackupDeviceChooserForShots(c: Controller, s: Server) = BackupDeviceChooser(c, s, remember { {} })

// Makes a device link for the picked person; a failure is said.
private suspend fun backupLinkJob(backups: BackupServerHub, server: Server, p: BsPerson, listed: List<BsPerson>, c: Controller) {
    // A non-null result from inviteDevice is passed to say with true; a null result says nothing
    // here.
    backups.inviteDevice(server, p, listed)?.let { c.say(it, true) }
}
