/*
 * Builds the whole app body inside a BoxWithConstraints. It chooses a wide or narrow layout from
 * the available width and publishes that choice and the backdrop settings to the controller and
 * Backdrop. One full-size Box carries a single pointer loop that drives pinch scaling,
 * grid-availability sync and PanelBridge tap and release forwarding, plus zoom, scroll and
 * keyboard key handlers. Inside it sits the locked-vault screen, the desktop layout or a phone
 * column of tab strip and screens, followed by dialogs and sheets shown from controller state.
 * Later children of the Box draw above earlier ones.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isOutOfBounds
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.min

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.syncGridUnavailable
import org.zalvotix.admin.oneapp.Incoming

/** Content of the app body's BoxWithConstraints: watchers, focus, the
 *  wide/narrow layout switch and the overlays. */
class AppBodyBoxContent(private val controller: Controller) {

    /**
     * Declared as an operator extension on BoxWithConstraintsScope, so it reads maxWidth from the
     * enclosing constraints and recomposes when they change.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val controller = this@AppBodyBoxContent.controller
        // A width exactly equal to WideBreakpoint counts as wide.
        val wide = maxWidth >= WideBreakpoint
        // SideEffect runs after each successful composition, so controller.wide and Backdrop match
        // the last width actually applied, not one from a discarded composition.
        SideEffect {
            controller.wide = wide
            Backdrop.kind = RingKind.PORTAL
            Backdrop.mode = controller.settings.background
        }
        // focuser is shared by the keyboard modifier and DesktopLayout; focusHub is attached to
        // the Box only in the wide layout, where focusBound targets it.
        val focuser = remember { FocusRequester() }
        val scope = rememberCoroutineScope()
        val focusHub = remember { FocusRequester() }
        // Keyed on Unit, so each dock id is registered with Focus.hub once while this content
        // stays in composition.
        LaunchedEffect(Unit) { dockIds.forEach { org.zalvotix.admin.fabric.focus.Focus.hub(it) } }
        // Runs on every screen.
        RefusalWatcher(controller)
        DashboardAtStart(controller)
        // Wide layout: the focus step reruns on each screen change.
        if (wide) LaunchedEffect(controller.screen) { focusBound(focusHub) }
        Box(
            Modifier
                .fillMaxSize()
                // pointerInput(Unit) keeps one gesture detector for the whole
                // app lifetime.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // overScale carries the scale from the previous event, so a pinch
                        // multiplies its zoom onto the current scale. For example, at 0.8 a zoom
                        // of 1.1 gives min(0.88, 1) = 0.88, while a zoom of 1.5 gives min(1.2, 1)
                        // = 1, so the scale never exceeds 1.
                        var overScale = 1f
                        while (true) {
                            val event = awaitPointerEvent()
                            // Two-finger pinch scales the wrapper.
                            val pinching = event.changes.count { it.pressed } >= 2
                            controller.wrapScale =
                                if (pinching) min(event.calculateZoom() * overScale, 1f)
                                else overScale
                            overScale = controller.wrapScale
                            // While a web or terminal page is open the grid
                            // sync is skipped.
                            val browser = controller.webPage != null || controller.termPage != null
                            // This runs on every pointer event, including moves, not only on taps.
                            if (!browser) controller.syncGridUnavailable(availabilityNow())
                            for (change in event.changes) {
                                if (change.changedToDown()) {
                                    // commitPinch is called only while pinching. A true result
                                    // skips the tap forwarding below for that change.
                                    val jsConsumedZoom = pinching &&
                                        commitPinch(controller, change, event)
                                    // A fresh, unmoved, unconsumed down while a page is open is
                                    // offered to PanelBridge.fling. Only a non-null result
                                    // consumes the change, so later handlers ignore it.
                                    if (!jsConsumedZoom &&
                                        (controller.webPage != null || controller.termPage != null) &&
                                        change.pressed && !change.isConsumed &&
                                        change.previousPosition == change.position &&
                                        PanelBridge.fling(change.position.x, change.position.y) != null) {
                                        change.consume()
                                    }
                                }
                            }
                            // browser was computed at the top of this event, so a consume above
                            // does not change whether the release is reported.
                            if (browser && event.changes.any { it.changedToUp() }) {
                                // Report the release point to the panel bridge.
                                val previous = event.changes.firstOrNull { it.isOutOfBounds(size) }
                                val release = event.changes.firstOrNull { it.changedToUp() }
                                    ?: event.changes.firstOrNull { it.isOutOfBounds(size) }
                                // A flick is released only when an out-of-bounds change exists,
                                // the release lies inside the Box, and panelPoint accepts the
                                // out-of-bounds change's last position.
                                if (previous != null && release?.isOutOfBounds(size) == false &&
                                    PanelBridge.panelPoint(previous.previousPosition.x, previous.previousPosition.y) != null) {
                                    PanelBridge.releaseFlick(previous.previousPosition.x, previous.previousPosition.y)
                                }
                                // Each coordinate takes the release position first and the
                                // out-of-bounds change's previous position second.
                                PanelBridge.releasePoint(
                                    release?.position?.x ?: previous?.previousPosition?.x,
                                    release?.position?.y ?: previous?.previousPosition?.y,
                                )
                            }
                        }
                    }
                }
                // Ctrl +/−/0 zoom keys.
                .zoomKeys(controller)
                .onKeyEvent { key -> key.type == KeyEventType.KeyDown && PaneScroll.key(key.key, scope) }
                .then(
                    if (wide) Modifier.keyboard(controller, focuser)
                        .focusRequester(focusHub).focusable()
                    else Modifier
                ),
        ) {
            // Narrow layout scopes Look to the page; the wide one clears it.
            Look.scoped = if (wide) null else Look.page
            // One-shot startup jobs. A LibreVault locked before it ever opened takes the whole body.
            if (controller.vaultStartScreen) VaultLockedScreen(controller)
            else if (wide) {
                // Both startup jobs are keyed on Unit. They run once while the wide branch stays
                // composed, and switching to narrow cancels them.
                LaunchedEffect(Unit) { wideWebStartup(controller) }
                LaunchedEffect(Unit) { wideScreenStartup(controller) }
                // DesktopLayout gets the same focuser the keyboard modifier uses.
                Box(Modifier.fillMaxSize()) { DesktopLayout(controller, focuser) }
                NewTabDialog(controller)
            } else {
                // The narrow startup jobs start afresh each time the layout enters the narrow
                // branch.
                LaunchedEffect(Unit) { narrowWebStartup(controller) }
                LaunchedEffect(Unit) { narrowScreenStartup(controller) }
            // Narrow (phone): the tab strip above one view at a time.
            val tabBarShown = controller.openTabs().isNotEmpty()
            // The tab strip takes its natural height, and the weighted Box below fills the rest.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PhoneTabStrip(controller)
                // Status-bar insets are consumed while tabs are open.
                Box(Modifier.weight(1f).fillMaxWidth()
                    .then(if (tabBarShown) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)) {
                // Screens draws first, so the web and terminal pages that follow cover it.
                Screens(controller)
                // Open web and terminal pages overlay the screens.
                controller.webPage?.let { WebPageScreen(controller, it) }
                // If both pages are set, the terminal page is drawn above the web page.
                controller.termPage?.let { PhoneTerminalScreen(controller, it) }
                // Start-opening offer, only on the home screen with no page open.
                if (controller.pair.startOpening && controller.webPage == null &&
                    controller.termPage == null && controller.screen == Screen.Home) {
                    // All four conditions must hold, so opening any page or leaving Home removes
                    // the offer.
                    StartOpening(controller)
                }
                }
            }
            // The narrow branch draws NewTabDialog after the Column so it sits above the tab strip
            // and screens.
            NewTabDialog(controller)
            } // else narrow
            // Wide layout: a web page with a guide shows above the content.
            if (wide) controller.webPage?.let { if (it.guide != null) WebPageScreen(controller, it) }
            // From here on, overlays are drawn in both layouts unless the vault start screen took
            // the body.
            BankDialogs(controller)
            // One-app invite sheet.
            (controller.incoming as? Incoming.Invite)?.let { InviteSheet(controller, it.text) { controller.incoming = null } }
            // CertDialog and AppGateSheet are composed on every pass and are given the controller.
            CertDialog(controller)
            AppGateSheet(controller)
            // Pending one-app login request.
            controller.appLoginDoor.pending?.let { AppLoginAskSheet(controller, it) }
            // These composables are also composed unconditionally and are given the controller.
            AttentionPopup(controller)
            SettingAskSheet(controller)
            ExtActionDialog(controller)
            // The update sheets, and a server's blocks, failed logins and block form, as their hubs open them.
            if (controller.updateAll.open) UpdateAllSheet(controller)
            ServerUpdateSheet(controller)
            // Each sheet shows for the first server whose id matches the hub's field. If no server
            // matches, nothing is shown.
            controller.servers.firstOrNull { it.id == controller.blocks.open }?.let { BlocksSheet(controller, it) }
            controller.servers.firstOrNull { it.id == controller.blocks.failedFor }?.let { FailedLoginsSheet(controller, it) }
            controller.servers.firstOrNull { it.id == controller.blocks.formFor }?.let { BlockFormSheet(controller, it) }
            // Products sheet for the server whose versions were asked for.
            controller.servers.firstOrNull { it.id == controller.versionsFor }
                ?.let { server ->
                    ProductsSheet(controller, server) { controller.versionsFor = null }
                }
            // The snackbar is aligned to the bottom centre of the full-size Box and is cleared
            // through controller.dismissNotice.
            controller.notice?.let { notice ->
                Box(Modifier.align(Alignment.BottomCenter)) {
                    AppSnackbar(notice.text, notice.error) { controller.dismissNotice() }
                }
            }
            if (controller.introStage != Controller.IntroStage.NONE) {
                // Startup.played is set during composition while any intro stage is active, and
                // IntroFlow replaces StartupOverlay for that time.
                Startup.played = true
                IntroFlow(controller)
            } else {
                StartupOverlay(controller)
            }
            // Terms gate once the intro is done.
            if (controller.termsGate && controller.introStage == Controller.IntroStage.NONE) TermsGate(controller)
            // As the last child, the VPN gate draws above every other overlay in the Box.
            if (controller.vpnGateShown) LibreVpnGate(controller)
        }
    }
}
