/*
 * Renders a server's access checks as a card and builds a short key status line for the same
 * server. ServerChecksCard gets a step context from the installer, asks ServerChecks for the
 * (step, status) rows and counts those needing attention to pick the title icon, text and dot. It
 * draws each row with StepRow and ends with a picker that sets the mode. serverKeysLine joins the
 * access, enrolment and unknown-key facts into one label and a tri-state result: true, false, or
 * null while undecided.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

@Composable
fun ServerChecksCard(c: Controller, s: Server) {
    val x = c.installer.ctxFor(s)
    @Suppress("UNUSED_VARIABLE") val rev = c.secretsRev
    @Suppress("UNUSED_VARIABLE") val lite = c.settings
    val rows = ServerChecks.listFor(x)
    // With no rows the card is not drawn at all.
    if (rows.isEmpty()) return
    val bad = rows.count { (st, r) -> r is StepStatus.Wrong || (r is StepStatus.ToDo && st.counts(x)) }
    LpCard() {
        CardTitle(if (bad > 0) LpIcons.alert else LpIcons.shield,
            "Access",
            when { bad == 1 -> "1 check needs attention"; bad > 1 -> "$bad checks need attention"; else -> "Every check passes" },
            info = { Dot(if (bad > 0) "warn" else "online") })
        VSpace(6)
        // Tapping a row opens that step for this server by its id.
        rows.forEach { (st, r) -> StepRow(st, r, x, onClick = { c.installer.openStep(s, st.id) }) }
        VSpace(10)
        // The mode is read and written under the key "*", not under a step id.
        PickerRow("Who fixes these", "Who fixes this", modeOptions, x.mode("*")) { x.setMode("*", it) }
    }
}

// Draws one install step as a clickable row with an icon badge, its title and note,
// an optional mode tag, and a status icon.
@Composable
private fun StepRow(step: InstallStep, st: StepStatus, x: StepCtx, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconBadge(stepIconOf(step.id), stateTint(st), size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(step.title, style = MaterialTheme.typography.bodyLarge)
            val sub = when (st) {
                is StepStatus.Done -> st.note
                is StepStatus.Found -> st.what
                is StepStatus.Wrong -> st.what
                StepStatus.Skipped -> "Skipped"
                // An optional step still to do shows "Not checked yet" rather than "To do".
                StepStatus.ToDo -> if (step.optional(x)) "Not checked yet" else "To do"
            }
            // A blank note or description leaves out the second text line.
            if (sub.isNotBlank()) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }
        }
        // Steps that are not automatic get a tag naming their mode.
        if (x.mode(step.id) != StepMode.AUTO) {
            Tag(x.mode(step.id).title, hue = Lp.faint)
            Spacer(Modifier.width(6.dp))
        }
        Icon(stateIcon(st), contentDescription = st.label, tint = stateTint(st),
            modifier = Modifier.size(20.dp))
    }
}

// Builds the server key status line: it collects the access parts that are missing and describes
// what is still pending, unknown or not yet set up on the server.
fun serverKeysLine(c: Controller, s: Server): Pair<String, Boolean?> {
    // The access list is fetched only when keysLine returns non-null. Otherwise it is empty, which
    // drops the key parts and lets notSetUp become true.
    val keys = if (keysLine(c, s) != null) NeedsYou.access(c, s) else emptyList()
    // Only entries whose state is known and not ok count as missing. Unknown ones make
    // stillChecking true.
    val bad = keys.filter { it.known && !it.ok }
    val stray = NeedsCount.keysUnknown(c, s)
    val notSetUp = c.p.device.canRunSsh && s.paired?.isMember != true && !c.enroll.enrolledOn(s) && keys.isEmpty()
    val parts = ArrayList<String>()
    if (notSetUp) parts += "This ${here(c)} isn't on it yet"
    val stillChecking = keys.any { !it.known }
    when {
        keys.isEmpty() -> Unit
        bad.isEmpty() && stillChecking -> parts += "Checking…"
        // For example, 3 known keys that are all ok give "All 3 ready". With 1 missing key it
        // becomes "2 of 3 ready · <title> missing".
        bad.isEmpty() -> parts += "All ${keys.size} ready"
        else -> parts += "${keys.size - bad.size} of ${keys.size} ready · " +
            bad.joinToString(", ") { accessServerKeysTitle(c, it) } + " missing"
    }
    if (stray > 0) parts += if (stray == 1) "1 unknown key" else "$stray unknown keys"
    // With nothing to report, the flag is null.
    if (parts.isEmpty()) return "Nothing to check yet" to null
    val label = parts.joinToString(" · ").replaceFirstChar { it.uppercase() }
    // The flag is null while keys are still being checked and none is missing. It is true only if
    // every key is known and ok, there are no unknown keys and the server is set up. So "All 3
    // ready · 1 unknown key" gives false.
    return label to if (keys.isNotEmpty() && bad.isEmpty() && stillChecking) null
        else keys.isNotEmpty() && bad.isEmpty() && stray == 0 && !notSetUp
}
