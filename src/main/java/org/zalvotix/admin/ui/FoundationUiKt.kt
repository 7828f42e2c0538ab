package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

@Composable
fun ServerChecksCard(c: Controller, s: Server) {
    val x = c.installer.ctxFor(s)
    // Unused reads; if these are snapshot state, reading them here recomposes the card when they
    // change.
    @Suppress("UNUSED_VARIABLE") val rev = c.secretsRev
    @Suppress("UNUSED_VARIABLE") val lite = c.settings
    val rows = ServerChecks.listFor(x)
    // With no checks, no card is drawn.
    if (rows.isEmpty()) return
    val bad = rows.count { (st, r) -> r is StepStatus.Wrong || (r is StepStatus.ToDo && st.counts(x)) }
    LpCard(warnRim = bad > 0) {
        CardTitle(if (bad > 0) LpIcons.alert else LpIcons.shield,
            "Access",
            when { bad == 1 -> "1 check needs attention"; bad > 1 -> "$bad checks need attention"; else -> "Every check passes" },
            icon = { StatusDot(if (bad > 0) Status.WARN else Status.GOOD, false) })
        VSpace(6)
        rows.forEach { (st, r) -> StepRow(st, r, x, onClick = { c.installer.openStep(s, st.id) }) }
        VSpace(10)
        PickerRow("Who fixes these", "Who fixes this", modeOptions, x.mode("*")) { x.setMode("*", it) }
    }
}
