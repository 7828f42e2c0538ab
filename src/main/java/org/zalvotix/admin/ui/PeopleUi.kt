package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.LeftBehind

/**
 * The paired entry is matched by label or id. This-device is true only when a kept key exists here
 * and is this device's own.
 */
private fun deviceTitle(c: Controller, s: Server, d: DevRow, owner: String?): String {
    val kept = c.devices.heldHere(s, d.name)
    val label = c.pair.devices[s.id]?.firstOrNull { it.label == d.name || it.id == d.name }?.label
    return DeviceNames.title(d.name, label, kept?.name, owner, d.platform, kept != null && c.keyRefresh.isThisDevice(kept), c.p.device.kind)
}

@Composable
fun PeopleSection(c: Controller, s: Server) {
    val hub = c.peopleHub
    val dev = c.devices
    val scope = rememberCoroutineScope()
    // Reruns when the server changes. With SSH, people and devices load. Without it, people load
    // only if invites can be made. App people always load.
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
    var removing by remember { mutableStateOf<People.Person?>(null) }
    var resettingVault by remember { mutableStateOf<AppPerson?>(null) }
    var removingDevice by remember { mutableStateOf<String?>(null) }
    var removingApp by remember { mutableStateOf<DevRow?>(null) }
    var resetting by remember { mutableStateOf<DevRow?>(null) }
    var busyDevice by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    var editingNote by remember { mutableStateOf<Pair<String, String>?>(null) }
    // A one-shot request from elsewhere opens the add-device card on arrival.
    var adding by remember { mutableStateOf(if (hub.addDeviceNext) "device" else null).also { hub.addDeviceNext = false } }

    val list = hub.people[s.id]
    val onServer = hub.serverDevices[s.id].orEmpty()
    val mine = dev.devicesOf(s)
    val cand = dev.candidates().firstOrNull { it.server.id == s.id }
    val now = c.p.now()

    // The invite-someone sheet. The flag says whether the add-person card was opened by it,
    // so closing the card goes back to the sheet.
    var inviteOpen by remember { mutableStateOf(false) }
    var inviteBack by remember { mutableStateOf(false) }
    // A one-shot request from elsewhere opens that device's sheet on arrival.
    var openDevice by remember { mutableStateOf(hub.showDevice.also { hub.showDevice = null }) }
    var openPerson by remember { mutableStateOf<String?>(null) }

    SectionHeader(
        LpIcons.Users, "People", "Who uses ${s.name}, and their devices",
        "A person is one sign-in for every app on ${s.name}. Each of their devices (phone, computer) is on ${s.name}'s private network (VPN): adding a device is giving it that connection."
    )
    val ssh = c.hasSsh(s)
    if (!ssh) NoteLine("This device can't see who uses ${s.name} yet.", Lp.muted, LpIcons.InfoCircle)
    // The card also stays open while an add-device flow is in progress. Closing it clears both, or
    // it would reopen at once.
    if (adding == "device" || dev.flow != null) AddDeviceCard(c, s.id, list ?: emptyList()) {
        adding = null
        dev.flow = null
    }
    if (adding == "person" && ssh) AddPersonCard(c, s, { error = it }) {
        adding = null
        if (inviteBack) { inviteBack = false; inviteOpen = true }
    }

    // Device names already listed under a person, so the loose devices below don't repeat them.
    val shownNames = hashSetOf<String>()
    // The server's device list only fills fields the person's own entry leaves empty, matched by
    // name. A device counts as connected if either source says so. Filling shownNames here must
    // happen before others is built below.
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
        // Server devices come first, then this device's own kept devices. Each name is added to
        // shownNames as it is taken, so a name found in both lists appears once. Kept devices have
        // no connection or last-seen data here, so they always show as not connected.
        for (d in onServer) {
            if (d.name !in shownNames) {
                add(DevRow(d.name, d.address, d.platform, d.connected, d.lastHandshakeMs, d.note, false, null))
                shownNames += d.name
            }
        }
        for (d in mine) {
            val peer = d.peers.firstOrNull { it.serverId == s.id }
            // A kept device is listed under the name its peer has on this server, falling back to
            // its own name when it has no peer here.
            val nm = peer?.remoteName ?: d.name
            if (nm !in shownNames) {
                add(DevRow(nm, peer?.address, d.platform, false, null, null, false, null))
                shownNames += nm
            }
        }
    }
    // Server errors only apply with SSH. distinct keeps the same message from two sources from
    // showing twice.
    val problems = buildList {
        if (ssh) { hub.errors[s.id]?.let { add(it) }; hub.devicesError[s.id]?.let { add(it) } }
        error.takeIf { it.isNotBlank() }?.let { add(it) }
    }.distinct()
    // What the captain just did, shown once until dismissed.
    hub.said?.let { said ->
        LpCard {
            CardTitle(LpIcons.CheckCircle, "Done", "Shown once")
            VSpace(8)
            Text(said, style = MaterialTheme.typography.bodyMedium)
            VSpace(8)
            PillButton("Got it", LpIcons.Check, { hub.said = null }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
    // Loading is shown only while nothing has come back: no list, no error, and no no-sign-in
    // flag.
    val loadingPeople = ssh && list == null && hub.errors[s.id] == null && hub.noSignIn[s.id] != true

    val oldCopies = c.pair.oldCopies(s)
    // == false also hides the card when the server isn't paired at all, since a null paired
    // doesn't match.
    if (oldCopies.isNotEmpty() && s.paired?.isMember() == false) OldCopiesCard(c, s, oldCopies)
    // Offered only when this device can install, the server is a ready candidate, and no network
    // already carries it.
    if (c.p.installer.available && cand?.ok == true && c.networks.forServer(s.id) == null
        && !c.networks.carriedByAnyNetwork(s))
        LpCard { SecureDeviceRow(c, s) }

    // Every device with the name of the person it's listed under, if any.
    val allDevices = personCards.flatMap { (p, rows) -> rows.map { it to p.name } } + others.map { it to (null as String?) }

    // Keyed on the server, so folds and a running invite start fresh when another server is shown.
    var unfolded by remember(s.id) { mutableStateOf(setOf<String>()) }
    var inviting by remember(s.id) { mutableStateOf<String?>(null) }
    val invites = hub.openInvites[s.id].orEmpty()
    LaunchedEffect(s.id) {
        if (hub.canInvite(s)) hub.loadInvites(s)
    }
    var inviteMenu by remember { mutableStateOf<People.OpenInvite?>(null) }
    // Inviting also needs the people list, unless there is SSH and the server has been found to
    // have no sign-in.
    val canInvite = hub.canInvite(s) && (list != null || (ssh && hub.noSignIn[s.id] == true))
    LaunchedEffect(s.id) {
        if (s.paired?.isMember() == false) c.pair.loadAppPeople(s)
    }
    // Vault-reset asks put off for this visit, and the one being reset.
    var askLater by remember(s.id) { mutableStateOf(setOf<String>()) }
    var askBusy by remember(s.id) { mutableStateOf<String?>(null) }

    // Only non-primary, non-owner people whose vault is ready or failed are asked about. Asks put
    // off with "Not now" stay hidden until this server's section is set up again.
    if (s.paired?.isMember() == false) {
        c.pair.appPeople[s.id].orEmpty().filter {
            it.vaultAsked && !it.primary && it.role != "owner" && (it.vault == "ready" || it.vault == "failed")
                && it.id !in askLater
        }.forEach { ap ->
            val who = ap.name ?: ap.username
            LpCard {
                CardTitle(LpIcons.Lock, "$who asks for a vault reset", "Lost Keyring password") {
                    InfoButton("Vault reset", "$who forgot their Keyring password and asked for a fresh vault.")
                }
                ButtonRow(listOf(
                    Btn("Not now", LpIcons.X, PillStyle.OUTLINED) { askLater = askLater + ap.id },
                    Btn("Reset their vault", LpIcons.Refresh, PillStyle.DANGER, askBusy == null || askBusy == ap.id) {
                        askBusy = ap.id
                        scope.launch {
                            try {
                                c.pair.resetVault(s, ap)
                            } catch (e: Exception) {
                                error = e.message.orEmpty()
                            }
                            // Cleared after both outcomes, so a failed reset doesn't lock the
                            // other asks.
                            askBusy = null
                        }
                    }.busy(askBusy == ap.id, "Resetting\u2026"),
                ))
            }
        }
    }

    LpCard {
        val subtitle = listOfNotNull(
            list?.let { plural(it.size + invites.count { inv -> list.none { p -> p.username == inv.person } }, "person", "people") },
            allDevices.takeIf { it.isNotEmpty() }
                ?.let { DeviceWords.count(it.size, it.count { (d, _) -> d.connected }) },
        ).joinToString(" \u00b7 ")
        CardTitle(LpIcons.Users, "People", subtitle.ifBlank { null }) {
            // Does the same loading as the effect that runs on entry.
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
            }) { Icon(LpIcons.Refresh, contentDescription = "Refresh") }
        }
        problems.forEach {
            VSpace(8)
            NoteLine(it, Lp.amber, LpIcons.Warn)
        }
        if (loadingPeople) LoadingLine("Loading people\u2026", problems.isEmpty())
        if (!hub.canInvite(s)) {
            VSpace(8)
            NoteLine("This device can't make invites on ${s.name} yet: it needs an SSH login to the server, or ${s.name} on ZalvoTix 0.10.112 or newer.",
                Lp.muted, LpIcons.InfoCircle)
        }
        if (cand != null && !cand.ok) {
            VSpace(8)
            NoteLine(cand.why.orEmpty().ifBlank { "This server has no private network yet." }, Lp.muted, LpIcons.InfoCircle)
        }
        // Marks the first row across invites, person folds and loose devices, so only the topmost
        // row is drawn as the first one.
        var first = true
        val known = list.orEmpty().map { it.username }.toSet()
        // Invites for people who aren't on the server yet.
        for (inv in invites.filter { it.person !in known }) {
            val tap = Modifier.clickable(onClickLabel = "Resend or cancel", role = Role.Button) { inviteMenu = inv }
            ListRowItem(LpIcons.Clock, Lp.amber, first, {
                Text(inv.person, tap)
            }) {
                Text("Invited \u00b7 not opened yet", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            first = false
        }
        for ((p, devs) in personCards) {
            val key = "p:" + p.username
            // Inside this loop, mine holds this person's pending invites. It shadows the device
            // list read above.
            val mine = invites.filter { it.person == p.username }
            // For example, a person with two open invites ends in " · 2 pending".
            val line = personLine(p) + (if (mine.isEmpty()) "" else " \u00b7 " + mine.size + " pending")
            PersonFold(
                first, p.name, line,
                if (p.disabled) Lp.amber else if (p.owner) Look.palette.gold else Lp.green,
                key in unfolded,
                { unfolded = if (key in unfolded) unfolded - key else unfolded + key },
                if (!p.disabled && hub.canInvite(s)) {
                    {
                        // Only one invite runs at a time. The other folds get inviting == null as
                        // false, so their invite action is off until this one ends.
                        if (inviting == null) {
                            inviting = p.username
                            scope.launch {
                                try {
                                    hub.invite(s, p)
                                } catch (e: Exception) {
                                    error = e.message.orEmpty()
                                }
                                // Cleared after success and failure alike, so a failed invite
                                // doesn't leave every fold locked.
                                inviting = null
                            }
                        }
                    }
                } else null,
                { openPerson = p.username },
                inviting == p.username,
                inviting == null,
            ) {
                devs.forEach { d ->
                    ListRowItem(if (d.app) LpIcons.Phone else LpIcons.Shield, if (d.connected) Lp.green else Lp.faint, d == devs.first(), {
                        // Device titles can't be tapped while a device action is running.
                        Text(deviceTitle(c, s, d, p.name), Modifier.clickable(enabled = busyDevice == null) { openDevice = d.name })
                    }) {
                        // Shows Connected, or else the last-seen age, or "Not connected yet" when
                        // there is neither.
                        Text(if (d.connected) "Connected" else d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
                mine.forEach { inv ->
                    ListRowItem(LpIcons.Clock, Lp.amber, false, {
                        Text("Invited \u00b7 not opened yet", Modifier.clickable { inviteMenu = inv })
                    }) {}
                }
            }
            first = false
        }
        if (others.isNotEmpty()) {
            val key = "others"
            PersonFold(
                first, "Devices without a person",
                "For things without the app, like a TV \u00b7 " + plural(others.size, "device"),
                Lp.cyan,
                key in unfolded,
                { unfolded = if (key in unfolded) unfolded - key else unfolded + key },
                {
                    // Toggles the add-device card. Clearing the flow keeps it from holding the
                    // card open after a toggle off.
                    adding = if (adding == null) "device" else null
                    dev.flow = null
                },
                null,
            ) {
                others.forEach { d ->
                    ListRowItem(LpIcons.Shield, if (d.connected) Lp.green else Lp.faint, d == others.first(), {
                        Text(deviceTitle(c, s, d, null), Modifier.clickable(enabled = busyDevice == null) { openDevice = d.name })
                    }) {
                        Text(if (d.connected) "Connected" else d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            first = false
        } else if (ssh && list != null) {
            VSpace(10)
            Text("A TV or an old laptop without the app? Add it as a device without a person.",
                Modifier.clickable {
                    adding = if (adding == null) "device" else null
                    dev.flow = null
                },
                Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        VSpace(12)
        PillButton("Invite a person", LpIcons.Plus, { c.inviteWizard.start(s) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, canInvite)
    }

    inviteMenu?.let { inv ->
        OptionsSheet(inv.person, "Invited \u00b7 not opened yet", listOf(
            MenuItem(LpIcons.Refresh, "Resend", "Makes a fresh invite and cancels the old one") {
                scope.launch { c.resendInvite(s, inv) }
            },
            MenuItem(LpIcons.X, "Cancel the invite", "The code stops working at once", true) {
                scope.launch {
                    hub.cancelInvite(s, inv)
                    // App people are reloaded so the cancelled invite no longer shows.
                    c.pair.loadAppPeople(s)
                }
            },
        )) { inviteMenu = null }
    }
    if (ssh) ServerLoginsCard(c, s)

    var wipingLeft by remember(s.id) { mutableStateOf<LeftBehind?>(null) }
    // Left-behind data is shown only for servers paired without membership.
    val leftBehind = if (s.paired?.isMember() == false) c.pair.appLeft[s.id].orEmpty() else emptyList()
    if (leftBehind.isNotEmpty()) LpCard {
        CardTitle(LpIcons.Trash, "Left by removed people", plural(leftBehind.size, "person", "people")) {
            InfoButton("Left by removed people", "Private vaults and Keyring copies of people removed from ${s.name}.")
        }
        leftBehind.forEach { l ->
            EntryBox(l == leftBehind.first()) {
                Text(l.name, style = MaterialTheme.typography.bodyMedium)
                PillButton("Wipe", LpIcons.Trash, { wipingLeft = l }, Modifier.fillMaxWidth(), PillStyle.DANGER)
            }
        }
    }
    wipingLeft?.let { l ->
        ConfirmDialog("Wipe what ${l.name} left?",
            "${l.name}'s private vault and Keyring copy on ${s.name} are deleted and can't be brought back, by anyone. Nothing else is touched.",
            "Wipe", {
                // The dialog closes before the wipe starts. A failure shows up in the problems
                // list.
                wipingLeft = null
                scope.launch {
                    try {
                        c.pair.wipeLeft(s, l)
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                }
            }, { wipingLeft = null })
    }
    KeptKeysCard(c, s, "vpn")

    // The sheet shows only while openPerson matches a loaded person. If that person drops out on
    // reload, the sheet goes away.
    list?.firstOrNull { it.username == openPerson }?.let { p ->
        val devs = personCards.firstOrNull { it.first.username == p.username }?.second.orEmpty()
        LpSheet(p.name, People.appsLine(p, p.apps), { openPerson = null }, null, null, LpIcons.User) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (p.disabled) Tag("Disabled", Lp.amber)
                    else RoleBadge(if (p.owner) "owner" else c.pair.roleOf(s, p.username, if (p.admin) "admin" else "user"))
                    Spacer(Modifier.width(8.dp))
                    Text(plural(devs.size, "device"), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                c.pair.appPeople[s.id]?.firstOrNull { it.username == p.username }?.let { ap ->
                    EntryBox(false, Modifier, false) {
                        Text("${Brand.name} app \u00b7 ${ap.role}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                c.pair.appPeople[s.id]?.firstOrNull {
                    // The vault line is shown only for non-primary, non-owner people whose vault
                    // isn't "none".
                    it.username == p.username && !it.primary && it.role != "owner" && it.vault != "none"
                }?.let { ap ->
                    EntryBox(false, Modifier, false) {
                        Text("${p.name}'s vault: ${ap.vault}", style = MaterialTheme.typography.bodySmall)
                    }
                    if (ap.vault == "ready" || ap.vault == "failed")
                        PillButton("Reset their vault", LpIcons.Refresh, {
                            // The person sheet is closed before the confirm dialog opens, so the
                            // two never stack.
                            openPerson = null
                            resettingVault = ap
                        }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                }
                ButtonRow(listOfNotNull(
                    Btn("Invite a device", LpIcons.Plus, PillStyle.PRIMARY, !p.disabled) {
                        openPerson = null
                        scope.launch {
                            try {
                                hub.invite(s, p)
                            } catch (e: Exception) {
                                error = e.message.orEmpty()
                            }
                        }
                    },
                    if (!p.admin) Btn("Remove", LpIcons.Trash, PillStyle.DANGER) {
                        openPerson = null
                        removing = p
                    } else null,
                ))
            }
        }
    }

    // The device sheet finds its row by name, and the first match wins.
    allDevices.firstOrNull { it.first.name == openDevice }?.first?.let { d ->
        val kept = dev.heldHere(s, d.name)
        val thisDevice = kept != null && c.keyRefresh.isThisDevice(kept)
        val here = if (c.p.device.kind == "android") "phone" else "computer"
        // The owner is looked up by identity, not equality, so it belongs to this exact row and
        // not to another row with equal fields.
        val title = deviceTitle(c, s, d, allDevices.firstOrNull { it.first === d }?.second)
        // Capitalises only the first letter, for example "linux" gives "Linux". A blank platform
        // is dropped from the subtitle.
        val platformWord = d.platform?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() }
        val sub = listOfNotNull(if (d.app) Brand.name + " app" else "Private network device", platformWord).joinToString(" \u00b7 ")
        LpSheet(title, sub, { openDevice = null }, null, {
            InfoButton("Technical details", "Name: " + d.name + (d.address?.let { "\nAddress: $it" } ?: ""))
        }, if (d.app) LpIcons.Phone else LpIcons.Shield) {
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (d.connected) {
                    PageState(LpIcons.CheckCircle, "Connected",
                        listOfNotNull("Seen just now", d.address).joinToString(" \u00b7 "), Lp.green)
                } else {
                    PageState(LpIcons.Alert, "Not connected",
                        listOfNotNull(
                            d.lastSeenMs?.let { "Last seen " + KeyAge.ago(it, now) } ?: "Not connected yet",
                            if (d.app) "open the VPN app on it" else "turn its VPN on",
                        ).joinToString(" \u00b7 "), Lp.amber)
                }
                if (kept != null)
                    PageRow(LpIcons.Key, "Key on this device", "This device's private network key", TileTone.GREEN,
                        trailing = { Icon(LpIcons.Check, null, tint = Lp.green) })
                // A refresh row appears only once a refresh has been requested, which means a
                // timestamp above zero.
                if (kept != null && kept.refreshRequestedAt > 0L)
                    PageRow(LpIcons.Refresh, "Key refresh", c.keyRefresh.status(kept), TileTone.AMBER)
                if (d.app) {
                    // Shown only when the paired app device reports a disk-unlock state. A null
                    // state shows nothing.
                    c.pair.devices[s.id]?.firstOrNull { it.label == d.name || it.id == d.name }?.keyUnlock?.let { ok ->
                        PageRow(LpIcons.Lock, "Disk unlock",
                            if (ok) "Can unlock after a restart" else "Not in the disk unlock",
                            if (ok) TileTone.GREEN else TileTone.AMBER,
                            trailing = if (ok) ({ Icon(LpIcons.Check, null, tint = Lp.green) }) else null)
                    }
                }
                // Closes the sheet, then opens the note dialog with the current note, or empty
                // text when there is none.
                val edit = {
                    openDevice = null
                    editingNote = d.name to (d.note ?: "")
                }
                if (d.note.isNullOrBlank()) {
                    PageRow(LpIcons.Plus, "Add a note", "Who uses it, where it is", TileTone.BLUE, onClick = edit)
                } else {
                    PageRow(LpIcons.Notes, "Note", d.note, TileTone.BLUE,
                        trailing = { Icon(LpIcons.Notes, null, tint = Lp.faint) }, onClick = edit)
                }
                if (d.app && c.p.installer.available)
                    PillButton("Open in LibreVPN", LpIcons.LibreVpn, {
                        openDevice = null
                        c.screen = Screen.ServerNetwork(s.id)
                    }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                if (kept != null)
                    PillButton("Show config", LpIcons.Qr, {
                        openDevice = null
                        dev.shown = kept.id
                    }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                // Key reset and removal by name are only for non-app devices. App devices are
                // removed through their app id, and only when one is known.
                if (!d.app) {
                    ButtonRow(listOf(
                        Btn("Reset key", LpIcons.Refresh, PillStyle.PRIMARY, busyDevice == null) {
                            openDevice = null
                            resetting = d
                        },
                        Btn("Remove", LpIcons.Trash, PillStyle.DANGER, busyDevice == null) {
                            openDevice = null
                            removingDevice = d.name
                        },
                    ))
                } else if (d.appId != null) {
                    // The app on the device in hand can't remove itself here.
                    val mineHere = s.paired?.deviceId == d.appId
                        || c.pair.devices[s.id]?.any { it.id == d.appId && it.current } == true
                    if (mineHere) {
                        NoteLine("This is the device you're using.", Lp.muted, LpIcons.InfoCircle)
                    } else {
                        PillButton("Remove", LpIcons.Trash, {
                            openDevice = null
                            removingApp = d
                        }, Modifier.fillMaxWidth(), PillStyle.DANGER, busyDevice == null)
                    }
                }
            }
        }
    }

    // The invite-someone sheet takes the place of the invite-code sheet. A code sheet is shown
    // only for an invite made on this server.
    if (inviteOpen) {
        InviteSomeoneSheet(c, s, null, {
            // Sets inviteBack so that closing the add-person card reopens this sheet.
            inviteBack = true
            adding = "person"
        }, null) { inviteOpen = false }
    } else {
        hub.invite?.takeIf { it.first == s.id }?.let { (_, inv) ->
            InviteCodeSheet(c, s, inv)
        }
    }
    removing?.let { p ->
        ConfirmDialog("Remove ${p.name}?", People.removalPreview(p, p.devices), "Remove", {
            removing = null
            scope.launch {
                try {
                    hub.removePerson(s, p)
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                }
            }
        }, { removing = null })
    }
    editingNote?.let { (name, start) ->
        DeviceNoteDialog(c, s, name, start, { editingNote = null }, { error = it })
    }
    resettingVault?.let { ap ->
        ConfirmDialog("Reset ${ap.name ?: ap.username}'s vault?",
            "Everything saved in ${ap.name ?: ap.username}'s private vault is wiped and can't be brought back, by anyone. They make a fresh one on their own device. Nothing else of theirs is touched, and you still can't open it.",
            "Reset vault", {
                resettingVault = null
                scope.launch {
                    try {
                        c.pair.resetVault(s, ap)
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                }
            }, { resettingVault = null })
    }
    removingApp?.let { d ->
        ConfirmDialog("Remove ${d.name}?",
            "${d.name} is signed out of ${s.name} and taken off its private network. You can add it again with a new code.",
            "Remove", {
                removingApp = null
                // Set before the launch, so device rows and buttons turn off at once. It is
                // cleared after both outcomes.
                busyDevice = d.name
                scope.launch {
                    try {
                        hub.removeAppDevice(s, d.name)
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                    busyDevice = null
                }
            }, { removingApp = null })
    }
    removingDevice?.let { name ->
        ConfirmDialog("Remove $name?",
            "$name is taken off ${s.name}'s private network at once and can't reach anything here. Its config stops working. A person can be invited again.",
            "Remove", {
                removingDevice = null
                // Set before the launch, so device rows and buttons turn off at once. It is
                // cleared after both outcomes.
                busyDevice = name
                scope.launch {
                    try {
                        hub.removeDevice(s, name)
                    } catch (e: Exception) {
                        error = e.message.orEmpty()
                    }
                    busyDevice = null
                }
            }, { removingDevice = null })
    }
    resetting?.let { d ->
        ResetKeyDialog(c, s, d.name, d.platform, d.connected, dev.heldHere(s, d.name), { resetting = null }) { done ->
            busyDevice = d.name
            scope.launch {
                try {
                    done(hub.resetDeviceKey(s, d.name))
                } catch (e: Exception) {
                    error = e.message.orEmpty()
                }
                busyDevice = null
            }
        }
    }
    // The config sheet shows only for a device of this server whose id was picked with Show
    // config.
    dev.devicesOf(s).firstOrNull { it.id == dev.shown }?.let { d ->
        LpSheet(d.name, "Its config and key", { dev.shown = null }, null, null, LpIcons.Phone) {
            DeviceCard(c, d, c.servers.associate { it.id to it.name })
        }
    }
}
