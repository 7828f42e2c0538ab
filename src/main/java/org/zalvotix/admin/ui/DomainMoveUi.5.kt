package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.model.plural

@Composable
private fun ReviewStep(c: Controller, d: String, m: DnsMoveState, to: String) {
    val hub = c.domains
    // Records are only listed in the REVIEW phase. Any other phase shows its message as a loading
    // page and stops here.
    if (m.phase != MovePhase.REVIEW) { PageLoading(m.message); return }
    // Both flags are keyed on the domain, so switching domains collapses the list and closes the
    // confirm sheet.
    val allState = remember(d) { mutableStateOf(false) }
    val askState = remember(d) { mutableStateOf(false) }
    // Records read from public DNS may be incomplete, so this case gets a warning tone and a
    // check-for-missing notice.
    val isPublic = m.copyFrom == "public"
    val from = fromName(c, d, m)
    StatusCard(
        tone = if (isPublic) Tone.WARN else Tone.GOOD,
        title = when {
            m.records.isEmpty() -> "No records found"
            isPublic -> plural(m.records.size, "record") + " found in public DNS"
            else -> plural(m.records.size, "record") + " found at " + from
        },
        detail = when {
            m.records.isEmpty() -> "There is nothing to copy."
            isPublic -> "Records public DNS can't show are not included. Check that nothing you use is missing."
            else -> "All of them will be copied to " + to + ". Mail, the website and every app name keep working."
        },
        icon = if (isPublic) LpIcons.alert else LpIcons.check,
    ) {
        // Only the first four records unless the list is expanded.
        val shown = if (allState.value) m.records else m.records.take(4)
        for (r in shown) EntryBox(compact = false) { RecordEntry(r, d) }
        // The toggle appears only when something is hidden. With exactly four records, all are
        // already shown.
        if (m.records.size > 4) {
            EntryBox(
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(
                    role = Role.Button,
                    onClick = remember(allState) { { allState.value = !allState.value } },
                ),
                compact = false,
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(if (allState.value) "Show fewer" else "Show all " + m.records.size,
                        fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, color = P5GrayText)
                }
            }
        }
        // Continue stays disabled while this domain is busy or while any move is running, so only
        // one move starts at a time.
        PillButton(
            label = "Continue",
            icon = LpIcons.arrowRight,
            onClick = remember(askState) { { askState.value = true } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
            enabled = !hub.moveBusy(d) && hub.runningMove() == null,
        )
    }
    if (askState.value) {
        // With no switchable registrar, the text tells the user to set the name servers
        // themselves.
        val reg = hub.switchableRegistrar(d, m.hostId)
        val regName = reg?.let { c.providers.displayName(it) }
        ConfirmSheet(
            "Move $d to $to?",
            buildString {
                // With zero records, nothing is copied and the domain is only added.
                append(if (m.records.isEmpty()) "The domain is added at $to"
                       else "The " + plural(m.records.size, "record") + " " + (if (m.records.size == 1) "is" else "are") + " copied to $to and checked there")
                append(". ")
                append(if (regName != null) "Then $regName is told to use $to's name servers. " else "Then you set $to's name servers where you bought $d; this page shows them. ")
                append("A backup of the old records is kept, and Undo puts everything back.")
            },
            "Move it",
            "Cancel",
            remember(askState, hub, d) { { confirmMove(hub, d, askState) } },
            remember(askState) { { askState.value = false } },
            icon = LpIcons.bothWays,
        )
    }
}
