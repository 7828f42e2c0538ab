package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TidyBsState
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server

// Card for picking what one server keeps, with its tidy plans, note and tidy button.
@Composable
private fun KeepCard(c: Controller, s: Server, v: TidyView) {
    val hub = c.tidy
    val k = hub.keepOf(s.id)
    val bsName = v.bsServer?.name
    val blocked = hub.blocked(s.id)
    val total = hub.totalFrees(s.id)
    // Only false when blocked, so a blocked server with nothing to remove still shows the Tidy
    // label, with the button disabled.
    val nothing = blocked == null && hub.removes(s.id) == 0
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.clock, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // the object this card is about; TalkBack jumps heading to heading
                Text("Keep", style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
                Text("The newest is always kept", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            ChoiceChip(
                name = "Keep",
                shown = TidyCli.keepWords(k),
                current = k,
                options = TidyCli.KEEPS.map { Triple(it, TidyCli.keepWords(it), TidyCli.keepHint(it)) },
                enabled = !hub.tidying(s.id),
                onPick = { hub.setKeep(s, it) },
            )
        }
        PlanRow(hub, "This server", hub.corePlans[s.id], first = true, working = hub.planning[s.id] == true)
        // The second plan row appears only once the bs state is DONE, and it shares this server's
        // planning flag.
        if (bsName != null && v.bsState == TidyBsState.DONE) {
            PlanRow(hub, bsName, hub.bsPlans[s.id], first = false,
                working = hub.planning[s.id] == true)
        }
        Spacer(Modifier.height(Spacing.rowGap + 4.dp))
        // Disabled while blocked or when nothing would be removed.
        val label = when {
            nothing -> "Nothing to remove"
            // A zero total drops the count, giving just "Tidy both".
            bsName != null -> "Tidy both" +
                    (if (total > 0) " · ${TidyCli.words(total)}" else "")
            else -> "Tidy this server" +
                    (if (total > 0) " · ${TidyCli.words(total)}" else "")
        }
        PillButton(label, icon = LpIcons.sparkle,
            onClick = { hub.confirm[s.id] = true },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            enabled = blocked == null && !nothing)
    }
    hub.notes[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    // Removing the entry on dismiss hides it again; a missing key and false both mean hidden.
    if (hub.confirm[s.id] == true) {
        TidyConfirm(c, s, v) { hub.confirm.remove(s.id) }
    }
}
