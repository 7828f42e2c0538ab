package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteWizard
import org.zalvotix.admin.model.Server

/**
 * The invite wizard screen: a header, the step bar, and the page for the current step.
 */
@Composable
fun InviteWizardScreen(c: Controller) {
    val w = c.inviteWizard
    val s = w.server
    val scope = rememberCoroutineScope()
    // Load the server's pairing tile if it is missing, and the people hub when SSH is available.
    LaunchedEffect(s?.id) {
        // Keyed on the server id, so this reruns only when the server changes. With no server
        // nothing loads.
        s?.let {
            // The tile is fetched only for a paired server with none cached yet.
            if (it.paired != null && c.pair.tiles[it.id] == null) c.pair.load(it)
            if (c.hasSsh(it)) c.peopleHub.load(it)
        }
    }
    val heading = w.name.trim()
    val title = when {
        // A whitespace-only name counts as empty and gets the generic title.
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
                // The null-server check comes first so every page below gets a non-null server.
                // The backup case must precede plain step 2, and any step other than 1 or 2 shows
                // the send page.
                when {
                    s == null -> NoteLine("No server here can invite people yet.", Lp.muted, LpIcons.infoCircle)
                    w.step == 1 -> WhoPage(c, w)
                    w.step == 2 && w.forBackup -> BackupUsePage(w, s) { scope.launch { backupInvite(w) } }
                    w.step == 2 -> UsePage(c, w, s) { scope.launch { useInvite(w) } }
                    else -> SendPage(c, w, s) { scope.launch { sendInvite(w) } }
                }
            }
        }
    }
}
