/*
 * Renders, inside the caller's column, the provider account the hub reports, then either a loading
 * line, an error note or one row per remote server with its link state, and finally a Done button.
 * All data is read from the shared hub: connectedAs, remoteBusy, remoteList, remoteError and
 * linked. The Done button routes through the controller, so where it leads depends on the
 * installer state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.GuideServers
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.app.Screen

/** Guide content: the servers OVH reported, their link state, and the button that finishes the guide. */
internal class OvhConnectGuideContent(private val hub: OvhHub, private val controller: Controller) {
    @Suppress("FunctionName")
    @Composable
    fun ColumnScope.Content() {
        // A null connectedAs skips both the note and its 8dp gap.
        hub.connectedAs?.let { who -> NoteLine("Connected as $who", Lp.green, LpIcons.checkCircle); VSpace(8) }
        when {
            // The loading line shows only while busy with an empty list, so a refresh that already
            // has results keeps the list visible; any error otherwise replaces the list.
            hub.remoteBusy && hub.remoteList.isEmpty() -> LoadingLine("Asking OVH for your servers…")
            hub.remoteError != null -> NoteLine(hub.remoteError!!, Lp.red, LpIcons.warn)
            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    hub.remoteList.forEach { r ->
                        Row(Modifier.fillMaxWidth().insetGlass().padding(horizontal = 11.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            IconBadge(LpIcons.server, Lp.cyan, size = 34.dp)
                            Spacer(Modifier.width(11.dp))
                            Column(Modifier.weight(1f)) {
                                // A blank name falls back to the id, so a server with name "" is
                                // shown by its id.
                                Text(if (r.name.isBlank()) r.id else r.name, maxLines = 1, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink, fontWeight = FontWeight.SemiBold))
                                Text(GuideServers.line(r), style = MaterialTheme.typography.bodySmall)
                                // A link from hub.linked(r) counts only when its provider
                                // serviceName equals r.id; a link to a different service shows
                                // nothing here.
                                hub.linked(r)?.takeIf { it.provider.serviceName == r.id }?.let { s ->
                                    Text("Linked to ${s.name}", style = MaterialTheme.typography.bodySmall, color = Lp.green)
                                }
                            }
                            // This is the same check as above, so the Unlink button appears
                            // exactly when the "Linked to" line does.
                            hub.linked(r)?.takeIf { it.provider.serviceName == r.id }?.let { s ->
                                Spacer(Modifier.width(8.dp))
                                PillButton("Unlink", icon = null, onClick = { hub.unlink(s) }, modifier = Modifier, style = PillStyle.OUTLINED, compact = true)
                            }
                        }
                    }
                }
            }
        }
        VSpace(12)
        // While the installer is active, Done moves on to the Doors screen instead of returning to
        // the previous screen.
        PillButton("Done", icon = LpIcons.check, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE, onClick = {
            if (controller.installer.active) controller.screen = Screen.Doors else controller.goBack()
        })
    }
}
