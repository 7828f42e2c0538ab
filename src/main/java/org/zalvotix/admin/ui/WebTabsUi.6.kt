package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

/**
 * The "getting the web viewer ready" card. It offers exactly one way out:
 * open the page in the user's own browser.
 */
@Composable
fun WebViewerCard(failed: Boolean, downloading: Boolean, percent: Float, message: String?, onBrowser: () -> Unit) {
    LpCard(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
        CardTitle(LpIcons.globe,
            if (failed) "The web viewer couldn't start" else "Getting the web viewer ready",
            if (failed) null else "Pages open inside ${Brand.name} from now on")
        EntryBox { WebViewerCardEntry(failed, message, downloading, percent) }
        // Offered whether or not the viewer failed.
        PillButton("Open in my browser instead", LpIcons.external, onBrowser, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

/**
 * "New tab": asks what to open, grouped by server. The current server comes
 * first, then every other server that isn't a paired member. Shown while
 * `c.newTabAsk` is set; closing clears it.
 */
@Composable
fun NewTabDialog(c: Controller) {
    if (!c.newTabAsk) return
    // Keyed on the controller, so recompositions reuse the same close lambda.
    val close = remember(c) { { c.newTabAsk = false } }
    val here = c.selectedServer ?: c.pageServer
    // Servers whose paired is null are kept, since only a member result of true drops them. When
    // here is null, nothing is put first.
    val others = listOfNotNull(here) + c.servers.filter { it.id != here?.id && it.paired?.isMember() != true }
    LpSheet("New tab", "What to open", close, icon = LpIcons.plus) {
        var offered = false
        others.forEach { s ->
            val items = newTabItems(c, s)
            // Servers with nothing to open get no card and don't set offered.
            if (items.isEmpty()) return@forEach
            offered = true
            PageCard(LpIcons.server, s.name) {
                NewTabItemsContent(items, close)
            }
        }
        // Shown when the list was empty or every server was skipped.
        if (!offered) Fact("Nothing to open yet: add a server first.", LpIcons.infoCircle)
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}
