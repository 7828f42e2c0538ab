package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

/** @return pair(server, ctx) for the installer's subject server, or null if none. */
@Composable
private fun subjectCtx(c: Controller): Pair<Server, StepCtx>? {
    // Without a subject, returns before ctxFor is called.
    val sc = c.installer.subject() ?: return null
    return sc to c.installer.ctxFor(sc)
}

@Composable
private fun HandSteps(title: String, lines: List<String>) {
    LpCard {
        CardTitle(LpIcons.list, title, null)
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown numbering is 1-based, so index 0 reads "1."; an empty list leaves just the
            // title.
            lines.forEachIndexed { i, l ->
                IconRow(LpIcons.check, Lp.cyan, "${i + 1}. $l")
            }
        }
    }
}
