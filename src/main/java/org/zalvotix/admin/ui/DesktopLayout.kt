package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerProducts
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.model.Server

/** Width of the side rail on the wide layout. */
internal val SidebarWidth = 300.dp

/**
 * The wide (desktop) layout: the side rail with the server list beside the pane, which shows
 * the update notice, the server's tab strip and the open tab or screen. A skin
 * that asks for top navigation gets [TopNavLayout] instead. [searchFocus] is the rail's search
 * field, which Ctrl+F focuses.
 */
@Composable
fun DesktopLayout(c: Controller, searchFocus: FocusRequester) {
    if (Layouts.topNav) {
        TopNavLayout(c)
        return
    }
    Row(Modifier.fillMaxSize()) {
        Sidebar(c, searchFocus, Modifier.width(SidebarWidth).fillMaxHeight())
        Column(Modifier.weight(1f).fillMaxHeight()) {
            c.p.selfUpdate?.let { UpdateBanner(it) }
            ServerTabRow(c)
            Box(Modifier.weight(1f).fillMaxWidth()) { PaneContent(c) }
        }
    }
}

/** The pane: the server's open tab on Home, otherwise the routed screen. */
@Composable
fun PaneContent(c: Controller) {
    val tab = c.paneTab()
    if (tab != null) TabPane(c, tab) else Screens(c)
}

/** A web page over the narrow layout (or one with a guide over the wide one): its title and
 *  back, then the page. */
@Composable
fun WebPageScreen(c: Controller, tab: TermTab) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(tabTitle(c, tab), tab.guide?.let { "Guide" }, { c.webPage = null }, LpIcons.globe)
            Box(Modifier.weight(1f).fillMaxWidth()) { TabPane(c, tab) }
        }
    }
}

/** The phone's terminal page (or the wizard's, with its own [close]): its title and back, then the terminal. */
@Composable
fun PhoneTerminalScreen(c: Controller, tab: TermTab, close: () -> Unit = { c.termPage = null }) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(tabTitle(c, tab), null, close, LpIcons.terminal)
            Box(Modifier.weight(1f).fillMaxWidth()) { TabPane(c, tab) }
        }
    }
}

/**
 * The AlphaVPS client area while a session drives it or hands it to the person: what it asks
 * for or does, the close pill, then the site itself.
 */
@Composable
fun AlphaVpsWindowPage(c: Controller) {
    val hub = c.alphavps
    val v = hub.view ?: return
    Column(Modifier.fillMaxSize()) {
        Page(wide = true) {
            Header("AlphaVPS", hub.handoverWords ?: hub.ask ?: hub.busy, null, LpIcons.cloud) {
                AlphaVpsWindowPageHeaderContent(hub)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) { v.Content(Modifier.fillMaxSize(), c.settings.uiScale) }
        }
    }
}

/** What ZalvoTix products a server runs, their versions and the updates waiting. */
@Composable
fun ProductsSheet(c: Controller, s: Server, close: () -> Unit) {
    LpSheet("Software", s.name, close, icon = LpIcons.grid) {
        for (info in ServerProducts.productsOf(c, s)) ProductsSheetEntry(info, close, c, s)
    }
}

/** Wide layout, once: reopen the web tabs of the last run, then keep the list of open tabs saved. */
suspend fun wideWebStartup(c: Controller) {
    c.restoreTabsEffectA()
    c.collectSavedTabsA()
}

/** Narrow layout, once: the same as [wideWebStartup], for the phone's tab strip. */
suspend fun narrowWebStartup(c: Controller) {
    c.restoreTabsEffectB()
    c.collectSavedTabsB()
}

/** Wide layout, once: with nothing selected on Home, select the server that was open last, so
 *  the rail and the pane start where they were left. */
suspend fun wideScreenStartup(c: Controller) {
    if (c.screen != Screen.Home || c.selected != null) return
    c.settings.lastServer?.takeIf { id -> c.servers.any { it.id == id } }?.let { c.select(it) }
}

/** Narrow layout, once: with no server open on Home, open the one that was open last. */
suspend fun narrowScreenStartup(c: Controller) {
    if (c.screen != Screen.Home || c.opened != null) return
    c.settings.lastServer?.takeIf { id -> c.servers.any { it.id == id } }?.let { c.select(it) }
}

/** Gives the app's key surface the focus once it is laid out, so the shortcuts work without a
 *  click first. requestFocus throws while the requester is not attached; that is left alone. */
suspend fun focusBound(hub: FocusRequester) {
    withFrameNanos { }
    runCatching { hub.requestFocus() }
}
