package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkStep

// Draws the "pair backup server" step: it starts the pairing once, shows its progress as a
// list of link steps, and offers the buttons that follow from the outcome.
@Composable
fun BsPairPage(c: Controller) {
    val ins = c.installer
    val hub = c.offsite
    val lp = ins.subject()
    val bs = c.wizard.server
    val error = remember { mutableStateOf("") }
    val started = remember { mutableStateOf(false) }
    val link = c.backupLink

    // Start the pairing pass only once.
    LaunchedEffect(bs?.id) {
        // The started flag outlives recomposition, so a change of bs?.id relaunches this effect
        // without starting a second pairing pass. Later passes come only from "Try again".
        if (!started.value && lp != null && bs != null) {
            started.value = true
            delay2()
            go(lp, bs, c, hub, error)
        }
    }

    if (lp == null || bs == null) {
        NoteLine("There is no server to add yet.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(Modifier, true) {
        CardTitle(
            LpIcons.link, "Adding ${lp.name} to ${bs.name}", null,
            content = {
                Text("This links the server's library to its off-site backups so they can be restored after a disaster. The two broadcasts are signed and time-limited, and only ever cover the pair this subject and target.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
        )
        VSpace(10)
        if (link.steps.isEmpty()) {
            Text(if (hub.working) "Looking at both servers…" else "Ready to add it.", style = MaterialTheme.typography.bodyMedium)
        }
        link.steps.forEachIndexed { i, s ->
            if (i > 0) VSpace(8)
            Row(verticalAlignment = Alignment.Top) {
                // WAITING and any other state fall back to the faint dot.
                val dot = when (s.state) {
                    LinkStep.State.DONE -> Lp.green
                    LinkStep.State.FAILED -> Lp.red
                    LinkStep.State.WORKING -> Lp.cyan
                    else -> Lp.faint
                }
                // Only a failed step gets the warning icon. Every other state shows the check,
                // told apart by its tint.
                Icon(if (s.state == LinkStep.State.FAILED) LpIcons.warn else LpIcons.checkCircle, null, tint = dot, modifier = Modifier.size(18.dp).padding(top = 2.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(s.title, style = MaterialTheme.typography.bodyMedium)
                    if (s.note.isNotBlank()) Text(s.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
            }
        }
    }
    if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber, LpIcons.warn)

    val backupsAdded = c.backupServers.sourceFor(lp) != null
    // An existing backup source for lp counts as finished even if this pass failed. Otherwise
    // every step must have ended without failure and no error may be shown. An empty step list
    // never counts.
    val finished = backupsAdded || (link.steps.isNotEmpty()
        && link.steps.none { it.state == LinkStep.State.FAILED || it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }
        && error.value.isBlank())

    if (finished) {
        PillButton("Next", LpIcons.arrowRight, { ins.advance() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    } else if (!hub.working) {
        PillButton("Try again", LpIcons.refresh,
            { go(lp, bs, c, hub, error) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        // Advances without pairing, leaving off-site backups for later.
        PillButton("Do this later", LpIcons.skip, { ins.advance() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        NoteLine("The LibreBackup is ordered and installed. Off-site backups stay on ${lp.name}'s setup list until they are added.",
            Lp.muted, LpIcons.infoCircle)
    }
}
