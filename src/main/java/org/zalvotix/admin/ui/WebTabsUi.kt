package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab

// Builds the server tab strip: the server tab, the pane tabs, the new-tab button and, for web
// tabs, the address toggle.
@Composable
fun ServerTabRow(c: Controller) {
    val tabs = c.paneTabs()
    // With no pane tabs the whole strip, Server tab included, is left out.
    if (tabs.isEmpty()) return
    // Null here means the Server tab is the one shown.
    val here = c.paneTab()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Look.palette.dim, Look.palette.bg3)))
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the tab row take only the width left after the address toggle, so
            // many tabs scroll sideways instead of pushing the toggle off screen.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Server tab passes no close action, so it cannot be closed.
                StripTab("Server", TabKind.APP, null, here == null, { c.showTab(null) }, null)
                for (t in tabs)
                    StripTab(t.title, t.kind, t, here == t, { c.showTab(t) }, { c.closeAnyTab(t) }, dead = t.ended,
                        menu = { done -> TabMenu(c, t, done, tabs) })
                NewTabButton(c)
            }
            // The address toggle appears only while a web tab is shown.
            if (here?.kind == TabKind.WEB) {
                val shown = c.settings.webStrip
                PillButton(
                    if (shown) "Hide address" else "Show address",
                    if (shown) LpIcons.chevronUp else LpIcons.chevronDown,
                    { c.updateSettings(c.settings.copy(webStrip = !shown)) },
                    Modifier.padding(end = 12.dp),
                    PillStyle.TONAL,
                    compact = true
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.cardBorder))
    }
}
