package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

/** Pick a person, or "a device without a person". */
@Composable
fun AddDeviceChooser(c: Controller, s: Server, close: () -> Unit) {
    val hub = c.peopleHub
    val people = (hub.people[s.id] ?: emptyList()).filter { !it.disabled }
    // Loading text shows only while a load can still yield people.
    val loading = c.hasSsh(s) && hub.people[s.id] == null && hub.errors[s.id] == null && hub.noSignIn[s.id] != true
    LaunchedEffect(s.id) {
        // Skips when a list exists or a load is running, so reopening the sheet starts no second
        // load.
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
            close()
            c.openSection(s, ServerSection.PEOPLE)
            c.say("Making an invite for ${p.name}…")
            // Launched in c.scope, not a composition scope, so the invite is not cancelled along
            // with this sheet.
            c.scope.launch { inviteFromChooser(hub, s, p, c) }
        }
    }
    OptionsSheet("Add a device", "Whose device is it?",
        items + MenuItem(LpIcons.monitor, "A device without a person",
            "A TV or an old laptop without the app",
            enabled = c.hasSsh(s)) { close(); hub.addDeviceNext = true; c.openSection(s, ServerSection.PEOPLE) },
        if (loading) "Loading people…" else null, close)
}
