package org.zalvotix.admin.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.app.WebTabRules
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.openSsh
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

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
                    StripTab(t.title, t.kind, t, here == t, { c.showTab(t) }, { c.closeAnyTab(t) }, dim = t.ended,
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
            StripTab("Dashboard", TabKind.APP, null, active = activeTab == null, onClick = { c.showTab(null) }, onClose = null) { l, r -> sel.value = l to r }
            tabs.forEach { t ->
                StripTab(
                    text = shortTitle(tabTitle(c, t)),
                    kind = t.kind,
                    tab = t,
                    active = activeTab === t,
                    onClick = { c.showTab(t) },
                    onClose = { c.closeAnyTab(t) },
                    dim = t.ended,
                    menu = { done -> TabMenu(c, t, done, tabs) },
                ) { l, r -> sel.value = l to r }
            }
        }
        Box(modifier = Modifier.padding(end = 16.dp)) {
            NewTabButton(c, 40.dp)
        }
    }
}

/** Short, single-line label used in the tab bar. */
fun shortTitle(s: String): String =
    if (s.length > 16) s.take(15).trimEnd() + "…" else s

/** The + button that asks for a new tab to open. */
@Composable
private fun NewTabButton(c: Controller, size: Dp = 36.dp) {
    // A click only sets the ask flag to true; it does not open a tab itself. Dismissing
    // NewSshDialog sets the flag back to false.
    Box(Modifier.size(size).iconBoxFill(Lp.cyan, RoundedCornerShape(12.dp))
        .clickable(onClickLabel = "New tab", role = Role.Button) { c.newTabAsk = true },
        contentAlignment = Alignment.Center) {
        Icon(LpIcons.plus, "New tab", Modifier.size(18.dp), tint = Lp.cyan)
    }
}

/** Menu items for a tab: close this tab, or close all others when there are several. */
@Composable
private fun TabMenu(c: Controller, t: TermTab, done: () -> Unit, among: List<TermTab>) {
    // done() runs before the close call, so the menu is dismissed before the tab it was opened for
    // is removed.
    DropdownMenuItem(
        text = { Text("Close this tab") },
        onClick = { done(); c.closeAnyTab(t) },
        leadingIcon = { Text("✕") },
    )
    // With only one tab in among there is nothing else to close, so this item is left out of the
    // menu.
    if (among.size > 1) {
        DropdownMenuItem(
            text = { Text("Close other tabs") },
            onClick = { done(); c.closeOtherTabs(t, among) },
            leadingIcon = { Text("✕") },
        )
    }
}

/** Asks who to connect to, then opens a SSH terminal tab. */
@Composable
private fun NewSshDialog(c: Controller) = TermNameOpenDialog(
    title = "New SSH tab",
    hint = "A saved device name or an IP address.",
    ok = "Connect",
    onDismiss = { c.newTabAsk = false },
) { given -> c.openSsh(given.ifBlank { null }) }

/**
 * Asks for one name for a terminal tab: the field with [hint] in it, then Cancel and [ok]. [ok]
 * closes the dialog, then hands [onOk] the text as typed.
 */
@Composable
private fun TermNameOpenDialog(title: String, hint: String, ok: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    var typed by remember { mutableStateOf("") }
    LpDialog(title, onDismiss, confirm = {
        PillButton(ok, LpIcons.terminal, { onDismiss(); onOk(typed) }, style = PillStyle.PRIMARY)
    }, icon = LpIcons.terminal) {
        LpField("", typed, { typed = it }, Modifier.fillMaxWidth(), placeholder = hint, leading = LpIcons.terminal)
    }
}

/** One chip of the tab strip: icon, label, an optional close button and
 *  an optional long-press menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StripTab(
    text: String,
    kind: TabKind,
    tab: TermTab?,
    active: Boolean,
    onClick: () -> Unit,
    onClose: (() -> Unit)?,
    dim: Boolean = false,
    phone: Boolean = false,
    menu: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
    onPlaced: ((Int, Int) -> Unit)? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // The active tab prefers the skin's selected art, falling back to the plain tab art.
    val tabArt = BrandSkin.current?.let { if (active) it.tabSelected ?: it.tab else it.tab }
    // Menu visibility is kept per chip and starts closed.
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        if (active && onPlaced != null) {
            Modifier.onGloballyPositioned {
                val left = it.positionInParent().x.roundToInt()
                onPlaced(left, left + it.size.width)
            }
        } else {
            Modifier
        }
    ) {
        Row(
            Modifier
                .height(if (phone) 40.dp else 36.dp)
                .then(
                    tabArt?.let { Modifier.skinArt(it) }
                        ?: if (active) Modifier.iconBoxFill(Lp.cyan, shape) else Modifier.glass(shape)
                )
                .combinedClickable(
                    role = Role.Tab,
                    onLongClick = if (menu != null) { { menuOpen = true } } else null,
                    onClick = onClick,
                )
                .padding(start = 10.dp, end = if (onClose != null) 4.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon precedence matters: for web tabs a backup mark wins over the panel logo, which
            // wins over a site logo, so a backup tab with a site still shows the backup mark.
            if (kind == TabKind.APP && phone) {
                Logo(18)
            } else if (kind == TabKind.WEB && tab?.backup == true) {
                Icon(backupMark, null, Modifier.size(18.dp), Color.Unspecified)
            } else if (kind == TabKind.WEB && tab?.panel == true) {
                Logo(18)
            } else if (kind == TabKind.WEB && tab?.site != null) {
                ProviderLogo(tab.site, 18.dp, tab.site)
            } else {
                Icon(
                    if (kind == TabKind.APP) LpIcons.home
                    else if (kind == TabKind.WEB) LpIcons.globe
                    else LpIcons.terminal,
                    null,
                    Modifier.size(16.dp),
                    if (active) Lp.cyan else Lp.muted,
                )
            }
            Spacer(Modifier.width(8.dp))
            // On phones the label has no width cap, while elsewhere it stops at 200dp on one line.
            // Skin text colour overrides the dim colour.
            Text(
                text,
                modifier = if (phone) Modifier else Modifier.widthIn(max = 200.dp),
                color = tabArt?.text ?: if (dim) Lp.faint else Lp.ink,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
            if (onClose != null) {
                Spacer(Modifier.width(4.dp))
                // The hit area is far larger than the 13dp glyph and has its own click handler, so
                // a tap here closes the tab rather than selecting it.
                Box(
                    Modifier
                        .size(if (phone) 32.dp else 28.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(LpIcons.x, "Close the tab", Modifier.size(13.dp), Lp.muted)
                }
            }
        }
        // The menu sits inside the chip's Box so it anchors to this chip, and its items get a
        // dismiss callback to close it themselves.
        if (menu != null) {
            LpDropdownMenu(menuOpen, { menuOpen = false }) {
                menu { menuOpen = false }
            }
        }
    }
}

@Composable
fun TabPane(c: Controller, tab: TermTab) {
    // Every kind other than WEB, APP included, is routed to the terminal pane.
    if (tab.kind == TabKind.WEB) WebPane(c, tab)
    else TerminalPane(c, tab)
}

// The terminal pane: the tab's session fills it, drawn at the app's scale like the web pane. A
// server's shell gets a strip above it that opens the quick commands for the login it uses.
@Composable
private fun TerminalPane(c: Controller, tab: TermTab) {
    val s = c.servers.firstOrNull { it.id == tab.serverId }?.takeIf { tab.kind == TabKind.TERMINAL && !tab.task }
    var quick by remember(tab.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        if (s != null) Row(Modifier.fillMaxWidth().background(Look.palette.dim).padding(horizontal = 12.dp, vertical = 6.dp)) {
            PillButton("Quick commands", LpIcons.terminal, { quick = true }, style = PillStyle.PRIMARY, compact = true)
        }
        // Without a session the area stays empty. The terminal is a Swing panel drawn above
        // everything, so it steps aside while the quick commands sheet is up.
        Box(Modifier.weight(1f).fillMaxWidth()) { if (!quick) tab.session?.Content(Modifier.fillMaxSize(), c.settings.uiScale) }
    }
    if (quick && s != null) QuickCommandsSheet(c, s, c.users.appLogin(s).ifBlank { "root" },
        { tab.session?.typeLine(it.toCharArray()) }) { quick = false }
}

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
                TouchIconButton({ s?.back() }) { Icon(LpIcons.back, "Back", Modifier.size(20.dp), tint = Lp.ink) }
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
        EntryBox { with(WebViewerContent(failed, message, downloading, percent)) { Content() } }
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
    val others = listOfNotNull(here) + c.servers.filter { it.id != here?.id && it.paired?.isMember != true }
    LpSheet("New tab", "What to open", close, icon = LpIcons.plus) {
        var offered = false
        others.forEach { s ->
            val items = newTabItems(c, s)
            // Servers with nothing to open get no card and don't set offered.
            if (items.isEmpty()) return@forEach
            offered = true
            PageCard(LpIcons.server, s.name) {
                with(NewTabDialogContent(items, close)) { Content() }
            }
        }
        // Shown when the list was empty or every server was skipped.
        if (!offered) Fact("Nothing to open yet: add a server first.", LpIcons.infoCircle)
        PillButton("Cancel", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

/**
 * The entries a server offers in the new-tab menu: its panel, its resources,
 * a terminal, the company's console and the hosting company's panel.
 */
fun newTabItems(c: Controller, s: Server): List<MenuItem> {
    // Only UNREACHABLE hides the server's own entries; a server with no reach entry yet still gets
    // them. The console and hosting entries ignore this check.
    val offline = c.reach[s.id] == Reach.UNREACHABLE
    // A backup server gets its own label and icon on the panel entry and never gets a Resources
    // entry.
    val managed = c.backupServers.isBackupServer(s)
    // Entries that don't apply are null and are dropped, so the menu keeps this fixed order.
    return listOfNotNull(
        // A backup server shows its own page in place of the panel.
        if (!offline &&
            (s.paired != null || managed && c.hasSsh(s) ||
                s.runsZalvoTix == true && !s.webUrl.isNullOrBlank()))
            MenuItem(
                if (managed) LpIcons.drive else LpIcons.home,
                if (managed) "LibreBackup" else "ZalvoTix",
                if (managed) "Its own page" else "Its control panel",
            ) { c.openPanel(s) }
        else null,
        if (!offline && s.runsZalvoTix == true && !managed &&
            (s.paired != null || c.hasSsh(s) || !s.webUrl.isNullOrBlank()))
            MenuItem(LpIcons.activity, "Resources", "CPU, memory and disk") {
                // Opens the same panel as above, at its system page.
                c.openPanel(s, "/admin/system")
            }
        else null,
        if (!offline && c.hasSsh(s) && (c.p.device.canTerminal || c.p.device.canRunSsh && c.ssh.canDrive))
            MenuItem(LpIcons.terminal, "Terminal", "A command line on the server") {
                // On a narrow screen the terminal opens as its own screen.
                if (c.wide) c.ssh(s) else c.phoneTerminal(s, true)
            }
        else null,
        // Only on a wide screen: a terminal in a tab or in your own terminal
        // program, whichever the settings ask for.
        if (!offline && c.wide && c.hasSsh(s) && c.p.device.canTerminal && c.p.terminals.available)
            if (c.settings.terminalIn == "window")
                MenuItem(LpIcons.terminal, "Terminal in a tab", "Inside this window") {
                    c.openTerminal(s)
                }
            else
                MenuItem(LpIcons.terminal, "Terminal in a window", "In your terminal program") {
                    // Any terminalIn value other than "window" lands here.
                    c.sshExternal(s)
                }
        else null,
        if (c.hasConsole(s))
            if (c.settings.consoleIn == "browser")
                MenuItem(LpIcons.monitor, "Console in a tab", "The company's screen, inside this window") {
                    c.console(s, inBrowser = false)
                }
            else
                MenuItem(LpIcons.external, "Console in your browser", "The company's screen, in your own browser") {
                    // Any consoleIn value other than "browser" opens the console outside this
                    // window.
                    c.console(s, inBrowser = true)
                }
        else null,
        c.hostingOf(s).let { h ->
            h.panel?.let { url ->
                MenuItem(
                    LpIcons.external, "${h.company?.name ?: "Hosting company"} panel",
                    "Where the server is rented",
                ) { c.openUrl(url) }
            }
        },
    )
}
