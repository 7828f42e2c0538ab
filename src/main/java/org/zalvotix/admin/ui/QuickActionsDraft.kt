// Drafted against names that exist nowhere here (cardTitleActions(s, c, moreInfo) { … }); nothing
// calls QuickActionsCard (moved unchanged from QuickActions.kt; it uses that file's private FoldChevron),
// so it is kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.RestartPanel
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.app.RestartReadiness
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

@Composable
fun QuickActionsCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val st = c.status[s.id]
    // A server with no status entry yet counts as not needing a restart.
    val needs = st?.restartNeeded ?: false
    val auto = NeedsCount.automaticUpdates(c, s)
    // Exact match only, so the Restart spinner ignores any other busy verb, including "Waiting"
    // ones.
    val restarting = c.busyVerb(s) == "Restarting"
    var moreInfo by remember { mutableStateOf(false) }
    // Keyed on the server id so the fold resets to closed when another server is shown; moreInfo
    // is not keyed and carries over.
    var open by remember(s.id) { mutableStateOf(false) }
    LpCard(modifier) {
        val more: @Composable () -> Unit = { cardTitleActions(s, c, moreInfo) { moreInfo = it } }
        // Tapping the header folds or unfolds the action buttons.
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = if (open) "Fold Server actions" else "Open Server actions",
                    role = Role.Button,
                ) { open = !open },
        ) {
        // The subtitle shows the running action, else why a restart is needed, else the card's purpose.
        val verb = c.busyVerb(s)
        val heading = when {
            // Verbs starting with "Waiting" are shown as they are; others get an ellipsis, e.g.
            // "Restarting" becomes "Restarting…".
            verb != null -> if (verb.startsWith("Waiting"))
                verb else "$verb…"
            needs -> restartWhy(c, s) ?: "A restart is needed"
            else -> "Restart, update"
        }
        CardTitle(
            LpIcons.power,
            "Server actions",
            heading,
        ) {
            more()
            FoldChevron(open)
        }
        }
        if (open) VSpace(14)
        if (open) {
        // Wide layouts never stack, whatever the font scale; narrow ones stack only above 1.15.
        if (!c.wide && LocalDensity.current.fontScale > 1.15f) {
            // With large text on a narrow screen the buttons are stacked.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Filled style marks Restart as the main action while a restart is needed.
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.fillMaxWidth(), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                // With automatic updates on there is no Update button, and Restart is the only
                // button.
                if (!auto) PillButton(
                    "Update", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED,
                )
            }
        } else if (!c.wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.weight(1f), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                if (!auto) PillButton(
                    "Update", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.weight(1f), PillStyle.OUTLINED,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.weight(1f), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                // Only the wide layout has room for the longer "Update now" label.
                if (!auto) PillButton("Update now", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.weight(1f), PillStyle.OUTLINED)
            }
        }
        }
    }
}
