package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestartPanel
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * BUSY replaces the timeline with the interrupt warning and a wait-or-force choice. Every other
 * phase shows the timeline plus that phase's actions.
 */
@Composable
fun RestartCard(c: Controller, s: Server, panel: RestartPanel, modifier: Modifier = Modifier) {
    LpCard(modifier, accent = true) {
        // The X closes the panel whatever state the flow is in.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                CardTitle(
                    LpIcons.power, "Restarting ${s.name}",
                    when (panel.phase) {
                        RestartPhase.FAILED -> "It didn't work"
                        RestartPhase.ONLINE -> "Online"
                        RestartPhase.BUSY -> "Something is running"
                        else -> "This takes a minute or two"
                    }
                )
            }
            // The 36dp circle gives the 16dp icon a larger tap area.
            Box(
                Modifier.size(36.dp).clip(CircleShape).clickable { c.closeRestart() },
                contentAlignment = Alignment.Center
            ) {
                Icon(LpIcons.x, "Close", Modifier.size(16.dp), Lp.muted)
            }
        }
        VSpace(14)

        // When the box is in the middle of something, list what a restart would interrupt.
        if (panel.phase == RestartPhase.BUSY) {
            // The reasons, turned back into a sentence. A reason with a leading "!" is shown
            // on its own instead.
            val items = panel.busy
                .map { raw ->
                    val clean = raw.trim().trimEnd('.')
                    // A reason that is blank after trimming stays empty here, because clean[0]
                    // would throw on it.
                    if (clean.isEmpty()) clean
                    else clean[0].lowercase() + clean.substring(1)
                }
            // For example, "Backup running." and "Updating" become "backup running and updating",
            // and three reasons become "a, b and c". No reasons give an empty string.
            val conjoined = when (items.size) {
                0 -> ""
                1 -> items[0]
                else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
            }
            // Only the first reason starting with "!" is shown, without the "!" and with a full
            // stop added. The test runs on the raw, untrimmed text, so " !x" does not count.
            val warning = panel.busy.firstOrNull { it.startsWith("!") }

            NoteLine(
                warning?.drop(1)?.let { "$it." }
                    ?: "Restarting now would interrupt $conjoined."
            )
            VSpace(12)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                PillButton("Wait", LpIcons.clock, { c.closeRestart() }, style = PillStyle.FILLED)
                PillButton("Restart anyway", LpIcons.power, { c.restartAnyway(s) }, style = PillStyle.DANGER)
            }
        } else {
            StepTimeline(c, panel)

            if (panel.phase == RestartPhase.FAILED) {
                VSpace(12)
                NoteLine(panel.message, Lp.red, LpIcons.warn)
                VSpace(12)
                // The unlock offer needs both an unlock setup on the server and a WAITING_UNLOCK
                // reach. The panel is closed before unlocking starts.
                if (s.unlock != null && c.reach[s.id] == Reach.WAITING_UNLOCK) {
                    PillButton("Unlock ${s.name}", LpIcons.unlock, {
                        c.closeRestart(); c.unlockNow(s)
                    }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    VSpace(8)
                }
                PillButton("Close", LpIcons.x, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            // Without a saved disk password the box can't unlock by itself after a restart,
            // so the restart stops here until it is saved or skipped.
            if (panel.needsDiskPassword && panel.phase == RestartPhase.CHECKING) {
                VSpace(12)
                NoteLine(
                    "Save the disk password for ${s.name} first, so it can unlock by itself " +
                        "after the restart. Nothing has been restarted.",
                    Lp.amber, LpIcons.key
                )
                VSpace(8)
                PillButton("Save it", LpIcons.key, { c.diskUnlock.openSave(s) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                VSpace(8)
                PillButton("Restart without it", LpIcons.power, { c.restartWithoutVault(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            // What we know about the disk password right now.
            if (panel.phase == RestartPhase.WAITING_VAULT) {
                VSpace(12)
                PillButton("Restart without it", LpIcons.power, { c.restartWithoutVault(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            } else if (panel.phase == RestartPhase.WAITING_UNLOCK && panel.vaultLocked) {
                // The vault is still locked, so point to the Unlock card below.
                VSpace(12)
                Text("Or type its disk password in the Unlock card below.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            } else if (panel.phase == RestartPhase.WAITING_UNLOCK && !c.canOneTapUnlock(s)) {
                VSpace(10)
                Text("Type its disk password in the Unlock card below.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }

            if (panel.phase == RestartPhase.ONLINE) {
                VSpace(12)
                PillButton("Done", LpIcons.check, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
            }
        }
    }
}
