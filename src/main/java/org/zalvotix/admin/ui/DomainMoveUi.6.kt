package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.Fmt2
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.model.plural

/**
 * Card for the running part of moving d to another host; step 4 is the wait for the new name
 * servers to spread.
 */
@Composable
private fun MovingStep(
    c: Controller, d: String, m: DnsMoveState, to: String, step: Int, onHandSet: () -> Unit
) {
    val hub = c.domains
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val reg = registrarName(c, d)
    // The copy tick counts as done only while the phase is SET_NAMESERVERS.
    val copied = m.phase == MovePhase.SET_NAMESERVERS
    val switched = m.registrarDone
    // Step 4: the new name servers are set and the move waits for the world to see them.
    val waiting = step == 4
    // Zero records gives null, so the label reads "Records copied" rather than "0 records copied".
    val count = m.records.size.takeIf { it > 0 }
    val title = when {
        waiting -> "Waiting for the internet"
        m.phase == MovePhase.CONFIRM_ORDER -> "One free order at $to"
        m.phase == MovePhase.NEEDS_COMPANY_PAGE -> "One step at $to"
        else -> "Moving to $to"
    }
    // Order matters: the waiting text beats busy text, and busy text beats the phase message.
    val line = when {
        waiting -> "$to answers already. Most places switch within a few hours."
        m.busy.isNotEmpty() -> m.busy
        m.phase == MovePhase.WORKING -> m.message
        copied && !m.registrarCan -> "Set $to's name servers where you bought $d."
        else -> m.message
    }

    LpCard(Modifier, true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).iconBoxFill(Lp.orange, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (m.busy.isEmpty() && m.phase != MovePhase.WORKING && !waiting) {
                    Icon(LpIcons.bothWays, null, Modifier.size(20.dp), chipInk(Lp.orange, Look.palette))
                } else {
                    LoadingDot(size = 20.dp)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium)
                Text(line, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // A copy from "public" has no linked source, so no "linked" tick is shown.
            if (m.copyFrom != "public") {
                MoveTick(true, false, "${fromName(c, d, m)} linked")
            }
            MoveTick(
                copied, !copied && m.phase == MovePhase.WORKING,
                "${count?.let { "${plural(it, "record")} copied" } ?: "Records copied"} and checked at $to",
                if (copied) "Backup kept" else null,
            )
            when (m.phase) {
                MovePhase.CONFIRM_ORDER -> {
                    Facts(m.message + " The basket was priced first and costs nothing. Nothing is ordered until you press the button.")
                    ButtonRow(
                        listOf(
                            Btn("Create it (free)", LpIcons.check, PillStyle.POSITIVE) { hub.confirmOrder(d) },
                            Btn("Not now", LpIcons.x, PillStyle.PRIMARY) { hub.cancelOrder(d) },
                        )
                    )
                }
                MovePhase.NEEDS_COMPANY_PAGE -> {
                    NoteLine(m.message, Lp.amber, LpIcons.infoCircle)
                    m.link?.let {
                        PillButton("Open $to's page", LpIcons.external, { c.openUrl(it, true) },
                            Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                    }
                    PillButton("I've done it, continue", LpIcons.check, { hub.startMove(d, m.hostId) },
                        Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                }
                else -> Unit
            }
            // The switch row and button appear only when the registrar can be switched from here.
            if (copied && m.registrarCan) {
                MoveTick(
                    switched, m.busy.isNotEmpty(), "Name servers switched at $reg",
                    m.registrarMessage.takeIf { it.isNotBlank() && !switched },
                    m.registrarMessage.isNotBlank() && !switched && !m.registrarMessage.startsWith("Put back"),
                )
                // Hidden while any action is busy, so a second switch cannot start mid-request.
                if (!switched && m.busy.isEmpty()) {
                    PillButton("Switch at $reg", LpIcons.bolt, { hub.setAtNamecheap(d) },
                        Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                }
            }
            if (copied && !m.registrarCan && !waiting) {
                MoveTick(false, false, "Name servers set at $reg",
                    "Sign in there, find the name servers of $d (often under Nameservers), choose custom and enter these.")
                if (m.nameservers.isEmpty()) {
                    NoteLine("$to has not given them yet. Check again in a moment.", Lp.amber, LpIcons.clock)
                }
                for (ns in m.nameservers) {
                    EntryBox(enabled = false) { nameserverEntry(ns, clip, c) }
                }
                // The last argument depends on having name servers to show.
                PillButton("I've set them", LpIcons.check, onHandSet, Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE, m.nameservers.isNotEmpty())
            }
            if (waiting) {
                if (!m.registrarCan) {
                    MoveTick(true, false, "Name servers set at $reg")
                }
                MoveTick(false, true, "The internet catches up",
                    "Checked ${plural(m.checks.coerceAtLeast(0), "time")}${
                        m.checkedAt.takeIf { it > 0L }?.let { ", last at ${Fmt2.stamp(it).takeLast(5)}" }.orEmpty()
                    } \u00b7 checked every minute")
                // Undo is offered only when the switch was done here; hand-set name servers have
                // none.
                val undo = m.registrarCan && switched
                ButtonRow(
                    listOfNotNull(
                        Btn("Check now", LpIcons.refresh, PillStyle.PRIMARY, m.busy.isEmpty()) {
                            // This scope is cancelled when the card leaves composition, which
                            // stops a running check.
                            scope.launch { checkMove(hub, d) }
                        },
                        if (undo) {
                            Btn("Undo the move", LpIcons.arrowLeft, PillStyle.DANGER, m.busy.isEmpty()) {
                                hub.undoAtNamecheap(d)
                            }
                        } else null,
                    )
                )
            }
        }
    }
}
