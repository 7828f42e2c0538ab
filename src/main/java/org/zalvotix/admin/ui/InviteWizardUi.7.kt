package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

// The "add a new device" flow, top to bottom.

/** The servers a new device can be added to. */
fun addDeviceServers(c: Controller): List<Server> =
    c.inviteWizard.servers()

/** Asks which server the device is for (skipped when there is only one), then hands over to that server's chooser. */
@Composable
fun AddDeviceMenu(c: Controller, close: () -> Unit) {
    val targets = addDeviceServers(c)
    // With exactly one server the choice starts filled in, so the question is skipped. With none,
    // only Cancel shows. Nothing is keyed, so later changes to the list don't reset a pick.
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
    // Forces a poll only when no document is held yet, and runs again if the server id changes.
    LaunchedEffect(server.id) { if (backups.doc(server) == null) backups.poll(server, force = true) }
    val listed = backups.people(server)
    // With nobody listed yet, offer the owner so there is always someone to pick.
    val people = listed.ifEmpty { listOf(BsPerson("owner", "Owner", "owner", backups.devices(server).size)) }
    LpSheet("Add a device", "Whose device is it?", close, icon = LpIcons.phone) {
        // While the document is missing, the rows come from the fallback, so this line says more
        // may follow.
        if (backups.doc(server) == null) LoadingLine("Loading people\u2026")
        people.forEachIndexed { i, p ->
            val who = bsPersonName(p)
            SRow(if (p.isOwner()) LpIcons.crown else LpIcons.user,
                if (p.isOwner()) "$who (Owner)" else who,
                "A one-time link: this device gets full access to ${server.name}",
                first = i == 0,
                onClick = {
                    close()
                    c.openSection(server, ServerSection.BACKUPS)
                    c.say("Making a link for ${if (p.isOwner()) "your device" else who}\u2026")
                    c.scope.launch { backupLinkJob(backups, server, p, listed, c) }
                })
        }
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}
