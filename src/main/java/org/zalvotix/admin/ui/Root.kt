package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen

/** Width from which the wide layout applies. */
internal val WideBreakpoint = 900.dp

/**
 * Stored scales outside this range are clamped when applied, so 2.5 renders at 2.0.
 */
internal val UiScaleMin = 0.8f
internal val UiScaleMax = 2.0f

/** The whole UI as a reusable widget. [c] carries the state and the actions;
 *  [titleBar], when non-null, is drawn at the top of the app. */
@Composable
fun LibreAdminApp(c: Controller, titleBar: (@Composable () -> Unit)? = null) {
    // Captured before the override below, so the title bar can be given back the unscaled density.
    val base = LocalDensity.current
    // Scale the whole UI via density, so content re-lays out at the larger size.
    val scale = c.settings.uiScale.coerceIn(UiScaleMin, UiScaleMax)
    // fontScale is kept, so text grows with both the user's system font setting and this zoom. For
    // example, base density 2.0 at scale 1.5 lays out at 3.0.
    val scaled = Density(base.density * scale, base.fontScale)
    // remember(c) keeps the same lambda instance for one controller, so readers of LocalOpenUrl do
    // not recompose on every pass.
    CompositionLocalProvider(
        LocalDensity provides scaled,
        LocalOpenUrl provides remember(c) { { u: String -> c.openUrl(u, true) } },
        LocalController provides c,
    ) {
        AppBody(
            c,
            titleBar?.let { tb ->
                // The title bar keeps the unscaled density.
                @Composable { CompositionLocalProvider(LocalDensity provides base) { tb() } }
            },
        )
    }
}

@Composable
private fun AppBody(c: Controller, titleBar: (@Composable () -> Unit)?) {
    LibreAdminTheme {
        NebulaBackground {
            // The body applies the zoom keys and, on the wide layout, the keyboard surface itself.
            Column(Modifier.fillMaxSize()) {
                titleBar?.invoke()
                // A later lock of LibreVault shows as a bar above the body.
                if (c.vaultBar) VaultBar(c)
                // The body measures its own width to pick the wide or the narrow layout.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()
                    .onGloballyPositioned { PanelBridge.origin = it.positionInWindow() }) {
                    val body = remember(c) { AppBodyBoxContent(c) }
                    with(body) { invoke() }
                }
            }
        }
    }
}

@Composable
internal fun Screens(c: Controller) {
    // A Box, so the scrollbar is drawn over the screen instead of beside it.
    Box(Modifier.fillMaxSize()) {
    when (c.screen) {
        // key(it.id) discards remembered state when a different server is shown. A null pageServer
        // falls back to the server list.
        Screen.Home -> c.pageServer?.let { key(it.id) { ServerOrMember(c, it, true) } } ?: ServersScreen(c)
        else -> OtherScreen(c)
    }
    // The pane scrollbar sits over the content, pinned to the right edge.
    PaneScrollbar()
    }
}

@Composable
fun OtherScreen(c: Controller) {
    // A shown AlphaVPS view replaces the routed screen.
    if (c.alphavps.shown && c.alphavps.view != null) {
        AlphaVpsWindowPage(c)
        return
    }
    when (val s = c.screen) {
        // Home is drawn by Screens, so nothing is drawn for it here.
        Screen.Home -> Unit
        Screen.Dashboard -> DashboardScreen(c)
        Screen.Dashboards -> DashboardsScreen(c)
        is Screen.Edit -> EditScreen(c, s.server)
        Screen.ImportSsh -> ImportScreen(c)
        is Screen.Rename -> RenameScreen(c, s.serverId)
        is Screen.MoveServer -> MoveScreen(c, s.serverId)
        is Screen.RestoreServer -> RestoreScreen(c, s.serverId)
        is Screen.DiskSpace -> DiskScreen(c, s.serverId)
        is Screen.TidyBackups -> TidyScreen(c, s.serverId)
        is Screen.DiskGrow -> DiskGrowScreen(c, s.serverId)
        is Screen.RenewDisk -> RenewDiskScreen(c, s.serverId)
        is Screen.ChoosePassword -> ChoosePasswordScreen(c, s.serverId)
        is Screen.VaultCopy -> VaultCopyScreen(c, s.serverId)
        is Screen.VaultMove -> VaultMoveScreen(c, s.serverId)
        is Screen.VaultJoin -> VaultJoinScreen(c, s.serverId)
        is Screen.RemoveServer -> RemoveServerScreen(c)
        Screen.Settings -> SettingsScreen(c)
        Screen.Notices -> NoticesScreen(c)
        Screen.Alerts -> AlertsScreen(c)
        is Screen.SettingsPage -> SettingsPageScreen(c, s.page)
        is Screen.Account -> AccountScreen(c, s.account)
        Screen.ConnectOvh -> ConnectOvhScreen(c)
        Screen.ImportOvh -> ImportOvhScreen(c)
        // Both open the installer.
        Screen.Wizard, Screen.Doors -> InstallerScreen(c)
        Screen.Providers -> ProvidersScreen(c)
        is Screen.ProviderConnect -> ProviderConnectScreen(c, s.id)
        is Screen.DomainView -> DomainScreen(c, s.name)
        is Screen.DomainPart -> DomainPartScreen(c, s.name, s.part)
        is Screen.DomainMove -> DomainMoveScreen(c, s.name, s.to)
        Screen.BuyDomain -> BuyDomainScreen(c)
        Screen.DomainGuide -> DomainGuideScreen(c)
        Screen.Networks -> PrivateNetworksScreen(c)
        is Screen.NeedsYou -> NeedsYouScreen(c, s.serverId)
        // A named network opens the same overview.
        is Screen.NetworkView, is Screen.ServerNetwork -> PrivateNetworksScreen(c)
        is Screen.Ext -> ExtPageScreen(c, s)
        Screen.Invite -> InviteWizardScreen(c)
        // A per-server tool.
        is Screen.Tool -> ServerToolScreen(c, s.serverId, s.tool)
    }
}

// Both handlers use onPreviewKeyEvent, so these shortcuts run before a focused child
// such as a text field sees the key. The Enter handler uses onKeyEvent, so it runs
// only if no focused child consumed Enter first.
/** The app-level keyboard surface: Ctrl+F opens the overview search, Ctrl+N
 *  opens the installer, Escape/Alt+← go back, Ctrl+Tab / Ctrl+Shift+Tab
 *  switch tabs, Ctrl+T asks for a new tab, Ctrl+W closes the active tab, and
 *  arrows + Enter move/act on the overview selection. */
internal fun Modifier.keyboard(c: Controller, searchFocus: FocusRequester): Modifier =
    this.onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // The first matching branch wins. Branches with a guard (tabs shown, an active tab, being
        // able to go back) return false when the guard fails, so the key passes on to the content.
        when {
            // requestFocus throws when the requester is not attached to a focusable node. Catching
            // it keeps Ctrl+F from crashing when the search field is not composed.
            e.isCtrlPressed && e.key == Key.F -> { c.searchOpen = true; runCatching { searchFocus.requestFocus() } ; true }
            e.isCtrlPressed && e.key == Key.N -> { c.installer.open(); true }
            e.isCtrlPressed && e.key == Key.T && c.tabsShown() -> { c.newTabAsk = true; true }
            e.isCtrlPressed && e.key == Key.W && c.activeTab != null -> { c.closeActiveTab(); true }
            e.isCtrlPressed && e.key == Key.Tab && c.tabsShown() -> {
                c.cycleTab(if (e.isShiftPressed) -1 else +1); true
            }
            // Escape/Alt+← go back unless the search is open.
            (e.key == Key.Escape || (e.isAltPressed && e.key == Key.DirectionLeft)) &&
                !c.searchOpen && c.canGoBack() -> { c.goBack(); true }
            // Ctrl+arrows are left unhandled so they reach the focused content.
            c.screen == Screen.Home && c.onOverview && !e.isCtrlPressed && e.key == Key.DirectionDown -> { c.step(1); true }
            c.screen == Screen.Home && c.onOverview && !e.isCtrlPressed && e.key == Key.DirectionUp -> { c.step(-1); true }
            else -> false
        }
    }.onKeyEvent { e ->
        // Enter on the overview opens an SSH session to the selected server.
        if (e.type == KeyEventType.KeyDown && c.screen == Screen.Home && c.onOverview && c.unlockPanel == null &&
            (e.key == Key.Enter || e.key == Key.NumPadEnter)
        ) c.selectedServer?.let { c.ssh(it); true } ?: false else false
    }

/** Ctrl + / Ctrl - / Ctrl 0 zoom the UI in, out and back to 100%. */
internal fun Modifier.zoomKeys(c: Controller): Modifier =
    this.onPreviewKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return@onPreviewKeyEvent false
        when (e.key) {
            // Equals is accepted because on many layouts Plus needs Shift on that key.
            Key.Equals, Key.Plus, Key.NumPadAdd -> { c.zoom(+0.1f); true }
            Key.Minus, Key.NumPadSubtract -> { c.zoom(-0.1f); true }
            Key.Zero, Key.NumPad0 -> { c.setZoom(1.0f); true }
            else -> false
        }
    }
