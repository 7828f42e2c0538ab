package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.WayProbe
import org.zalvotix.admin.app.WayState
import org.zalvotix.admin.model.Server

// The "Open how?" picker: every address the server's panel can be opened from, ranked by kind.
// All of them are probed together; a row shows a spinner until the result is in. Tapping a row
// opens it (or, the first time, selects it for the Open button). A VPN row that is down offers
// to turn on the VPN instead.
@Composable
fun WaysSheet(c: Controller, s: Server, title: String, close: () -> Unit,
              firstTime: Boolean = false, open: (String) -> Unit) {
    // Rank is the declaration order of WayKind, so reordering the enum reorders the rows.
    val rank = WayKind.values().toList()
    val ways = c.pair.panelWays(s)
    // A backup server uses the kinds its backup panel recorded for an address; anything else is
    // classified from the URL itself.
    fun wayKind(w: String): WayKind =
        c.backupPanel.kinds[w.trimEnd('/')]?.takeIf { c.backupServers.isBackupServer(s) }
            ?: WayKind.of(w)
    val sorted = ways.sortedWith(compareBy { rank.indexOf(wayKind(it)) })   // stable: equal kinds keep declared order
    // Probe every way in one pass; null until the results are in.
    var states by remember { mutableStateOf<Map<String, WayState>?>(null) }
    // Keyed on the way list, so a changed list restarts the probe. The earlier results stay shown
    // until the new ones arrive.
    LaunchedEffect(ways) {
        states = c.pair.probe(s, ways)
    }
    val up = states?.filter { it.value == WayState.UP }?.keys
    val hasPrivateWay = ways.any { wayKind(it) == WayKind.VPN || wayKind(it) == WayKind.HOME }
    // The saved default holds while it answers (or while still checking); otherwise the first
    // live way in rank order takes its place.
    val saved = c.pair.panelAddress(s)
    // Example: sorted is [x, y, z], the saved way is x and only y and z are up, so y is resolved.
    // If no way is up, or the results are not in yet, the saved way is kept.
    val resolved = if (up == null || saved in up) saved else sorted.firstOrNull { it in up } ?: saved
    // The first-time radio's own selection; until the user picks one, the resolved way is picked.
    var pickedOwn by remember { mutableStateOf<String?>(null) }
    // A user pick overrides the resolved way. Until then the selection follows resolved as probe
    // results change.
    val picked = pickedOwn ?: resolved
    LpSheet(if (firstTime) "How should this open?" else title, s.name, onClose = close,
        actions = { if (firstTime) InfoButton("How should this open?",
            "Pick the address the app opens. We've chosen the one that works best now. " +
            "You can change it any time from the ⋯ on this button.") },
        icon = LpIcons.link) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { sorted.forEachIndexed { index, w ->
            val k = wayKind(w)
            // All rows share one probe result, so every row leaves the checking state at the same
            // moment.
            val checking = up == null
            // A way missing from the results counts as down.
            val state = states?.get(w) ?: WayState.DOWN
            val down = !checking && state == WayState.DOWN
            val say = WayProbe.line(state, k, hasPrivateWay)
            // A down VPN row can only send the user to turn the VPN on, so the row itself isn't tappable.
            val turnOn = down && k == WayKind.VPN
            val rowModifier = if (turnOn) Modifier else Modifier.clickable(role = Role.Button) {
                if (firstTime) { if (!down) pickedOwn = w } else { close(); open(w) }
            }
            EntryBox(false, rowModifier, index > 0) { Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(k.icon, if (down) Lp.faint else Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(k.label, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                        color = if (down) Lp.muted else Lp.ink)
                    OneLine(w.substringAfter("://").trimEnd('/'), MaterialTheme.typography.bodySmall,
                        Lp.faint)
                    if (!checking && k == WayKind.DOMAIN) {
                        // A null pairing counts as not seamless, so an up domain row then shows
                        // the sign-in note.
                        if (s.paired?.seamlessDomain != true && state == WayState.UP) Text("Asks you to sign in",
                            style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                    }
                    if (turnOn) {
                        Text("Turn on the VPN first", style = MaterialTheme.typography.bodySmall, color = Lp.amber)
                    } else if (!checking && say != null) {
                        Text(say, style = MaterialTheme.typography.bodySmall,
                            color = if (!WayProbe.isByDesign(state, k, hasPrivateWay) && state != WayState.ANSWERS)
                                Lp.amber else Lp.faint)
                    }
                }
                Spacer(Modifier.width(8.dp))
                if (checking) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Lp.cyan, strokeWidth = 2.dp)
                } else if (turnOn) {
                    PillButton("Turn on", LpIcons.shield, { close(); c.screen = Screen.Networks }, Modifier,
                        PillStyle.POSITIVE)
                } else if (firstTime) {
                    // The tag marks the resolved way, which can be a live fallback rather than the
                    // saved default.
                    if (w == resolved) Tag("Default")
                    Spacer(Modifier.width(8.dp))
                    // Down rows are disabled only after checking. While checking, every radio
                    // stays enabled.
                    RadioButton(selected = w == picked, enabled = !down, onClick = { pickedOwn = w },
                        colors = RadioButtonDefaults.colors(selectedColor = Lp.cyan, unselectedColor = Lp.muted))
                } else if (w == resolved) {
                    Tag("Default")
                } else {
                    PillButton("Make default", null, { c.pair.setDefaultWay(s, w) }, Modifier,
                        PillStyle.PRIMARY, !down, true)
                }
            } }
        } }
            // First time: open the picked way and remember it as the default.
            if (firstTime) ButtonRow(listOf(Btn(if (up == null) "Checking…" else "Open",
                if (up == null) LpIcons.clock else LpIcons.external, PillStyle.POSITIVE,
                onClick = {
                    val w = picked ?: sorted.first()
                    c.pair.setDefaultWay(s, w); close(); open(w)
                })))
    }
}
