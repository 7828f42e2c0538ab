/*
 * Builds the People section of a server's admin screen, with the cards, sheets and confirm dialogs
 * around it. PeopleSection reads people, server devices, open invites and app accounts from the
 * controller's hubs. It merges them into device rows grouped by person, plus a list of devices
 * that have no person. Remembered state values decide which card, sheet or dialog is open. An
 * action sets one of these values and the matching dialog composes further down. Confirming clears
 * the value, runs the hub call in a coroutine and shows any message the call returns in the
 * section's error line.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.oneapp.LeftBehind
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Builds a device's title from the name on its row and three other sources: the VPN device held on
 * this device under the same name, the paired app device whose label or id equals that name, and
 * the owner's name. DeviceNames.title is also given whether the held device is this device itself
 * and the device kind read through the controller.
 */
private fun deviceTitle(c: Controller, s: Server, d: DevRow, owner: String?): String {
    // kept is null when no VPN device of this name is held here for this server; then the held
    // name passed on is null and the this-device flag is false.
    val kept = c.devices.heldHere(s, d.name)
    val label = c.pair.devices[s.id]?.firstOrNull { it.label == d.name || it.id == d.name }?.label
    return DeviceNames.title(d.name, label, kept?.name, owner, d.platform, kept != null && c.keyRefresh.isThisDevice(kept), c.p.device.kind)
}

/**
 * Composes the section for server s. Everything shown is derived again on each recomposition from
 * the hubs' maps keyed by s.id, while the remembered values below hold only which element is open,
 * folded or busy.
 */
@Composable
fun PeopleSection(c: Controller, s: Server) {
    val hub = c.peopleHub
    val dev = c.devices
    val scope = rememberCoroutineScope()
    // Keyed on s.id, so the loads run again only when another server is shown, not on every
    // recomposition. With an SSH login both people and server devices are loaded. Without one,
    // people are loaded only where the hub can still invite. App people are loaded in every case.
    LaunchedEffect(s.id) {
        if (c.hasSsh(s)) {
            hub.load(s)
            hub.loadDevices(s)
        } else if (hub.canInvite(s)) {
            hub.load(s)
        }
        c.pair.loadAppPeople(s)
    }
    // Read so the section recomposes when stored secrets change.
    c.secretsRev
    // Each nullable value names the subject of one confirm dialog. The dialog composes below while
    // the value is non-null, and confirming or dismissing sets it back to null.
    var removing by remember { mutableStateOf<People.Person?>(null) }
    var resettingVault by remember { mutableStateOf<AppPerson?>(null) }
    var removingDevice by remember { mutableStateOf<String?>(null) }
    var removingApp by remember { mutableStateOf<DevRow?>(null) }
    var resetting by remember { mutableStateOf<DevRow?>(null) }
    // Holds the name of the device whose removal or key reset is running. While it is set, device
    // titles stop being clickable and the device sheet's reset and remove buttons are disabled, so
    // device actions run one at a time.
    var busyDevice by remember { mutableStateOf<String?>(null) }
    // The error is kept as a MutableState object, not only as a delegated var, so the same state
    // can be handed to RootLoginRow, which writes into it directly.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Pairs the device name with the text the note dialog starts from.
    var editingNote by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A one-shot request from elsewhere opens the add-device card on arrival.
    var adding by remember { mutableStateOf(if (hub.addDeviceNext) "device" else null).also { hub.addDeviceNext = false } }

    // list is null until people have arrived for this server, while an empty list means they were
    // loaded and there are none; loadingPeople and canInvite both depend on this difference.
    val list = hub.people[s.id]
    val onServer = hub.serverDevices[s.id].orEmpty()
    val mine = dev.devicesOf(s)
    // Only the first candidate for this server is used. Its ok and why fields decide the
    // secure-this-device row and the no-network note.
    val cand = dev.candidates().firstOrNull { it.server.id == s.id }
    // Taken once per composition, so every "Last seen" line in the same pass is measured from the
    // same instant.
    val now = c.p.now()

    // The invite-someone sheet. The flag says whether the add-person card was opened by it,
    // so closing the card goes back to the sheet.
    var inviteOpen by remember { mutableStateOf(false) }
    var inviteBack by remember { mutableStateOf(false) }
    // A one-shot request from elsewhere opens that device's sheet on arrival.
    var openDevice by remember { mutableStateOf(hub.showDevice.also { hub.showDevice = null }) }
    // Holds a username. The person sheet opens only when that username is found in the loaded
    // list, so a value that no longer matches shows nothing.
    var openPerson by remember { mutableStateOf<String?>(null) }

    SectionHeader(
        LpIcons.users, "People", "Who uses ${s.name}, and their devices",
        "A person is one sign-in for every app on ${s.name}. Each of their devices (phone, computer) is on ${s.name}'s private network (VPN): adding a device is giving it that connection."
    )
    // Read again here so the no-login note, the add-person card and the server logins card follow
    // the current login state.
    val ssh = c.hasSsh(s)
    if (!ssh) NoteLine("This device can't see who uses ${s.name} yet.", Lp.muted, LpIcons.infoCircle)
    // Shows for a local request or while the devices hub has a flow running. Closing clears both,
    // because a flow left in place would bring the card straight back on the next recomposition.
    if (adding == "device" || dev.flow != null) AddDeviceCard(c, s.id, list ?: emptyList()) {
        adding = null
        dev.flow = null
    }
    // Adding a person needs an SSH login. On close, if the invite sheet opened this card,
    // inviteBack reopens that sheet and is reset, so a later close does not.
    if (adding == "person" && ssh) AddPersonCard(c, s, { error = it }) {
        adding = null
        if (inviteBack) { inviteBack = false; inviteOpen = true }
    }

    // Device names already listed under a person, so the loose devices below don't repeat them.
    val shownNames = hashSetOf<String>()
    // Each person's devices are merged with the server's device list by name. A field from the
    // person's record is used when present, and the server row fills the gaps; connected is true
    // if either source says so. For example, a device whose person record has no platform but
    // whose server row says android ends up as android. The app device id is kept only for app
    // devices.
    val personCards = list.orEmpty().map { p ->
        p to p.devices.orEmpty().map { d ->
            shownNames += d.name
            val sv = onServer.firstOrNull { it.name == d.name }
            DevRow(d.name, d.address ?: sv?.address, d.platform ?: sv?.platform, d.connected || sv?.connected == true,
                d.lastHandshakeMs ?: sv?.lastHandshakeMs, d.note ?: sv?.note, d.app, d.deviceId.takeIf { d.app })
        }
    }
    // Devices on the server that aren't under any person.
    val others = buildList {
        // Server devices come first, then the VPN devices held on this device. Every added name
        // also goes into shownNames, so a device found in both lists appears only once.
        for (d in onServer) {
            if (d.name !in shownNames) {
                add(DevRow(d.name, d.address, d.platform, d.connected, d.lastHandshakeMs, d.note, false, null))
                shownNames += d.name
            }
        }
        for (d in mine) {
            // A held device is listed under the name its peer on this server carries, and under
            // its local name when there is no such peer. Rows built here are always shown as not
            // connected and have no handshake time or note.
            val peer = d.peers.firstOrNull { it.serverId == s.id }
            val nm = peer?.remoteName ?: d.name
            if (nm !in shownNames) {
                add(DevRow(nm, peer?.address, d.platform, false, null, null, false, null))
                shownNames += nm
            }
        }
    }
    // Hub errors are shown only when there is an SSH login. The local error is added when it is
    // not blank. distinct() drops a message that two sources report, such as the same text in
    // errors and devicesError.
    val problems = buildList {
        if (ssh) { hub.errors[s.id]?.let { add(it) }; hub.devicesError[s.id]?.let { add(it) } }
        error.takeIf { it.isNotBlank() }?.let { add(it) }
    }.distinct()
    // What the captain just did, shown once until dismissed.
    hub.said?.let { said ->
        LpCard {
            CardTitle(LpIcons.checkCircle, "Done", "Shown once")
            VSpace(8)
            Text(said, style = MaterialTheme.typography.bodyMedium)
            VSpace(8)
            // The card stays across recompositions until Got it clears hub.said.
            PillButton("Got it", LpIcons.check, { hub.said = null }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
    // Loading is shown only while an SSH login exists, no list has arrived, no error was reported
    // and the hub has not marked the server as having no sign-in. Any one of these ends the
    // loading line.
    val loadingPeople = ssh && list == null && hub.errors[s.id] == null && hub.noSignIn[s.id] != true

    // The card needs a pairing whose isMember is false. A null pairing also fails the == false
    // test, so it shows no card.
    val oldCopies = c.pair.oldCopies(s)
    if (oldCopies.isNotEmpty() && s.paired?.isMember == false) OldCopiesCard(c, s, oldCopies)
    // The row needs an available installer, an ok candidate, no network recorded for this server,
    // and no network already carrying it. If any test fails, the row is hidden.
    if (c.p.installer.available && cand?.ok == true && c.networks.forServer(s.id) == null
        && !c.networks.carriedByAnyNetwork(s))
        LpCard { SecureDeviceRow(c, s) }

    // Every device with the name of the person it's listed under, if any.
    val allDevices = personCards.flatMap { (p, rows) -> rows.map { it to p.name } } + others.map { it to (null as String?) }

    // Keyed by s.id, so switching servers starts with every fold closed. The keys are "p:" plus a
    // username, or "others".
    var unfolded by remember(s.id) { mutableStateOf(setOf<String>()) }
    // Holds the username whose invite is being made. While it is set, every fold's add button is
    // disabled and further taps are ignored, so invites are made one at a time.
    var inviting by remember(s.id) { mutableStateOf<String?>(null) }
    val invites = hub.openInvites[s.id].orEmpty()
    // Open invites are loaded once per server, and only where the hub can invite.
    LaunchedEffect(s.id) {
        if (hub.canInvite(s)) hub.loadInvites(s)
    }
    var inviteMenu by remember { mutableStateOf<People.OpenInvite?>(null) }
    // Inviting needs the hub's permission plus either a loaded people list or, with SSH, the hub
    // marking the server as having no sign-in.
    val canInvite = hub.canInvite(s) && (list != null || (ssh && hub.noSignIn[s.id] == true))
    LaunchedEffect(s.id) {
        if (s.paired?.isMember == false) c.pair.loadAppPeople(s)
    }
    // Vault-reset asks put off for this visit, and the one being reset.
    var askLater by remember(s.id) { mutableStateOf(setOf<String>()) }
    // Holds the app id of the person whose vault is being reset from one of these request cards.
    var askBusy by remember(s.id) { mutableStateOf<String?>(null) }

    if (s.paired?.isMember == false) {
        // A card is shown for each app person who asked for a reset, is not primary, is not an
        // owner, has a vault that is ready or failed, and was not put off with Not now during this
        // visit.
        c.pair.appPeople[s.id].orEmpty().filter {
            it.vaultAsked && !it.primary && it.role != "owner" && (it.vault == "ready" || it.vault == "failed")
                && it.id !in askLater
        }.forEach { ap ->
            val who = ap.name ?: ap.username
            LpCard {
                CardTitle(LpIcons.lock, "$who asks for a vault reset", "Lost Keyring password") {
                    InfoButton("Vault reset", "$who forgot their Keyring password and asked for a fresh vault.")
                }
                // Not now hides the card only until s.id changes or the section leaves
                // composition. The reset button is enabled when no reset is running or when this
                // person's reset is running, and only this person's button shows the busy label.
                ButtonRow(listOf(
                    Btn("Not now", LpIcons.x, PillStyle.OUTLINED) { askLater = askLater + ap.id },
                    Btn("Reset their vault", LpIcons.refresh, PillStyle.DANGER, askBusy == null || askBusy == ap.id) {
                        askBusy = ap.id
                        scope.launch {
                            try {
                                // A non-null result becomes the error. An exception's message does
                                // too, and askBusy is cleared on either path so the buttons come
                                // back.
                                c.pair.resetVault(s, ap.id, ap.username)?.let { error = it }
                            } catch (e: Exception) {
                                error = e.message.orEmpty()
                            }
                            askBusy = null
                        }
                    }.busy(askBusy == ap.id, "Resetting\u2026"),
                ))
            }
        }
    }

    LpCard {
        // The person count adds invites whose username is not in the list yet. For example, 3
        // people and 2 invites, one of them for someone already listed, gives "4 people". Missing
        // parts are dropped, and an empty subtitle is passed as null.
        val subtitle = listOfNotNull(
            list?.let { plural(it.size + invites.count { inv -> list.none { p -> p.username == inv.person } }, "person", "people") },
            allDevices.takeIf { it.isNotEmpty() }
                ?.let { DeviceWords.count(it.size, it.count { (d, _) -> d.connected }) },
        ).joinToString(" \u00b7 ")
        CardTitle(LpIcons.users, "People", subtitle.ifBlank { null }) {
            // Refresh repeats the opening load in the section's scope: people and devices with
            // SSH, people alone where the hub can invite, and app people always.
            IconButton(onClick = {
                scope.launch {
                    if (c.hasSsh(s)) {
                        hub.load(s)
                        hub.loadDevices(s)
                    } else if (hub.canInvite(s)) {
                        hub.load(s)
                    }
                    c.pair.loadAppPeople(s)
                }
            }) { Icon(LpIcons.refresh, contentDescription = "Refresh") }
        }
        problems.forEach {
            VSpace(8)
            NoteLine(it, Lp.amber, LpIcons.warn)
        }
        // LoadingLine is also given whether no problem lines are shown above it.
        if (loadingPeople) LoadingLine("Loading people\u2026", problems.isEmpty())
        if (!hub.canInvite(s)) {
            VSpace(8)
            NoteLine("This device can't make invites on ${s.name} yet: it needs an SSH login to the server, or ${s.name} on ZalvoTix 0.10.112 or newer.",
                Lp.muted, LpIcons.infoCircle)
        }
        // A candidate that is not ok shows its reason. A missing or blank reason falls back to a
        // fixed line.
        if (cand != null && !cand.ok) {
            VSpace(8)
            NoteLine(cand.why.orEmpty().ifBlank { "This server has no private network yet." }, Lp.muted, LpIcons.infoCircle)
        }
        // Passed as the first-row flag to ListRowItem and PersonFold. It turns false after the
        // first invite row or person fold is drawn.
        var first = true
        // Usernames of loaded people. An invite for someone not among them gets its own row, ahead
        // of the people.
        val known = list.orEmpty().map { it.username }.toSet()
        // Invites for people who aren't on the server yet.
        for (inv in invites.filter { it.person !in known }) {
            // Only the name text can be tapped; it opens the resend-or-cancel sheet for this
            // invite.
            val tap = Modifier.clickable(onClickLabel = "Resend or cancel", role = Role.Button) { inviteMenu = inv }
            ListRowItem(LpIcons.clock, Lp.amber, first, {
                Text(inv.person, tap)
            }) {
                Text("Invited \u00b7 not opened yet", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            first = false
        }
        for ((p, devs) in personCards) {
            val key = "p:" + p.username
            // Inside this loop, mine holds this person's open invites, hiding the outer list of
            // held devices. These invites are counted in the line and listed under the person's
            // devices.
            val mine = invites.filter { it.person == p.username }
            // For example, a person with two pending invites gets their personLine followed by " ·
            // 2 pending".
            val line = personLine(p) + (if (mine.isEmpty()) "" else " \u00b7 " + mine.size + " pending")
            // The tint is amber for a disabled person, gold for an owner and green otherwise. A
            // disabled owner is amber, because the disabled test comes first.
            PersonFold(
                first, p.name, line,
                if (p.disabled) Lp.amber else if (p.owner) Look.palette.gold else Lp.green,
                key in unfolded,
                { unfolded = if (key in unfolded) unfolded - key else unfolded + key },
                if (!p.disabled && hub.canInvite(s)) {
                    {
                        // A tap while any invite is being made does nothing. inviting is cleared
                        // after success, after a returned message and after an exception alike.
                        if (inviting == null) {
                            inviting = p.username
                            scope.launch {
                                try {
                                    hub.invite(s, p.username, p.username, admin = p.admin)?.let { error = it }
                                } catch (e: Exception) {
                                    error = e.message.orEmpty()
                                }
                                inviting = null
                            }
                        }
                    }
                } else null,
                { openPerson = p.username },
                inviting == p.username,
                inviting == null,
            ) {
                // Tapping a device's title opens the device sheet by name. Titles cannot be tapped
                // while a device action runs. Comparing with devs.first() marks the first device
                // row.
                devs.forEach { d ->
                    ListRowItem(if (d.app) LpIcons.phone else LpIcons.shield, if (d.connected) Lp.green else Lp.faint, d == devs.first(), {
                        Text(deviceTitle(c, s, d, p.name), Modifier.clickable(enabled = busyDevice == null) { openDevice = d.name })
                    }) {
                        // A connected device says so. Otherwise its last-seen time, when known, is
                        // shown relative to now, and a device with no time reads as not connected
                        // yet.
                        Text(if (d.connected) "Connected" else d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
                mine.forEach { inv ->
                    ListRowItem(LpIcons.clock, Lp.amber, false, {
                        Text("Invited \u00b7 not opened yet", Modifier.clickable { inviteMenu = inv })
                    }) {}
                }
            }
            first = false
        }
        // The fold appears only when loose devices exist. Its add action toggles the add-device
        // card and clears any running device flow, and the fold has no link to a person sheet.
        if (others.isNotEmpty()) {
            val key = "others"
            PersonFold(
                first, "Devices without a person",
                "For things without the app, like a TV \u00b7 " + plural(others.size, "device"),
                Lp.cyan,
                key in unfolded,
                { unfolded = if (key in unfolded) unfolded - key else unfolded + key },
                {
                    adding = if (adding == null) "device" else null
                    dev.flow = null
                },
                null,
            ) {
                others.forEach { d ->
                    ListRowItem(LpIcons.shield, if (d.connected) Lp.green else Lp.faint, d == others.first(), {
                        Text(deviceTitle(c, s, d, null), Modifier.clickable(enabled = busyDevice == null) { openDevice = d.name })
                    }) {
                        Text(if (d.connected) "Connected" else d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            first = false
        } else if (ssh && list != null) {
            // With SSH and a loaded people list but no loose devices, this tappable hint offers
            // the same add-device toggle in place of the fold.
            VSpace(10)
            Text("A TV or an old laptop without the app? Add it as a device without a person.",
                Modifier.clickable {
                    adding = if (adding == null) "device" else null
                    dev.flow = null
                },
                Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        VSpace(12)
        // The button stays disabled until canInvite holds, and it starts the invite wizard for
        // this server.
        PillButton("Invite a person", LpIcons.plus, { c.inviteWizard.start(s) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, canInvite)
    }

    // The sheet's last lambda closes it by clearing inviteMenu. Resend goes through the invite
    // wizard. Cancel also reloads app people afterwards. Both run in the section scope.
    inviteMenu?.let { inv ->
        OptionsSheet(inv.person, "Invited \u00b7 not opened yet", listOf(
            MenuItem(LpIcons.refresh, "Resend", "Makes a fresh invite and cancels the old one") {
                scope.launch { c.inviteWizard.resend(s, inv) }
            },
            MenuItem(LpIcons.x, "Cancel the invite", "The code stops working at once", true) {
                scope.launch {
                    hub.cancelInvite(s, inv.id)
                    c.pair.loadAppPeople(s)
                }
            },
        )) { inviteMenu = null }
    }
    // Server logins are shown only when there is an SSH login.
    if (ssh) ServerLoginsCard(c, s)

    var wipingLeft by remember(s.id) { mutableStateOf<LeftBehind?>(null) }
    // What removed people left is listed only for a pairing whose isMember is false. Otherwise the
    // list is empty and the card is skipped.
    val leftBehind = if (s.paired?.isMember == false) c.pair.appLeft[s.id].orEmpty() else emptyList()
    if (leftBehind.isNotEmpty()) LpCard {
        CardTitle(LpIcons.trash, "Left by removed people", plural(leftBehind.size, "person", "people")) {
            InfoButton("Left by removed people", "Private vaults and Keyring copies of people removed from ${s.name}.")
        }
        leftBehind.forEach { l ->
            EntryBox(l == leftBehind.first()) {
                Text(l.name, style = MaterialTheme.typography.bodyMedium)
                PillButton("Wipe", LpIcons.trash, { wipingLeft = l }, Modifier.fillMaxWidth(), PillStyle.DANGER)
            }
        }
    }
    // The dialog closes before the wipe starts. A returned message or an exception lands in the
    // section's error line.
    wipingLeft?.let { l ->
        ConfirmDialog("Wipe what ${l.name} left?",
            "${l.name}'s private vault and Keyring copy on ${s.name} are deleted and can't be brought back, by anyone. Nothing else is touched.",
            "Wipe", {
                wipingLeft = null
                scope.launch {
                    try {
                        c.pair.wipeLeft(s, l.id, l.username)?.let { error = it }
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                }
            }, { wipingLeft = null })
    }
    KeptKeysCard(c, s, "vpn")

    // The sheet finds the person by username and takes their merged rows from personCards, so the
    // device count matches the fold.
    list?.firstOrNull { it.username == openPerson }?.let { p ->
        val devs = personCards.firstOrNull { it.first.username == p.username }?.second.orEmpty()
        LpSheet(p.name, People.appsLine(p, p.apps), { openPerson = null }, null, icon = LpIcons.user) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A disabled person shows a tag instead of a role. An owner always reads
                    // "owner". Anyone else gets the result of c.pair.roleOf, which is handed
                    // "admin" or "user" from the person record.
                    if (p.disabled) Tag("Disabled", Lp.amber)
                    else RoleBadge(if (p.owner) "owner" else c.pair.roleOf(s, p.username, if (p.admin) "admin" else "user"))
                    Spacer(Modifier.width(8.dp))
                    Text(plural(devs.size, "device"), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                // The app account line and the root login row appear only when an app person with
                // this username exists.
                c.pair.appPeople[s.id]?.firstOrNull { it.username == p.username }?.let { ap ->
                    EntryBox(false, Modifier, false) {
                        Text("${Brand.name} app \u00b7 ${ap.role}", style = MaterialTheme.typography.bodySmall)
                    }
                    RootLoginRow(s, ap, p, scope, c, errorState)
                }
                // The vault row is for app people who are not primary, not an owner and whose
                // vault is not "none". Reset is offered only for a ready or failed vault, and it
                // closes this sheet before opening the confirm dialog.
                c.pair.appPeople[s.id]?.firstOrNull {
                    it.username == p.username && !it.primary && it.role != "owner" && it.vault != "none"
                }?.let { ap ->
                    EntryBox(false, Modifier, false) {
                        Text("${p.name}'s vault: ${ap.vault}", style = MaterialTheme.typography.bodySmall)
                    }
                    if (ap.vault == "ready" || ap.vault == "failed")
                        PillButton("Reset their vault", LpIcons.refresh, {
                            openPerson = null
                            resettingVault = ap
                        }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                }
                // Invite a device is disabled for a disabled person. Remove is built only for
                // non-admins, and listOfNotNull drops the null in its place.
                ButtonRow(listOfNotNull(
                    Btn("Invite a device", LpIcons.plus, PillStyle.PRIMARY, !p.disabled) {
                        openPerson = null
                        scope.launch {
                            try {
                                hub.invite(s, p.username, p.username, admin = p.admin)?.let { error = it }
                            } catch (e: Exception) {
                                error = e.message.orEmpty()
                            }
                        }
                    },
                    if (!p.admin) Btn("Remove", LpIcons.trash, PillStyle.DANGER) {
                        openPerson = null
                        removing = p
                    } else null,
                ))
            }
        }
    }

    // The first row whose name equals openDevice is used. Its owner for the title is then looked
    // up by identity (===) in the same pair list, so a second row with the same name cannot supply
    // the wrong owner.
    allDevices.firstOrNull { it.first.name == openDevice }?.first?.let { d ->
        val kept = dev.heldHere(s, d.name)
        val thisDevice = kept != null && c.keyRefresh.isThisDevice(kept)
        val here = if (c.p.device.kind == "android") "phone" else "computer"
        val title = deviceTitle(c, s, d, allDevices.firstOrNull { it.first === d }?.second)
        // Only the first letter is raised, so "android" becomes "Android". A blank or missing
        // platform is left out of the subtitle.
        val platformWord = d.platform?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() }
        val sub = listOfNotNull(if (d.app) Brand.name + " app" else "Private network device", platformWord).joinToString(" \u00b7 ")
        // The sheet's info button shows the raw name and, when known, the address.
        LpSheet(title, sub, { openDevice = null }, null, {
            InfoButton("Technical details", "Name: " + d.name + (d.address?.let { "\nAddress: $it" } ?: ""))
        }, if (d.app) LpIcons.phone else LpIcons.shield) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A connected row shows the address next to "Seen just now". Otherwise the hint
                // depends on whether the device runs the app.
                if (d.connected) {
                    PageState(LpIcons.checkCircle, "Connected",
                        listOfNotNull("Seen just now", d.address).joinToString(" \u00b7 "), Lp.green)
                } else {
                    PageState(LpIcons.alert, "Not connected",
                        listOfNotNull(
                            d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            if (d.app) "open the VPN app on it" else "turn its VPN on",
                        ).joinToString(" \u00b7 "), Lp.amber)
                }
                // kept is the VPN device held here under this name. The key row appears only when
                // it exists, and the refresh row appears only once a refresh was asked for, that
                // is, when refreshRequestedAt is above zero.
                if (kept != null)
                    PageRow(LpIcons.key, "Key on this device", "This device's private network key", TileTone.GREEN,
                        trailing = { Icon(LpIcons.check, null, tint = Lp.green) })
                if (kept != null && kept.refreshRequestedAt > 0L)
                    PageRow(LpIcons.refresh, "Key refresh", c.keyRefresh.status(kept), TileTone.AMBER)
                if (d.app) {
                    // The disk unlock row is shown only when the matching paired app device has a
                    // keyUnlock value; a null value hides it.
                    c.pair.devices[s.id]?.firstOrNull { it.label == d.name || it.id == d.name }?.keyUnlock?.let { ok ->
                        PageRow(LpIcons.lock, "Disk unlock",
                            if (ok) "Can unlock after a restart" else "Not in the disk unlock",
                            if (ok) TileTone.GREEN else TileTone.AMBER,
                            trailing = if (ok) ({ Icon(LpIcons.check, null, tint = Lp.green) }) else null)
                    }
                }
                // Closes the device sheet first, then opens the note dialog with the current note,
                // or an empty start when there is none.
                val edit = {
                    openDevice = null
                    editingNote = d.name to (d.note ?: "")
                }
                if (d.note.isNullOrBlank()) {
                    PageRow(LpIcons.plus, "Add a note", "Who uses it, where it is", TileTone.BLUE, onClick = edit)
                } else {
                    PageRow(LpIcons.notes, "Note", d.note, TileTone.BLUE,
                        trailing = { Icon(LpIcons.notes, null, tint = Lp.faint) }, onClick = edit)
                }
                if (d.app && c.p.installer.available)
                    PillButton("Open in LibreVPN", LpIcons.libreVpn, {
                        openDevice = null
                        c.screen = Screen.ServerNetwork(s.id)
                    }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                // Sets dev.shown to the held device's id. The config sheet at the end of this
                // section opens for that id.
                if (kept != null)
                    PillButton("Show config", LpIcons.qr, {
                        openDevice = null
                        dev.shown = kept.id
                    }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                // A device without the app can have its key reset or be removed. An app device can
                // only be removed, and only when its app id is known.
                if (!d.app) {
                    ButtonRow(listOf(
                        Btn("Reset key", LpIcons.refresh, PillStyle.PRIMARY, busyDevice == null) {
                            openDevice = null
                            resetting = d
                        },
                        Btn("Remove", LpIcons.trash, PillStyle.DANGER, busyDevice == null) {
                            openDevice = null
                            removingDevice = d.name
                        },
                    ))
                } else if (d.appId != null) {
                    // The app on the device in hand can't remove itself here.
                    val mineHere = s.paired?.deviceId == d.appId
                        || c.pair.devices[s.id]?.any { it.id == d.appId && it.current } == true
                    // mineHere is true when the app id matches the pairing's device id, or matches
                    // a paired device marked current. In that case only a note is shown, with no
                    // remove button.
                    if (mineHere) {
                        NoteLine("This is the device you're using.", Lp.muted, LpIcons.infoCircle)
                    } else {
                        PillButton("Remove", LpIcons.trash, {
                            openDevice = null
                            removingApp = d
                        }, Modifier.fillMaxWidth(), PillStyle.DANGER, busyDevice == null)
                    }
                }
            }
        }
    }

    // While the invite-someone sheet is open, the invite code sheet is not composed. The sheet's
    // add-person action sets inviteBack, so closing that card comes back here.
    if (inviteOpen) {
        InviteSomeoneSheet(c, s, null, {
            inviteBack = true
            adding = "person"
        }, null) { inviteOpen = false }
    } else {
        // hub.invite pairs a server id with an invite, and the invite is shown only on its own
        // server.
        hub.invite?.takeIf { it.first == s.id }?.let { (_, inv) ->
            InviteCodeSheet(c, s, inv)
        }
    }
    // The preview is built from the person and their devices. Confirming closes the dialog first,
    // and a returned message or an exception becomes the error.
    removing?.let { p ->
        ConfirmDialog("Remove ${p.name}?", People.removalPreview(p, p.devices), "Remove", {
            removing = null
            scope.launch {
                try {
                    hub.remove(s, p.username)?.let { error = it }
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                }
            }
        }, { removing = null })
    }
    // Save and clear failures from the note dialog are written to the section's error.
    editingNote?.let { (name, start) ->
        DeviceNoteDialog(c, s, name, start, { editingNote = null }, { error = it })
    }
    // The name falls back to the username in both the title and the body.
    resettingVault?.let { ap ->
        ConfirmDialog("Reset ${ap.name ?: ap.username}'s vault?",
            "Everything saved in ${ap.name ?: ap.username}'s private vault is wiped and can't be brought back, by anyone. They make a fresh one on their own device. Nothing else of theirs is touched, and you still can't open it.",
            "Reset vault", {
                resettingVault = null
                scope.launch {
                    try {
                        c.pair.resetVault(s, ap.id, ap.username)?.let { error = it }
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                }
            }, { resettingVault = null })
    }
    // An app device is removed by its app id. busyDevice holds its name until the call ends,
    // whether it succeeds or fails.
    removingApp?.let { d ->
        ConfirmDialog("Remove ${d.name}?",
            "${d.name} is signed out of ${s.name} and taken off its private network. You can add it again with a new code.",
            "Remove", {
                removingApp = null
                busyDevice = d.name
                scope.launch {
                    try {
                        hub.removeAppDevice(s, d.appId.orEmpty())?.let { error = it }
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                    busyDevice = null
                }
            }, { removingApp = null })
    }
    // A network-only device is removed by name. busyDevice blocks the other device actions
    // meanwhile.
    removingDevice?.let { name ->
        ConfirmDialog("Remove $name?",
            "$name is taken off ${s.name}'s private network at once and can't reach anything here. Its config stops working. A person can be invited again.",
            "Remove", {
                removingDevice = null
                busyDevice = name
                scope.launch {
                    try {
                        hub.removeDevice(s, name)?.let { error = it }
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                    busyDevice = null
                }
            }, { removingDevice = null })
    }
    // ResetKeyDialog hands back the work to run. Its result becomes the error text, so a blank
    // result, which means done, also clears any earlier error.
    resetting?.let { d ->
        ResetKeyDialog(c, s, d.name, d.platform, d.connected, dev.heldHere(s, d.name), { resetting = null }) { done ->
            busyDevice = d.name
            scope.launch {
                try {
                    error = done()
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                }
                busyDevice = null
            }
        }
    }
    // Opens for the held device whose id equals dev.shown, and closing clears dev.shown.
    // DeviceCard gets a map from each server id to its name.
    dev.devicesOf(s).firstOrNull { it.id == dev.shown }?.let { d ->
        LpSheet(d.name, "Its config and key", { dev.shown = null }, null, icon = LpIcons.phone) {
            DeviceCard(c, d, c.servers.associate { it.id to it.name })
        }
    }
}

/* ─── lifetime choice ─── */

/**
 * When a keep goes away, the key's gate is never deleted — it is set to a calm close date
 * (sooner for people you don't know) and a sweep removes it once that date passes. Calm: nothing
 * sensitive is destroyed the minute a keep ends, and the peer stays on the list to be re-kept.
 */
internal const val LIFETIME_DAYS = 30
/**
 * Named in KeepsEndDialog's fact line, which is shown only when familiarKept is true.
 */
internal const val UNKNOWN_LIFETIME_DAYS = 7

/** "Choose how long this key should survive" — calm days remaining + the list to consider. */
@Composable
internal fun KeepsEndDialog(
    count: Int,
    familiarKept: Boolean,
    days: Int,
    close: () -> Unit,
    set: (Int) -> Unit,
) {
    // Dismissing and the confirm button both call only close. The chosen number of days reaches
    // the caller through set, which runs when a chip is tapped.
    LpDialog(
        title = if (count == 1) "Your keep has ended" else "Your keeps have ended",
        onDismiss = close,
        confirm = { PillButton("Set $days days", LpIcons.clock, close, style = PillStyle.FILLED) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A count of exactly 1 gives the singular text. Any other count, including 0, gives
            // the plural.
            NoteLine(
                if (count == 1)
                    "This key's close date is now $days days out — it is still open for that time."
                else
                    "These keys' close dates are now $days days out — still open for that time.",
                Lp.amber,
                LpIcons.clock,
            )
            Text(
                "CHOOSE HOW LONG IT SHOULD SURVIVE",
                style = TextStyle(
                    fontFamily = MonoFamily,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 10.5.sp,
                    color = Lp.faint,
                    letterSpacing = 1.sp,
                ),
            )
            // A chip is active only when days equals its own value, so a days value of 45
            // highlights none of the four.
            ChipRow {
                ChoiceChip("7 days", days == 7) { set(7) }
                ChoiceChip("14 days", days == 14) { set(14) }
                ChoiceChip("30 days", days == 30) { set(30) }
                ChoiceChip("60 days", days == 60) { set(60) }
            }
            if (familiarKept) Fact(
                "Removed after $UNKNOWN_LIFETIME_DAYS days (people you don't know)",
                LpIcons.shield,
            )
            Text(
                "After the date passes, the key is switched off but kept to be re-kept. " +
                    "The date is yours to adjust — nothing is deleted until you choose.",
                style = TextStyle(fontFamily = MaterialTheme.typography.bodyMedium.fontFamily, fontSize = 11.5.sp, color = Lp.muted, lineHeight = 17.sp),
            )
        }
    }
}

/**
 * clip comes before background so the fill follows the rounded corners. clickable comes before
 * padding so the padded area is part of the touch target.
 */
@Composable
internal fun ChoiceChip(label: String, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (active) Lp.purple else Lp.bg3)
            .border(1.dp, Lp.line, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
    ) {
        Text(
            label,
            style = TextStyle(
                fontFamily = MonoFamily,
                fontSize = 11.5.sp,
                color = if (active) Color.White else Lp.fg3,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

/**
 * Asks whether to refresh or hard-reset the named device's key. A refresh needs a held VPN device
 * and the checkbox left on. For this device itself the new key is made through run; for another
 * device keyRefresh.request is called directly, without run. A reset always goes through run with
 * resetKeyFor.
 */
@Composable
internal fun ResetKeyDialog(
    c: Controller,
    s: Server,
    name: String,
    platform: String?,
    connected: Boolean,
    kept: VpnDevice?,
    close: () -> Unit,
    run: (suspend () -> String) -> Unit,
) {
    // Without a kept device the app can't ask it to refresh its key; it can only be reset.
    val keyless = kept == null
    // Whether the kept device is this device itself.
    val owned = kept != null && c.keyRefresh.isThisDevice(kept)
    // Starts checked, so a device with a held key is refreshed unless the user opts out.
    var approve by remember { mutableStateOf(true) }
    val refresh = !keyless && approve
    // The confirm lambda is remembered on every value it captures, so it is rebuilt whenever one
    // of them changes and never keeps stale values. close runs before the work, so the dialog is
    // gone when the work starts.
    LpDialog(
        title = "Reset $name's key?",
        onDismiss = close,
        confirm = {
            val label = if (refresh) (if (owned) "Refresh key" else "Ask to refresh") else "Reset key"
            val onClick = remember(close, refresh, owned, run, c, kept, s, name, platform) {
                {
                    close()
                    // kept!! holds here because refresh implies !keyless, which means kept is
                    // non-null.
                    if (refresh) { if (owned) run { refreshOwnKey(c, kept) } else c.keyRefresh.request(kept!!) }
                    else run { resetKeyFor(c, s, name, platform, kept) }
                }
            }
            PillButton(
                label,
                if (refresh) LpIcons.refresh else LpIcons.key,
                onClick,
                style = if (refresh) PillStyle.FILLED else PillStyle.DANGER,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With a held device the user chooses between refresh and reset. Without one, a note
            // explains that a reset is the only option.
            if (!keyless) EntryBox() {
                CheckRow(
                    approve,
                    "Refresh instead of reset",
                    "$name is made by this app, so it can be asked to make a new key on the next run",
                ) { approve = !approve }
            } else NoteLine(
                "$name wasn't made by this app, so it can't be asked to refresh itself. " +
                    "The key is reset directly instead.",
                Lp.muted,
                LpIcons.infoCircle,
            )
            if (refresh) {
                Fact(
                    if (owned) "A new key is made here and ${s.name} switches to it now"
                    else "$name makes the new key itself, the next time its app runs, and you are told when it is done",
                    LpIcons.key,
                )
                Fact("Nothing breaks: if it never connects with the new key, the old key is put back", LpIcons.check, Lp.green)
            } else {
                // The cut-off line adds that the device is connected right now when connected is
                // true.
                Fact("The old key is cut off at once" + if (connected) " (it is connected right now)" else "", LpIcons.warn, Lp.amber)
                Fact("$name must be set up again with the new config, which is kept on this device", LpIcons.shield)
                Fact("Use this if you suspect someone is using it who shouldn't", LpIcons.help)
            }
        }
    }
}

// The invite sheet of the people screen: the invite code, its QR image,
// the expiry line and the copy, share and cancel actions.
@Composable
private fun InviteCodeSheet(c: Controller, s: Server, inv: People.Invite) {
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Built once per link at error-correction level L. If encoding throws, code is null and the
    // sheet shows no QR image.
    val code = remember(inv.link) { runCatching { Qr.encode(inv.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
    // Kept as a MutableState so confirmCancelInvite can clear it from outside this composable.
    val askCancel = remember { mutableStateOf(false) }
    if (askCancel.value) ConfirmDialog(
        title = "Cancel this invite?",
        body = "The code and the link stop working at once. " +
            "${inv.person} can't use them, and you would have to make a new invite.",
        action = "Cancel the invite",
        onConfirm = { confirmCancelInvite(scope, askCancel, c, s, inv) },
        onDismiss = { askCancel.value = false },
    )
    // Closing clears peopleHub.invite, which PeopleSection reads to decide whether to show this
    // sheet.
    LpSheet(
        title = if (inv.isAdmin) "Add a device for ${inv.person}" else "Invite ${inv.person}",
        sub = if (inv.isAdmin) "A one-time code with full access" else "A one-time code for their own device",
        icon = LpIcons.qr,
        onClose = { c.peopleHub.invite = null },
    ) {
        // An admin invite gives full access, so it gets its own title, subtitle and note.
        if (inv.isAdmin) {
            NoteLine(
                "This phone gets full access to ${s.name}, like this PC. It works once and is shown only " +
                    "now. Scan it in the ${Brand.name} app (Add a server I already have), or type the code " +
                    "with the server's address. Keep it private until it is used.",
                Lp.muted,
                LpIcons.infoCircle,
            )
        } else {
            NoteLine(
                "It works once and is shown only now. They scan it in the ${Brand.name} app (I have an " +
                    "invite): it signs the app in as ${inv.person} and puts their phone on the private " +
                    "network, with only what they were given. No SSH, no admin.",
                Lp.muted,
                LpIcons.infoCircle,
            )
        }
        if (code != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            QrView(code, 240.dp)
        }
        EntryBox { InviteEntry(inv) }
        inv.expiresAtMs?.let { expires ->
            val ago = KeyAge.ago(expires, c.p.now())
            // Before expiry the line gives the whole hours left, rounded down but never below 1:
            // 90 minutes gives 1 hour, and 5 hours 59 minutes gives 5 hours. After expiry it uses
            // the KeyAge.ago text.
            Fact(
                text = "Runs out " +
                        if (expires > c.p.now()) "in " + plural(((expires - c.p.now()) / 3_600_000L).toInt().coerceAtLeast(1), "hour")
                        else ago,
                icon = LpIcons.clock,
            )
        }
        // Copying also tells the user what the link grants, with a stronger warning for an admin
        // invite.
        PillButton(
            text = "Copy the link",
            icon = LpIcons.copy,
            style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                clip.setText(AnnotatedString(inv.link))
                c.say(
                    if (inv.isAdmin) "Copied. Anyone with it gets full access to ${s.name} once. Send it only to yourself."
                    else "Copied. Anyone with it can join as ${inv.person} once."
                )
            },
        )
        // When share returns false, the user is told to copy the link and send it instead.
        PillButton(
            text = "Share the link",
            icon = LpIcons.external,
            style = PillStyle.OUTLINED,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (!c.p.launcher.share("Your ZalvoTix invite", inv.link)) c.say("Copy the link and send it.")
            },
        )
        // Cancelling asks for confirmation first.
        PillButton(
            text = "Cancel this invite",
            icon = LpIcons.x,
            style = PillStyle.DANGER,
            modifier = Modifier.fillMaxWidth(),
            onClick = { askCancel.value = true },
        )
    }
}

/** Dialog for editing a device's free-text note. Saved only on explicit Save. */
@Composable
fun DeviceNoteDialog(
    c: Controller, s: Server, name: String, start: String, close: () -> Unit, said: (String) -> Unit
) {
    // Starts from the existing note, and starts again whenever name changes.
    val text = remember(name) { mutableStateOf(start) }
    // Save closes the dialog and then saves on c.scope instead of a scope remembered here, because
    // the caller's close removes this dialog from composition.
    LpDialog(title = "Note for $name", onDismiss = close, confirm = {
        PillButton("Save", LpIcons.check, style = PillStyle.FILLED, onClick = remember(close, c, said, s, name, text) { { close(); c.scope.launch { deviceNoteSave(said, c, s, name, text) } } })
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Fact("A few words about this device, like where it is or what it's for", LpIcons.notes)
            LpField(
                value = text.value,
                onChange = remember(text) { { v -> text.value = v.take(200) } },
                label = "", placeholder = "Note, e.g. main laptop, kept at home",
            )
            // The clear action is only offered when a note already exists
            if (start.isNotBlank()) PillButton("Clear the note", LpIcons.trash, style = PillStyle.OUTLINED, modifier = Modifier.fillMaxWidth(),
                onClick = remember(close, c, said, s, name) { { close(); c.scope.launch { deviceNoteClear(said, c, s, name) } } })
        }
    }
}

/**
 * A note line. With no note it invites one; with a note it previews it.
 * Whole line is tappable to edit.
 */
@Composable
fun NoteLineButton(note: String?, onEdit: () -> Unit) {
    // A null note shows the add prompt in faint colours. Any non-null note, even a blank one, is
    // shown as it is in the muted colour with a cyan icon.
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable(role = Role.Button, onClick = onEdit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LpIcons.notes, null, modifier = Modifier.size(15.dp),
            tint = if (note != null) Lp.cyan else Lp.faint,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            note ?: "Add a note",
            color = if (note != null) Lp.muted else Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Bottom sheet for a manager's private note the admin never sees. Save / remove / cancel. */
@Composable
fun ManagerNoteSheet(
    current: String?,
    onSave: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on current, so a new note from the caller resets the field.
    var text by remember(current) { mutableStateOf(current.orEmpty()) }
    Column(
        modifier = Modifier.fillMaxWidth().background(Lp.tabBg)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Manager note", fontFamily = MonoFamily,
            color = Lp.cyan, fontWeight = FontWeight.Bold)
        Text("Only you see this, never the admin or the person it's about.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp))
        LpField(value = text, label = "Note", onChange = { text = it },
            placeholder = "e.g. off sick Thursday")
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Remove appears only when a non-blank note exists. It saves null and then dismisses.
            if (!current.isNullOrBlank()) {
                Text("Remove", color = Lp.negative,
                    modifier = Modifier.clickable {
                        onSave(null)
                        onDismiss()
                    }.padding(horizontal = 12.dp, vertical = 14.dp),
                    style = MaterialTheme.typography.labelLarge)
            }
            Text("Cancel", color = Lp.muted,
                modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 12.dp, vertical = 14.dp),
                style = MaterialTheme.typography.labelLarge)
            // Save trims the text and saves null when nothing is left, so saving an empty field
            // removes the note the same way Remove does.
            PillButton("Save note", null, onClick = {
                val cleaned = text.trim()
                onSave(cleaned.ifBlank { null })
                onDismiss()
            }, modifier = Modifier.heightIn(min = 48.dp))
        }
    }
}

// Card listing old copies of this device, with its removal button and confirm dialog.
@Composable
fun OldCopiesCard(c: Controller, s: Server, old: List<DeviceRow>) {
    // These three values belong to this card. confirmCopiesRemoval receives setters for them, so
    // the dialog can close, the button can show busy and the result note can be posted.
    var asking by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf<String?>(null) }
    // Used only in the wording: "phone" on an android device, "computer" otherwise.
    val me = if (c.p.device.kind == "android") "phone" else "computer"

    LpCard {
        CardTitle(
            LpIcons.phone,
            "Old copies of this $me",
            "${plural(old.size, "copy", "copies")}",
        ) {
            oldCopiesSubtitle(me, s)
        }
        old.forEachIndexed { i, d ->
            EntryBox(first = i == 0) {
                entryContent(d, c)
            }
        }
        VSpace(10)
        // The button shows "Removing…" while busy is true.
        PillButton(
            "Remove these copies",
            LpIcons.trash,
            { asking = true },
            Modifier.fillMaxWidth(),
            PillStyle.OUTLINED,
            busy = busy,
            busyLabel = "Removing…",
        )
        // said holds the failure text of the last removal and is set back to null by a success.
        said?.let {
            VSpace(8)
            NoteLine(it, Lp.amber, LpIcons.warn)
        }
    }

    if (asking) {
        ConfirmDialog(
            title = "Remove old copies?",
            body = "${plural(old.size, "older copy", "older copies")} of this $me will be signed out of ${s.name}. " +
                "The one in use stays.",
            action = "Remove", onConfirm = { confirmCopiesRemoval(c, s, asking = { asking = it }, busy = { busy = it }, said = { said = it }) },
            onDismiss = { asking = false },
        )
    }
}

/**
 * A person shown as one folding row whose devices open beneath it, with an optional Add action on the row.
 */
@Composable
fun PersonFold(
    first: Boolean,
    title: String,
    line: String,
    tint: Color,
    open: Boolean,
    toggle: () -> Unit,
    add: (() -> Unit)?,
    more: (() -> Unit)?,
    adding: Boolean = false,
    addEnabled: Boolean = true,
    addLabel: String? = "Add device",
    devices: @Composable ColumnScope.() -> Unit,
) {
    // The whole header row toggles the fold. The add button inside the row has its own click, and
    // the chevron's description follows the open state.
    EntryBox(first = first) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = if (open) "Hide devices" else "Show devices", role = Role.Button, onClick = toggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.user, null, Modifier.size(20.dp), tint)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
            }
            // While adding is true the button reads "Making invite…" with a clock icon. A null
            // addLabel gives an empty label.
            if (add != null) {
                Spacer(Modifier.width(8.dp))
                PillButton(
                    when {
                        adding -> "Making invite…"
                        else -> addLabel.orEmpty()
                    },
                    if (adding) LpIcons.clock else LpIcons.plus,
                    add,
                    Modifier,
                    PillStyle.PRIMARY,
                    addEnabled,
                    true,
                )
            }
            Spacer(Modifier.width(4.dp))
            Icon(
                if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                if (open) "Hide devices" else "Show devices",
                Modifier.size(22.dp),
                tint = Lp.muted,
            )
        }
        // The devices are indented 32dp to sit under the name. The link to the person sheet comes
        // after them when more is given.
        if (open) {
            VSpace(10)
            Column(
                Modifier.fillMaxWidth().padding(start = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                devices()
                if (more != null) Text(
                    "Their apps, root login and Remove",
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.cyan,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable(role = Role.Button, onClick = more),
                )
            }
        }
    }
}

// One clickable device row: icon, title, status line and arrow.
@Composable internal fun FoldDevice(
    c: Controller, s: Server, d: DevRow, owner: String?, busy: Boolean, now: Long, open: () -> Unit
) {
    // The whole boxed row can be tapped and calls open.
    Row(
        Modifier
            .foldBox()
            .clickable(role = Role.Button, onClick = open)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // App devices and devices whose platform is android or ios get the phone icon. Anything
        // else, including an unknown platform, gets the monitor icon.
        val icon = if (d.app || d.platform == "android" || d.platform == "ios")
            LpIcons.phone else LpIcons.monitor
        // Green when connected, amber otherwise.
        Icon(icon, null, Modifier.size(18.dp), if (d.connected) Lp.green else Lp.amber)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            OneLine(deviceTitle(c, s, d, owner), MaterialTheme.typography.bodyMedium)
            // While busy the line reads "Working…". Otherwise DeviceNames.rowLine combines the
            // note with the connection line from DeviceWords.
            val status = if (busy) "Working…"
            else DeviceNames.rowLine(d.note,
                DeviceWords.line(d.connected, d.lastSeenMs, now, null, d.app))
            Text(status, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
        }
        Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), Lp.faint)
    }
}

// Full-width rounded box with the dim background and card border.
fun Modifier.foldBox(): Modifier {
    // The same shape is used for the clip, the background and the border so their edges line up.
    val shape = RoundedCornerShape(12.dp)
    return this.fillMaxWidth()
        .clip(shape)
        .background(Look.palette.dim, shape)
        .border(1.dp, Lp.cardBorder, shape)
}

// Row that shows a pending invite with its status line and a resend-or-cancel menu button.
@Composable
internal fun FoldInvite(inv: People.OpenInvite, now: Long, menu: () -> Unit) {
    val detail = buildString {
        append("Not opened yet")
        // Time left comes from People.leftText with a leading "Waiting · " removed. An invite with
        // no expiry reads only "Not opened yet".
        inv.expiresAtMs?.let { append(" · ").append(People.leftText(it, now).removePrefix("Waiting · ")) }
    }
    Row(
        Modifier
            .foldBox()
            .clickable(onClickLabel = "Resend or cancel", role = Role.Button, onClick = menu)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.clock, null, Modifier.size(18.dp), tint = Lp.amber)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            OneLine("Pending invite", MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1)
        }
        Icon(LpIcons.moreH, "Resend or cancel", Modifier.size(20.dp), tint = Lp.muted)
    }
}

// Server logins card: loads a server's users, lists each login, and opens the users sheet.
@Composable
private fun ServerLoginsCard(controller: Controller, s: Server) {
    val hub = controller.users
    // Logins are loaded once per server, and only when the hub has none yet.
    LaunchedEffect(s.id) { if (hub.users(s) == null) hub.load(s) }
    val list = hub.users(s)
    val app = hub.appLogin(s)
    LpCard {
        // The subtitle reads "Looking…" until the list arrives.
        CardTitle(
            LpIcons.key,
            "Server logins",
            list?.let { plural(it.size, "login") } ?: "Looking…",
        ) {}
        hub.errors[s.id]?.let { note ->
            VSpace(8)
            NoteLine(note, Lp.amber, LpIcons.warn)
        }
        // Tapping a login records this server and user in the hub. The users sheet at the end
        // composes while hub.open matches s.id.
        list?.forEachIndexed { i, u ->
            Column(Modifier.fillMaxWidth().clickable { hub.open = s.id; hub.openUser = u.name }) {
                // uid 0 gets the shield icon. A locked login is tinted muted.
                ListRowItem(
                    icon = if (u.uid == 0) LpIcons.shield else LpIcons.user,
                    tint = if (u.locked) Lp.muted else Lp.cyan,
                    first = i == 0,
                    chip = {},
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(u.name, fontSize = 13.sp, color = Lp.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // An expiry at or below zero reads "no expiry". A later one is turned into
                        // a phrase by relativeDate.
                        Text(
                            "uid ${u.uid} · gid ${u.primaryGroup} · ${u.shell.ifBlank { "(no shell)" }} · " +
                                "${if (u.expiry <= 0) "no expiry" else "expires " + relativeDate(u.expiry)}",
                            fontFamily = MonoFamily, fontSize = 9.5.sp,
                            color = Lp.muted,
                            maxLines = 1,
                        )
                    }
                    // APP takes precedence over OWNER for the same login. LOCKED can appear next
                    // to either.
                    if (app == u.name) LpPill("APP", Lp.cyan)
                    else if (u.uid == 0) LpPill("OWNER", Lp.amber)
                    if (u.locked) {
                        Spacer(Modifier.width(6.dp))
                        LpPill("LOCKED", Lp.muted)
                    }
                }
            }
        }
    }

    if (hub.open == s.id) UsersSheet(controller, s)
}

// A short relative phrase for a future Unix timestamp:
// "in 3 days" / "in 5 hr" / "in 20 min" / "any moment".
private fun relativeDate(epochSeconds: Long): String {
    // dt is in seconds from the system clock's now, and integer division drops the remainder: 5400
    // gives "in 1 hr" and 200000 gives "in 2 days".
    val dt = epochSeconds - java.time.Instant.now().epochSecond
    return when {
        dt <= 0 -> "any moment"
        dt < 3600 -> "in ${dt / 60} min"
        dt < 86400 -> "in ${dt / 3600} hr"
        else -> "in ${dt / 86400} days"
    }
}

/** Pick a person, or "a device without a person". */
@Composable
fun AddDeviceChooser(c: Controller, s: Server, close: () -> Unit) {
    val hub = c.peopleHub
    // Disabled people are not offered.
    val people = (hub.people[s.id] ?: emptyList()).filter { !it.disabled }
    // Uses the same loading test as PeopleSection's people list.
    val loading = c.hasSsh(s) && hub.people[s.id] == null && hub.errors[s.id] == null && hub.noSignIn[s.id] != true
    LaunchedEffect(s.id) {
        // Loads only when no list exists and no load is already running for this server.
        if (hub.people[s.id] == null && hub.busy[s.id] != true) hub.load(s)
    }
    val items = people.map { p ->
        MenuItem(
            if (p.owner) LpIcons.crown else LpIcons.user, if (p.owner) "${p.name} (Owner)" else p.name,
            if (p.admin)
                "A one-time code: this device gets full access to ${s.name}, like this PC"
            else "A one-time invite: it signs in as ${p.name} and joins ${s.name}'s private network",
            enabled = hub.canInvite(s)
        ) {
            // Picking a person closes the chooser, opens the People section, and says an invite is
            // on its way. The invite runs on c.scope, so it continues after the chooser is gone.
            close()
            c.openSection(s, ServerSection.PEOPLE)
            c.say("Making an invite for ${p.name}…")
            c.scope.launch { inviteFromChooser(hub, s, p, c) }
        }
    }
    // The extra item needs SSH. It sets addDeviceNext, which PeopleSection reads and clears when
    // it arrives, so the add-device card opens there.
    OptionsSheet("Add a device", "Whose device is it?",
        items + MenuItem(LpIcons.monitor, "A device without a person",
            "A TV or an old laptop without the app",
            enabled = c.hasSsh(s)) { close(); hub.addDeviceNext = true; c.openSection(s, ServerSection.PEOPLE) },
        if (loading) "Loading people…" else null, close)
}

// Confirm callbacks of the people screen: each closes its dialog, then does its work in the scope.
private fun confirmWipeLeft(
    scope: CoroutineScope,
    wipingLeft: MutableState<LeftBehind?>,
    c: Controller,
    s: Server,
    l: LeftBehind,
    error: MutableState<String?>
) {
    // The dialog state is cleared before the work starts. Only a non-null result is written to
    // error.
    wipingLeft.value = null
    scope.launch {
        c.pair.wipeLeft(s, l.id, l.username)?.let { error.value = it }
    }
}

/**
 * Closes the remove dialog, then removes the person by username. A returned message becomes the
 * error.
 */
private fun confirmRemovePerson(
    scope: CoroutineScope,
    removing: MutableState<People.Person?>,
    hub: PeopleHub,
    s: Server,
    p: People.Person,
    error: MutableState<String?>
) {
    removing.value = null
    scope.launch {
        hub.remove(s, p.username)?.let { error.value = it }
    }
}

/**
 * Returns a setter that writes a message into the given error state.
 */
private fun sayError(error: MutableState<String?>): (String) -> Unit = { error.value = it }

/**
 * Closes the vault dialog, then resets by app id and username. A returned message becomes the
 * error.
 */
private fun confirmResetVault(
    scope: CoroutineScope,
    resettingVault: MutableState<AppPerson?>,
    c: Controller,
    s: Server,
    ap: AppPerson,
    error: MutableState<String?>
) {
    resettingVault.value = null
    scope.launch {
        c.pair.resetVault(s, ap.id, ap.username)?.let { error.value = it }
    }
}

/**
 * The device is marked busy before the launch and cleared after the call returns. It is removed by
 * its app id, or by an empty id when there is none.
 */
private fun confirmRemoveApp(
    d: DevRow,
    scope: CoroutineScope,
    removingApp: MutableState<DevRow?>,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>
) {
    removingApp.value = null
    busyDevice.value = d.name
    scope.launch {
        hub.removeAppDevice(s, d.appId.orEmpty())?.let { error.value = it }
        busyDevice.value = null
    }
}

/**
 * Same order as removing an app device, but the device is removed by name.
 */
private fun confirmRemoveDevice(
    name: String,
    scope: CoroutineScope,
    removingDevice: MutableState<String?>,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>
) {
    removingDevice.value = null
    busyDevice.value = name
    scope.launch {
        hub.removeDevice(s, name)?.let { error.value = it }
        busyDevice.value = null
    }
}

// Marks the device busy while the given work runs.
private fun runOnDevice(
    d: DevRow,
    scope: CoroutineScope,
    busyDevice: MutableState<String?>,
    hub: PeopleHub,
    s: Server,
    error: MutableState<String?>,
    block: suspend () -> String?
) {
    // The device stays busy for the whole block. Devices are reloaded after the block, whether or
    // not it returned a message.
    busyDevice.value = d.name
    scope.launch {
        block()?.let { error.value = it }
        hub.loadDevices(s)
        busyDevice.value = null
    }
}

/**
 * Closes the confirm dialog, then cancels the invite by id in the given scope.
 */
private fun confirmCancelInvite(
    scope: CoroutineScope,
    askCancel: MutableState<Boolean>,
    c: Controller,
    s: Server,
    inv: People.Invite
) {
    askCancel.value = false
    scope.launch {
        c.peopleHub.cancelInvite(s, inv.id)
    }
}

// Dashed outline drawn behind the secure device row.
private val dashedOutline: DrawScope.() -> Unit = {
    drawRoundRect(
        color = Color.White.copy(alpha = 0.35f),
        cornerRadius = CornerRadius(14.dp.toPx()),
        style = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))
        )
    )
}

/**
 * Closes the dialog and sets busy before removal starts. The callback clears busy and posts err,
 * which is null after a success, and then says how many copies went, for example "Removed 1 old
 * copy."
 */
private fun confirmRemoveOldCopies(
    c: Controller,
    s: Server,
    asking: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>
) {
    asking.value = false
    busy.value = true
    c.pair.removeOldCopies(s) { n: Int, err: String? ->
        busy.value = false
        said.value = err
        if (err == null) {
            c.say("Removed " + plural(n, "old copy", "old copies") + ".")
        }
    }
}

// Offered where this device can join the server's private network and no network carries it yet.
@Composable
private fun SecureDeviceRow(c: Controller, s: Server) {
    // Keyed on the server. It is cleared only in the joinAndConnect callback.
    var busy by remember(s.id) { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().drawBehind(dashedOutline).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(LpIcons.shield, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Reach ${s.name} from anywhere", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("Put this ${here(c)} on the server's private network", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Add", LpIcons.plus, {
            busy = true
            // A null err means the join worked. A message is said with the second argument set to
            // true.
            c.networks.joinAndConnect(s) { err -> busy = false; if (err != null) c.say(err, true) }
        }, Modifier, PillStyle.PRIMARY, compact = true, busy = busy)
    }
}

// This device's own key: made anew here, and the server switched to it. Blank when done.
private suspend fun refreshOwnKey(c: Controller, kept: VpnDevice?): String =
    kept?.let { c.keyRefresh.refresh(it) }.orEmpty()

// A new key for the device, set on the server; one kept here is replaced. Blank when done.
private suspend fun resetKeyFor(c: Controller, s: Server, name: String, platform: String?, kept: VpnDevice?): String =
    c.devices.newKey(s, name, platform, replaceHeld = kept != null).orEmpty()

// The invite's code, to type in by hand, over its link.
@Composable
internal fun InviteEntry(inv: People.Invite) {
    // The code is shown large in the mono font for typing by hand, with the link below it cut off
    // after two lines.
    Column {
        Text("The code", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        Text(inv.code, fontFamily = MonoFamily, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Lp.strong)
        Text(inv.link, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// Saves the note; a failure is said.
private suspend fun deviceNoteSave(said: (String) -> Unit, c: Controller, s: Server, name: String, text: MutableState<String>) {
    // Sends the current text of the field. A returned message is passed to said.
    c.peopleHub.setNote(s, name, text.value)?.let(said)
}

// A blank note clears it; a failure is said.
private suspend fun deviceNoteClear(said: (String) -> Unit, c: Controller, s: Server, name: String) {
    // Clears the note by saving an empty one.
    c.peopleHub.setNote(s, name, "")?.let(said)
}

// What an old copy is, behind the card's info button.
@Composable
private fun oldCopiesSubtitle(me: String, s: Server) {
    // Shown behind the info button in the card title.
    InfoButton(
        title = "Old copies of this $me",
        text = "Earlier installs of the app on this $me that ${s.name} still knows. The one in use stays; " +
            "removing these signs them out of ${s.name}.",
    )
}

// One old copy: its name and when it was last seen.
@Composable
private fun entryContent(d: DeviceRow, c: Controller) {
    // A copy with no last-seen value reads "Never seen".
    Column {
        OneLine(d.label, MaterialTheme.typography.bodyMedium)
        Text(d.lastSeen?.let { "Last seen $it" } ?: "Never seen", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
}

// The confirm of the old-copies card, with setters for its state: closes the dialog, shows the
// busy label, and posts the outcome as the card's note.
private fun confirmCopiesRemoval(
    c: Controller,
    s: Server,
    asking: (Boolean) -> Unit,
    busy: (Boolean) -> Unit,
    said: (String?) -> Unit,
) {
    // The dialog closes and busy is set before removal starts. The callback clears busy and posts
    // err, and it says the count only on success.
    asking(false)
    busy(true)
    c.pair.removeOldCopies(s) { n: Int, err: String? ->
        busy(false)
        said(err)
        if (err == null) c.say("Removed " + plural(n, "old copy", "old copies") + ".")
    }
}

// Makes the invite in the controller's scope; a failure is said.
private suspend fun inviteFromChooser(hub: PeopleHub, s: Server, p: People.Person, c: Controller) {
    // Makes the invite with the username as both person and name, keeping the person's admin flag.
    // A failure is said with the second argument set to true.
    hub.invite(s, p.username, p.username, admin = p.admin)?.let { c.say(it, true) }
}
