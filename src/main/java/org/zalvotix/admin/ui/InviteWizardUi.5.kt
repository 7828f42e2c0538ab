package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** Connect (or refresh) each of the wizard's app servers that has no apps
 * loaded yet, so the server list can count their apps. */
private fun whoServerEffect(w: InviteWizard, c: Controller) {
    for (sv in w.servers()) {
        if (w.backupInvite(sv)) continue
        val t = c.pair.tiles[sv.id]
        // Skipped while a load is in flight so recomposition does not start a second connect;
        // otherwise a server is retried when unreachable, never loaded, or loaded with no tiles.
        if (c.pair.loading[sv.id] != true &&
            (c.pair.unreachable[sv.id] == true || t == null || t.isEmpty())) {
            c.pairConnect(sv.id); c.pairRefresh(sv.id)
        }
    }
}

/** Step one: the invitee's name, and the server when the wizard asks for one. */
@Composable private fun WhoPage(c: Controller, w: InviteWizard) {
    LpCard {
        CardTitle(LpIcons.user, "Who are you inviting?")
        VSpace(10)
        // Input past 40 characters is cut, so a 50-character paste keeps its first 40.
        LpField("Name", w.name, { w.name = it.take(40) }, hint = "e.g. Sam", leadingIcon = LpIcons.user)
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
                // Order matters: a backup server never shows an app count, and loaded tiles win
                // over a still-running check.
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

@Composable private fun BackupUsePage(w: InviteWizard, s: Server, make: () -> Unit) {
    val who = InviteWizard.display(w.name).ifBlank { "They" }
    LpCard {
        CardTitle(LpIcons.drive, "What can $who do?")
        VSpace(10)
        // The only role, always selected, so the click does nothing.
        ChoiceBox(true, "Admin", "See the backups, restore them and manage ${s.name}, like you", {}, true)
    }
    // Shown only for a non-blank name that still fails canMake; an empty name just leaves the
    // button disabled.
    if (w.name.isNotBlank() && !w.canMake()) {
        NoteLine("A name here is letters, digits, spaces, dots and dashes.", Lp.amber, LpIcons.warn)
    }
    PillButton("Make the invite", LpIcons.mail, make, Modifier.fillMaxWidth(),
        PillStyle.PRIMARY, enabled = w.canMake())
}
