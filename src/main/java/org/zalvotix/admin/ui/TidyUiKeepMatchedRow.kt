/*
 * Renders a settings row, invoked as composable content for a Column, that shows and switches
 * whether the server in view.bsServer follows this server's keep rule. The passed-in on flag picks
 * the subtitle and the selected chip label, and choosing an option hands its Boolean to
 * hub.setMatch.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.TidyHub
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server

/**
 * Implementing the composable function type lets an instance be passed wherever Column content is
 * expected.
 */
internal class TidyUiKeepMatchedRow(private val on: Boolean, private val view: TidyView, private val hub: TidyHub, private val server: Server) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
Row(verticalAlignment = Alignment.CenterVertically) {
    IconBadge(LpIcons.bolt, Lp.cyan, 40.dp)
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the text all leftover width, pushing the chip to the row's end.
    Column(Modifier.weight(1f)) {
        Text("Keep them matched",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium)
        // Requires view.bsServer to be non-null; otherwise the !! throws NullPointerException.
        val subtitle = if (on) {
            view.bsServer!!.name + " follows this server's keep rule"
        } else {
            view.bsServer!!.name + " keeps what it keeps until you tidy"
        }
        Text(subtitle,
            style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.width(8.dp))
    // Each Triple holds the value sent to setMatch, its label and a description.
    val options = listOf<Triple<Boolean, String, String>>(
        Triple(true, "On", "After each nightly copy, ${view.bsServer!!.name} tidies the same way"),
        Triple(false, "Off", "Only when you press Tidy"))
    // The switch is locked while a match change or a tidy run is in progress
    val enabled = (hub.matchBusy[server.id] != true)&&(!hub.tidying(server.id))
    ChoiceChip("Keep them matched",
        if (on) "On" else "Off",
        on,
        options, enabled) { hub.setMatch(server, it) }
}
    }
}
