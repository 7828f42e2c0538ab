package org.zalvotix.admin.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind

@Composable
fun PhoneTabStrip(c: Controller) {
    val tabs = c.openTabs()
    // With no open tabs the strip is not drawn at all, not even the Dashboard tab.
    if (tabs.isEmpty()) return
    val scroll = rememberScrollState()
    val activeTab = c.currentTab()
    // The selected tab's x-span within the scroll content, and the strip's width. The list
    // only ever moves far enough to keep the selected tab in view.
    val sel = remember { mutableStateOf(0 to 0) }
    val viewW = remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // In pixels, to match the tab span and scroll offsets, which are pixel values.
    val pad = with(density) { 32.dp.roundToPx() }
    LaunchedEffect(activeTab, sel.value, viewW.value) {
        val left = sel.value.first
        val right = sel.value.second
        val view = viewW.value
        // Skips until layout has reported a strip width and a non-empty tab span.
        if (view <= 0 || right <= left) return@LaunchedEffect
        val target = when {
            // Checked first, so a tab wider than the strip is aligned by its left edge.
            left - pad < scroll.value -> left - pad              // tab starts off the left edge
            // Example: right 500, pad 32, view 400 gives 132, leaving the tab's end 32 px inside
            // the right edge.
            right + pad > scroll.value + view -> right + pad - view // tab ends off the right edge
            else -> return@LaunchedEffect                         // fully visible — leave it be
        }
        // A tab near either end can give a target below 0 or past maxValue, e.g. left 10 gives
        // -22, which becomes 0.
        scroll.animateScrollTo(target.coerceIn(0, scroll.maxValue))
    }

    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onSizeChanged comes before horizontalScroll, so it reports the visible width rather than
        // the full content width.
        Row(
            modifier = Modifier.weight(1f)
                .onSizeChanged { viewW.value = it.width }
                .scrollFadeX(scroll)
                .horizontalScroll(scroll)
                .padding(start = 16.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The main dashboard is a tab in this strip.
            StripTab("Dashboard", TabKind.APP, null, selected = activeTab == null, onClick = { c.showTab(null) }, onClose = null, showClose = true) { l, r -> sel.value = l to r }
            tabs.forEach { t ->
                StripTab(
                    title = shortTitle(tabTitle(c, t)),
                    kind = t.kind,
                    tab = t,
                    selected = activeTab === t,
                    onClick = { c.showTab(t) },
                    onClose = { c.closeAnyTab(t) },
                    ended = t.ended,
                    showClose = true,
                    content = { done -> TabMenu(c, t, done, tabs) },
                ) { l, r -> sel.value = l to r }
            }
        }
        Box(modifier = Modifier.padding(end = 16.dp)) {
            NewTabButton(c, 40.dp)
        }
    }
}
