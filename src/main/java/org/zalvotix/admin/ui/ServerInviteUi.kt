/*
 * Shows a server's people card and the sheet that makes an invite, both built on the controller's
 * PeopleHub. ServerPeopleCard loads open invites when the device has an SSH login or sign-in,
 * lists open invites first and then the people who have none, and opens a sheet to resend or
 * cancel an invite. InviteSomeoneSheet drives an InviteFlow through its PICK, MAKING and READY
 * phases: choose a person and an optional device name, make the invite, then share it as a QR
 * code, a link or an email. personLine gives both lists the same summary line.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteFlow
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr

/**
 * The first true case sets the label, so someone who is both owner and admin shows "Owner", and an
 * app count appears only for people who are neither.
 */
internal fun personLine(p: People.Person): String {
    val arrangement = when {
        p.owner -> "Owner"
        p.admin -> "Admin"
        p.apps.isEmpty() -> "No apps yet"
        else -> plural(p.apps.size, "app")
    }
    // A null device list means not yet known and gets its own text; an empty list still goes
    // through plural with a count of zero.
    val devices = p.devices?.let { plural(it.size, "device") } ?: "Devices not known yet"
    return "$arrangement · $devices"
}

/** People card for a server: open invites first, then the people who can
 *  use it. [onOpen], when given, opens a person. */
@Composable
internal fun ServerPeopleCard(c: Controller, s: Server, ssh: Boolean, onOpen: ((String) -> Unit)? = null, signIn: Boolean = false, invite: () -> Unit) {
    val hub = c.peopleHub
    val scope = rememberCoroutineScope()
    val people = hub.people[s.id].orEmpty()
    val open = hub.openInvites[s.id].orEmpty()
    val now = c.p.now()
    // Keyed on the server and both abilities, so the load runs again when any of them changes;
    // with neither ability no load starts.
    LaunchedEffect(s.id, ssh, signIn) { if (ssh || signIn) hub.loadInvites(s) }
    // Usernames that already have an open invite; those people show only as invite rows, and the
    // people loop below skips them.
    val waiting = people.filter { p -> open.any { it.person == p.username } }.map { it.username }.toSet()
    // The invite whose options sheet is open; null hides the sheet.
    var menu by remember { mutableStateOf<People.OpenInvite?>(null) }
    LpCard {
        CardTitle(LpIcons.users, "People", when {
            // No count until this device has SSH and the server's people have loaded; a missing
            // key means not loaded, which differs from an empty list.
            !ssh || hub.people[s.id] == null -> null
            // Otherwise the count adds invites for usernames not yet among the people: 2 people
            // and 3 invites, one of them for an existing person, gives 2 + 2 = 4.
            people.size <= 1 && open.isEmpty() -> "Only you"
            else -> plural(people.size + open.count { inv -> people.none { it.username == inv.person } }, "person", "people")
        }, info = { ServerPeopleCardSignIn(s, invite, ssh, hub, signIn) })
        if (!ssh && !signIn) {
            VSpace(8)
            NoteLine("This device can't make invites on ${s.name} yet: it needs an SSH login to the server, " +
                "or ${s.name} on ZalvoTix 0.10.112 or newer.", Lp.muted, LpIcons.infoCircle)
        }
        // Shared by both loops, so only the very first row of the card, invite or person, gets
        // first = true.
        var first = true
        open.forEach { inv ->
            val tap = Modifier.clickable(onClickLabel = "Resend or cancel", role = Role.Button) { menu = inv }
            ListRowItem(LpIcons.clock, Lp.amber, first, { ServerPeopleCardRow(inv, tap) }) { ServerPeopleCardTrailing(people, inv, now) }
            first = false
        }
        people.filter { it.username !in waiting }.forEach { p ->
            ListRowItem(LpIcons.checkCircle, Lp.green, first) { ServerPeopleCardOpen(onOpen, p) }
            first = false
        }
        if (open.isNotEmpty()) {
            VSpace(10)
            // The note names only the first open invite, by display name when that person is
            // listed, else by raw username.
            val n = open.first().person
            val name = people.firstOrNull { it.username == n }?.name ?: n
            Text("You get a note when $name joins. Resend or cancel from the three dots.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
    menu?.let { inv ->
        OptionsSheet(inv.person, "Invited · not opened yet", listOf(
            MenuItem(LpIcons.refresh, "Resend", "Makes a fresh invite and cancels the old one") {
                // Runs in the card's remembered scope, so it is tied to the card's composition and
                // not to the sheet.
                scope.launch { c.inviteWizard.resend(s, inv) }
            },
            MenuItem(LpIcons.x, "Cancel the invite", "The code stops working at once", danger = true) {
                // Only a non-null result from cancelInvite reaches c.say.
                scope.launch { hub.cancelInvite(s, inv.id)?.let { c.say(it, true) } }
            },
        ), close = { menu = null })
    }
}

/** The invite flow: who and which device, then a QR code, the same link as
 *  text and an email option, all one token. The QR holds the very link that
 *  the Share and Copy buttons send. */
@Composable
internal fun InviteSomeoneSheet(c: Controller, s: Server, preset: String? = null, newPerson: () -> Unit, existing: InviteFlow? = null, close: () -> Unit) {
    // The app's own flow when it has one; a fresh one otherwise.
    val flow = remember(s.id) { existing ?: InviteFlow(c, s) }
    // A preset is applied only while no person is chosen, so a pick already in the flow survives.
    LaunchedEffect(preset) { if (preset != null && flow.person == null) flow.pick(preset) }
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    // Disabled people are left out of the picker.
    val people = c.peopleHub.people[s.id].orEmpty().filter { !it.disabled }
    // Dismissing is held while the invite is being made.
    LpSheet(title = if (flow.phase == InviteFlow.Phase.READY) "Invite for ${flow.invite?.person ?: ""}" else "Invite someone", sub = if (flow.phase == InviteFlow.Phase.READY) "A one-time code" else null,
        onClose = { if (flow.phase != InviteFlow.Phase.MAKING) { flow.finish(); close() } },
        actions = {
            InfoButton("Invite someone",
                "It works once. They scan the code or open the link in the ${Brand.name} app: " +
                    "it signs the app in as them and puts their device on ${s.name}'s private network, " +
                    "with only what they were given. No SSH, no admin.")
        }, icon = LpIcons.mail) {
        // PICK and MAKING share one form; during MAKING the rows are disabled and the button reads
        // "Making…".
        when (flow.phase) {
            InviteFlow.Phase.PICK, InviteFlow.Phase.MAKING -> {
                val busy = flow.phase == InviteFlow.Phase.MAKING
                PageCard(LpIcons.users, "Who") { InviteSomeonePeopleContent(people, flow, busy, c, s, close, newPerson) }
                // Each edit is cut to 40 characters, so the name never grows past that.
                LpField("Device (optional)", flow.deviceName, { flow.deviceName = it.take(40) }, placeholder = "e.g. Jo's new phone")
                flow.error?.let { NoteLine(it, Lp.red, LpIcons.warn) }
                // canMake alone decides whether the button can be pressed.
                PillButton(if (busy) "Making…" else "Make invite", LpIcons.check, { scope.launch { flow.make() } }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE, enabled = flow.canMake)
            }
            InviteFlow.Phase.READY -> {
                // READY is taken to mean the flow holds an invite.
                val inv = flow.invite!!
                // Encoded once per link; if encoding throws, the result is null and the QR is left
                // out while the text and buttons still show.
                val code = remember(inv.link) { runCatching { Qr.encode(inv.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
                if (code != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { QrView(code, 220.dp) }
                EntryBox { InviteEntry(inv) }
                // When the launcher reports that it could not share, the user is told to copy the
                // link instead.
                ButtonRow(listOf(
                    Btn("Share", LpIcons.external, PillStyle.PRIMARY) { if (!c.p.launcher.share("Your ZalvoTix invite", inv.link)) c.say("Copy the link and send it.") },
                    Btn("Copy link", LpIcons.copy, PillStyle.PRIMARY) { clip.setText(AnnotatedString(inv.link)); c.say("Copied. Anyone with it can join as ${inv.person} once.") },
                ))
                // Shown only for invites with an expiry; the end time uses the device zone's
                // offset at that instant, so a daylight-saving change before then is taken into
                // account.
                inv.expiresAtMs?.let { exp ->
                    NoteLine("Works once" + (People.windowText(inv, c.p.now())?.let { " · lasts $it" } ?: "") +
                        " · ends ${People.endsText(exp, TimeZone.getDefault().getOffset(exp).toLong())}", Lp.green, LpIcons.checkCircle)
                }
                // Holds the typed address; it lives only inside the READY branch.
                val to = remember { mutableStateOf("") }
                // Once emailedTo is set, the success box replaces the email form, which the check
                // below hides.
                flow.emailedTo?.let { SuccessBox("Emailed to $it") }
                flow.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                // The same invite, sent as an email.
                if (People.canEmail(inv) && flow.emailedTo == null) {
                    // The form shows only when People.canEmail allows it and nothing has been
                    // emailed yet.
                    PageCard(LpIcons.mail, "Or email it") { InviteSomeoneEmail(scope, flow, to) }
                }
                ButtonRow(listOf(
                    Btn("Cancel", LpIcons.x, PillStyle.DANGER) { scope.launch { flow.cancel() } },
                    Btn("Done", LpIcons.check, PillStyle.PRIMARY) { flow.finish(); close() },
                ))
            }
        }
    }
}

// The people card's title action: invite someone, where this device can.
@Composable
private fun ServerPeopleCardSignIn(s: Server, invite: () -> Unit, ssh: Boolean, hub: PeopleHub, signIn: Boolean) {
    // Shown under the same condition that loads invites; hub.canInvite decides whether it is
    // enabled.
    if (ssh || signIn) PillButton("Invite", LpIcons.plus, invite, Modifier, PillStyle.TONAL, enabled = hub.canInvite(s), compact = true)
}

// The three dots of an open invite's row: resend or cancel.
@Composable
private fun ServerPeopleCardRow(inv: People.OpenInvite, tap: Modifier) {
    // A 40 dp touch target around an 18 dp icon.
    Box(tap.size(40.dp), contentAlignment = Alignment.Center) {
        Icon(LpIcons.moreH, "Resend or cancel the invite for ${inv.person}", Modifier.size(18.dp), tint = Lp.muted)
    }
}

// An open invite: who it is for, by name when known, and when it runs out.
@Composable
private fun ServerPeopleCardTrailing(people: List<People.Person>, inv: People.OpenInvite, now: Long) {
    // Falls back to the username when the person is not in the list.
    val name = people.firstOrNull { it.username == inv.person }?.name ?: inv.person
    Text(name, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
    Text("Invited · not opened yet · " + People.leftText(inv.expiresAtMs, now), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

// A person who can use the server; tappable when [onOpen] is given.
@Composable
private fun ServerPeopleCardOpen(onOpen: ((String) -> Unit)?, p: People.Person) {
    // Clickable only when onOpen is given; it receives the username, not the display name.
    Column(if (onOpen != null) Modifier.fillMaxWidth().clickable(role = Role.Button) { onOpen(p.username) } else Modifier.fillMaxWidth()) {
        Text(p.name.ifBlank { p.username }, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
        Text(personLine(p), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
}

// Who the invite is for: the people here, then a new person.
@Composable
private fun InviteSomeonePeopleContent(
    people: List<People.Person>,
    flow: InviteFlow,
    busy: Boolean,
    c: Controller,
    s: Server,
    close: () -> Unit,
    newPerson: () -> Unit,
) {
    // The "A new person" row below still shows when this list is empty.
    if (people.isEmpty()) NoteLine("Nobody on ${s.name} yet.", Lp.muted, LpIcons.infoCircle)
    people.forEach { p ->
        RadioRow(flow.person == p.username, p.name.ifBlank { p.username }, personLine(p), enabled = !busy) {
            // Tapping the chosen row again passes null, which clears the choice.
            flow.pick(if (flow.person == p.username) null else p.username)
        }
    }
    // Never selected; it closes this sheet before newPerson runs.
    RadioRow(false, "A new person", "Makes their account first", enabled = !busy) { close(); newPerson() }
}

// The same invite, sent by email to the typed address.
@Composable
private fun InviteSomeoneEmail(scope: CoroutineScope, flow: InviteFlow, to: MutableState<String>) {
    // Trimmed on every edit, so leading or trailing spaces never reach emailIt.
    LpField("Their email", to.value, { to.value = it.trim() }, placeholder = "name@example.org")
    // Enabled only once the trimmed address is not blank.
    PillButton("Email it", LpIcons.mail, { scope.launch { flow.emailIt(to.value) } }, Modifier.fillMaxWidth(), PillStyle.OUTLINED,
        enabled = to.value.isNotBlank())
}
