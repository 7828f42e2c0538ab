package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.app.WebTabRules

// The web pane: an optional strip with back, reload, the address and "Open in browser",
// then the fill bar and the page content.
@Composable
private fun WebPane(c: Controller, tab: TermTab) {
    val s = tab.session
    // The session's address takes precedence over the tab's own url; with neither, url is empty,
    // so the browser button below does nothing.
    val url = s?.address ?: tab.url ?: ""
    Column(Modifier.fillMaxSize()) {
        if (c.settings.webStrip) {
            Row(
                Modifier.fillMaxWidth().background(Look.palette.dim)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Without a session, back and reload are no-ops and the reload icon does not spin.
                TouchIconButton({ s?.back() }) { LpIcon(LpIcons.back, "Back", 20.dp, LpTint.Default) }
                TouchIconButton({ s?.reload() }) {
                    Icon(
                        LpIcons.refresh, "Reload",
                        Modifier.size(20.dp).spin(s?.loading ?: false),
                        tint = Lp.cyan
                    )
                }
                Box(
                    Modifier.weight(1f).height(36.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Skin.inset)
                        .border(1.dp, Lp.cardBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // Panel tabs show the rule's name for the address instead of the address itself.
                    Text(
                        if (tab.panel) WebTabRules.nameFor(url) else url,
                        color = Lp.muted, fontSize = 13.sp, maxLines = 1
                    )
                }
                PillButton(
                    "Open in browser", LpIcons.external,
                    { if (url.isNotBlank()) c.openSystem(url) },
                    modifier = Modifier, style = PillStyle.PRIMARY, compact = true
                )
            }
        }
        // The fill bar is placed outside the strip's condition, so it shows even when the strip
        // setting is off.
        FillBarHost(c, tab)
        // The weight gives the page all height left after the strip and fill bar.
        Box(Modifier.weight(1f).fillMaxWidth().padding(WebInset.edges), contentAlignment = Alignment.TopStart) {
            // Without a session the area stays empty rather than showing a placeholder.
            if (s != null) s.Content(Modifier.fillMaxSize(), c.settings.uiScale)
        }
    }
}
