/*
 * Draws the desktop sidebar: a pinned Dashboard row and action chips at the top, an optional
 * search box and kind filter, a scrolling list of matching domain names and server groups, and
 * pinned rail rows and Settings at the bottom. Nearly all state lives on the Controller (screen,
 * selected, search, searchOpen, hiddenRoles), so each click writes there and the next
 * recomposition redraws the highlights. Only the Add sheet and device menu flags are local. Server
 * rows go through GroupRows into ReorderColumn, which reports drags to c.reorderServers. While
 * dragging, it scrolls the LazyColumn using the viewport coordinates captured around the list.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import org.zalvotix.admin.app.Role as ServerRole
import org.zalvotix.admin.install.StepsBadge
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

/**
 * A rail row's id serves two purposes: it is what Extensions.ordered sorts by, and it is the
 * Compose key the row is drawn under, so a row keeps its composition when the order changes.
 */
private class Rail(val id: String, val draw: @Composable () -> Unit)

@Composable
fun Sidebar(c: Controller, searchFocus: FocusRequester, modifier: Modifier) {
    // Refresh once on first composition when there is no reach data yet.
    LaunchedEffect(Unit) { if (c.reach.isEmpty()) c.refresh() }

    // The server list's scroll state, and its bounds on screen.
    val listState = rememberLazyListState()
    /**
     * Kept as LayoutCoordinates rather than a Rect so GroupRows can check isAttached and read
     * fresh bounds at the moment a drag needs them; null until the list box is first laid out.
     */
    var viewport by remember { mutableStateOf<LayoutCoordinates?>(null) }
    /**
     * Blank text counts as not searching: with "  " typed, drag grips stay on and the search box
     * shows only while searchOpen is set.
     */
    val searching = c.search.isNotBlank()
    /**
     * Pairs of a nullable group name and its servers, destructured below as (g, list).
     */
    val groups = c.visibleGroups()
    // Nothing to show: every group is empty.
    val empty = groups.all { (_, g) -> g.isEmpty() }

    // Domain names matching the search, shown above the server groups: the lowercase names from the
    // domain inventory and the settings, without duplicates, sorted, at most eight.
    val queryLower = c.search.trim().lowercase()
    /**
     * Trimmed and lowercased before matching, so " Shop " finds "shop". Names from both sources
     * are lowercased before distinct, so "Shop" and "shop" become one entry. A whitespace-only
     * search gives no hits.
     */
    val domainHits: List<String> = if (queryLower.isEmpty()) emptyList()
        else (c.domains.inventory.values.flatten().map { it.name } + c.settings.domains.map { it.name })
            .map { it.lowercase() }.distinct()
            .filter { it.contains(queryLower) }.sorted().take(8)

    /**
     * The list box below takes weight(1f), so it absorbs whatever height the pinned rows above and
     * below leave over.
     */
    Column(modifier.background(Look.palette.dim)) {
        // Front page. The pinned top row.
        val homeOn = c.screen == Screen.Home && c.selected == null
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp).height(60.dp)
                .darkBox(homeOn, RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClickLabel = "Front page") {
                    // Clearing the selection as well as setting Home is what makes homeOn true
                    // after the click.
                    c.screen = Screen.Home; c.select(null)
                }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.home, null, Modifier.size(22.dp), tint = if (homeOn) Lp.cyan else Lp.muted)
            Spacer(Modifier.width(12.dp))
            Text("Dashboard", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp))
        }
        // Both flags are remembered locally, so they reset to false whenever the sidebar leaves
        // composition.
        var plusMenu by remember { mutableStateOf(false) }
        var deviceMenu by remember { mutableStateOf(false) }
        // Drawn independently of the Add sheet, so "Add a device" can raise it by setting
        // deviceMenu. Its close lambda clears the flag.
        if (deviceMenu) AddDeviceMenu(c) { deviceMenu = false }

        // The pinned action row: search the servers, add a server, or check again. They sit above
        // the list in the outer column, so they never scroll with it.
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Toggles the search. Closing also empties the text, since the box stays visible while
            // any non-blank text remains. Opening brings SearchBox into composition, and SearchBox
            // then asks for focus.
            SideAction(
                "Search",
                LpIcons.search,
                "Search servers and web addresses",
                c.searchOpen,
                false,
                Modifier.weight(1f),
            ) { if (c.searchOpen) { c.searchOpen = false; c.search = "" } else c.searchOpen = true }
            // Members get no Add button.
            if (!c.memberMode) SideAction("Add", LpIcons.plus, "Add", false, false, Modifier.weight(1f)) {
                // With invites available, Add opens the options sheet. Otherwise it goes straight
                // to the installer, the same as the sheet's "Add a server".
                if (inviteAvailable(c)) plusMenu = true else c.installer.open()
            }
            // The icon's spinning flag follows c.refreshing, while the click calls refresh
            // whatever that flag is.
            SideAction("Check", LpIcons.refresh, "Check again", false, c.refreshing, Modifier.weight(1f)) { c.refresh() }
        }
        // The sheet shows while plusMenu is true; its close lambda is the only place here that
        // sets the flag back to false.
        if (plusMenu) OptionsSheet(
            title = "Add",
            sub = null,
            items = listOf(
                MenuItem(LpIcons.server, "Add a server", "One you have, or a new one") {
                    c.installer.open()
                },
                MenuItem(LpIcons.mail, "Invite someone", "A new person, with their own account") {
                    c.inviteWizard.start()
                },
                MenuItem(LpIcons.phone, "Add a device", "Another phone or computer for you or someone already there") {
                    deviceMenu = true
                },
            ),
            close = { plusMenu = false },
        )

        // Shown while the search is open or non-blank text remains. Escape and the Search chip
        // both clear the text and close the search together, so the box goes away.
        if (c.searchOpen || searching)
            SearchBox(c, searchFocus, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))

        // The role picker, unless grouping by "mine" or there are no servers. The member role only
        // shows when a server has it.
        if (c.settings.groupBy != "mine" && c.servers.isNotEmpty()) {
            // Roles keep their enum declaration order. MEMBER is dropped unless at least one
            // server maps to it through Roles.of, so the filter lists only kinds that can match.
            val roles = org.zalvotix.admin.app.Role.values().filter {
                it != org.zalvotix.admin.app.Role.MEMBER || c.servers.any { s -> Roles.of(s) == it }
            }
            Box(Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp), contentAlignment = Alignment.TopStart) {
                KindDropRow(c, roles)
            }
        }
        Spacer(Modifier.height(6.dp))

        // onGloballyPositioned reports on every layout pass, so viewport follows the list box as
        // the window resizes.
        ScrollbarBox(listState, Modifier.fillMaxWidth().weight(1f)
            .onGloballyPositioned { viewport = it }
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                horizontalAlignment = Alignment.Start,
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (domainHits.isNotEmpty()) item(key = "domains") { DomainHitRow(domainHits, c) }

                // Nothing matched: say so, so an empty list is never ambiguous between "still
                // loading" and "this filter gets you nothing".
                if (empty && domainHits.isEmpty() && (searching || c.hiddenRoles.isNotEmpty())) item(key = "none") {
                    NoneRow(searching)
                }
                // The non-empty groups; when grouping by "mine", each named group carries its own header.
                for ((g, list) in groups) {
                    if (list.isEmpty()) continue
                    // Only named groups get a header, and only under the "mine" grouping; a null
                    // group is listed without one.
                    if (g != null && c.settings.groupBy == "mine") item(key = "g:$g") { GroupHeader(g) }
                    // Keyed by the ids it holds.
                    val ids = list.map { it.id }
                    // The key holds the group name and its ids in order, for example
                    // "grp:Home:a,b", or "grp::a,b" for a null group. Any reorder or change of
                    // members gives a new key, so the item and any state remembered inside it are
                    // recreated.
                    item(key = "grp:${g ?: ""}:" + ids.joinToString(",")) {
                        GroupRows(ids, c, listState, viewport, list, searching)
                    }
                }
            }
        }

        // A 1 dp divider between the scrolling list and the pinned rows below.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Lp.cardBorder))
        // Rows between the list and Settings, placed in the order Extensions.ordered gives their ids.
        val railRows = buildList {
            if (c.notices.hasAny() && !Extensions.isHidden("notifications"))
                // The click loads all notices before switching to the Notices screen. The icon
                // shows the paused state.
                add(Rail("notifications") {
                    val onBell = c.screen == Screen.Notices; val unread = c.notices.unread()
                    Row(
                        Modifier.fillMaxWidth().clickable { c.notices.loadAll(); c.screen = Screen.Notices }
                            .background(if (onBell) Lp.cyanSoft else Color.Transparent).padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (c.notices.paused) LpIcons.bellOff else LpIcons.bell, null, Modifier.size(20.dp), tint = if (onBell) Lp.cyan else Lp.muted)
                        Spacer(Modifier.width(12.dp))
                        Text("Notifications", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                        // The unread tag turns red when NeedsCount.noticesFailing reports a
                        // failure, and is cyan otherwise.
                        if (unread > 0) Tag("$unread new", if (org.zalvotix.admin.ui.NeedsCount.noticesFailing(c)) Lp.red else Lp.cyan)
                    }
                })
            // Networks row, when the platform offers networks.
            if (c.p.networks.available && !Extensions.isHidden("networks"))
                add(Rail("networks") {
                    // The row stays highlighted on the networks list and on both kinds of network
                    // detail screen.
                    val onNets = c.screen == Screen.Networks || c.screen is Screen.NetworkView || c.screen is Screen.ServerNetwork
                    Row(
                        Modifier.fillMaxWidth().clickable { c.screen = Screen.Networks }
                            .background(if (onNets) Lp.cyanSoft else Color.Transparent).padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(LpIcons.shield, null, Modifier.size(20.dp), tint = if (onNets) Lp.cyan else Lp.muted)
                        Spacer(Modifier.width(12.dp))
                        Text("Networks", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
                        val on = c.networks.connectedCount()
                        // Shows the number of connected networks only when at least one is
                        // connected.
                        if (on > 0) Tag("$on on", Lp.green)
                    }
                })
            // Extension pages get a row each.
            c.ext.topPages().forEach { val id = it.id; add(Rail("ext:$id") { ExtRailRow(c, it) }) }
        }
        // Each row is drawn inside key(id), tying its composition to its id rather than its
        // position.
        Extensions.ordered(railRows) { it.id }
            .forEach { key(it.id) { it.draw() } }
        // Settings. The pinned bottom row.
        val inSettings = c.screen == Screen.Settings || c.screen is Screen.SettingsPage || c.screen is Screen.Account
        Row(
            Modifier.fillMaxWidth().clickable { c.screen = Screen.Settings }
                .background(if (inSettings) Lp.cyanSoft else Color.Transparent)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.gear, null, Modifier.size(20.dp), tint = if (inSettings) Lp.cyan else Lp.muted)
            Spacer(Modifier.width(12.dp))
            Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
            // Only a positive count shows the amber tag, worded by NeedsCount.needWords.
            val needCount = org.zalvotix.admin.ui.NeedsCount.settings(c)
            if (needCount > 0)
                Tag(org.zalvotix.admin.ui.NeedsCount.needWords(needCount), Lp.amber)
        }
    }
}

/**
 * The visible text and the spoken label can differ: the Check chip shows "Check" but is announced
 * as "Check again".
 */
@Composable
private fun SideAction(
    text: String,
    icon: ImageVector,
    label: String,
    on: Boolean,
    spinning: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Dark chip acting as a button, described by its label; the icon turns cyan while on.
    val box = modifier
        .height(40.dp)
        .darkBox(on, RoundedCornerShape(12.dp))
        .semantics { contentDescription = label }
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 6.dp)
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = box,
    ) {
        // Spin is applied with the caller's flag; only the Check chip passes a live value,
        // c.refreshing.
        Icon(icon, null, Modifier.size(16.dp).spin(spinning),
            tint = if (on) Lp.Cyan else Lp.Ink)
        Spacer(Modifier.width(6.dp))
        Text(text, maxLines = 1, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp))
    }
}

// The search box of the desktop screen; Escape clears and closes the search.
@Composable
private fun SearchBox(controller: Controller, focus: FocusRequester, modifier: Modifier) {
    // Skin.input is used both to clip the background and to shape the border, so the two match.
    val shape = Skin.input
    val focused = remember { mutableStateOf(false) }
    // Runs once each time the box enters composition, so opening the search puts the cursor in it.
    // runCatching absorbs the exception requestFocus raises when the requester is not yet
    // attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Row(
        modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(shape)
            .background(Skin.field)
            .border(1.dp, if (focused.value) Lp.cyan else Skin.fieldEdge, shape)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.search, null, Modifier.size(17.dp), tint = Lp.faint)
        Spacer(Modifier.width(8.dp))
        // Bound straight to controller.search. Each edit writes there, so the domain hits and
        // groups recompute on the next composition.
        BasicTextField(
            controller.search,
            { controller.search = it },
            Modifier
                .weight(1f)
                .focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        controller.search = ""
                        controller.searchOpen = false
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(color = Lp.ink, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(Lp.cyan),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits beneath the inner text field in the same Box and shows
                    // only while the text is empty.
                    if (controller.search.isEmpty()) {
                        Text("Search servers", color = Lp.faint, fontSize = 14.sp, maxLines = 1)
                    }
                    inner()
                }
            },
        )
        // The clear button empties the text but leaves searchOpen as it is, so the box stays open
        // for a new query.
        if (controller.search.isNotEmpty()) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { controller.search = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.x, "Clear the search", Modifier.size(15.dp), tint = Lp.muted)
            }
        }
    }
}

// A single row in the side list: an optional drag grip, the server icon, the name and
// subtitle, and the attention and badge marks.
@Composable
private fun SideItem(
    c: Controller, s: Server, selected: Boolean, r: Reorder, canDrag: Boolean,
    warn: List<String>, badge: Badge,
    subtitle: String, onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth().height(60.dp).darkBox(selected, shape).semantics {
            customActions = listOf(
                CustomAccessibilityAction("Move up") { r.onMove(-1); true },
                CustomAccessibilityAction("Move down") { r.onMove(1); true }
            )
        }.clickable(role = Role.Button, onClick = onClick).padding(start = 2.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The grip takes its extra modifier from LocalReorderGrip. Without a grip, an 8 dp spacer
        // keeps the icon off the edge.
        if (canDrag) {
            Box(
                Modifier.size(28.dp, 44.dp).clip(RoundedCornerShape(10.dp))
                    .pointerHoverIcon(PointerIcon.Hand).then(LocalReorderGrip.current),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    LpIcons.grip, contentDescription = "Drag to reorder",
                    modifier = Modifier.size(18.dp), tint = Lp.Faint
                )
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        ServerIconDot(c, s, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            OneLine(
                s.name,
                MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)
            )
            OneLine(subtitle, MaterialTheme.typography.bodySmall, Lp.Faint)
        }
        Spacer(Modifier.width(8.dp))
        // Attention and badge marks are independent: either, both or neither may show at the row's
        // end.
        if (warn.isNotEmpty()) {
            AttentionMark(warn)
            Spacer(Modifier.width(6.dp))
        }
        if (badge != Badge.None) SetupBadge(badge)
    }
}

private fun MutableState<Rect>.readViewport(): Rect = value

private fun MutableState<Rect>.writeViewport(rect: Rect) {
    value = rect
}

private fun MutableState<Boolean>.readPlusMenu(): Boolean = value

private fun MutableState<Boolean>.writePlusMenu(z: Boolean) {
    value = z
}

private fun MutableState<Boolean>.readDeviceMenu(): Boolean = value

private fun MutableState<Boolean>.writeDeviceMenu(z: Boolean) {
    value = z
}

private fun Modifier.setSideActionDescription(label: String) = semantics { contentDescription = label }

// Records the sidebar's bounds in root coordinates.
private fun Modifier.onSidebarBoundsChanged(viewport: MutableState<Rect>) =
    onGloballyPositioned { viewport.writeViewport(it.boundsInRoot()) }

private fun Rail.id() = id
private fun MutableState<Boolean>.readFocused(): Boolean = value
private fun MutableState<Boolean>.writeFocused(z: Boolean) {
    value = z
}
private fun Modifier.onSearchFocusChanged(focused: MutableState<Boolean>) =
    onFocusChanged { focused.writeFocused(it.isFocused) }
private fun Controller.onSearchTextChanged(it: String) { search = it }

// Accessibility actions moving the item one place up or down.
private fun Modifier.setReorderActions(r: Reorder) = semantics {
    customActions = buildList {
        if (r.canUp) {
            add(CustomAccessibilityAction("Move up") {
                r.onMove(-1)
                true
            })
        }
        if (r.canDown) {
            add(CustomAccessibilityAction("Move down") {
                r.onMove(1)
                true
            })
        }
    }
}

// The kind filter: a chip naming how many kinds are shown; it opens a menu where each kind is
// switched on or off. A kind switched off hides its servers.
@Composable
private fun KindDropRow(c: Controller, roles: List<ServerRole>) {
    // Only listed roles are counted. For example, with four roles listed and one hidden, the chip
    // reads "3 of 4 kinds".
    var open by remember { mutableStateOf(false) }
    val shown = roles.count { it !in c.hiddenRoles }
    Box {
        Row(
            Modifier.height(32.dp).darkBox(c.hiddenRoles.isNotEmpty(), RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClickLabel = "Choose the kinds shown") { open = true }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (shown == roles.size) "All kinds" else "$shown of ${roles.size} kinds",
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp))
            Spacer(Modifier.width(6.dp))
            Icon(LpIcons.chevronDown, null, Modifier.size(16.dp), tint = Lp.muted)
        }
        // Item clicks do not close the menu, so several kinds can be switched in one opening;
        // dismissing it sets open back to false.
        DropdownMenu(open, { open = false }) {
            for (r in roles) {
                val on = r !in c.hiddenRoles
                DropdownMenuItem(
                    text = { Text(r.title) },
                    onClick = { c.hiddenRoles = if (on) c.hiddenRoles + r else c.hiddenRoles - r },
                    leadingIcon = { Icon(if (on) LpIcons.check else LpIcons.x, null, Modifier.size(16.dp), tint = if (on) Lp.cyan else Lp.faint) },
                )
            }
        }
    }
}

// The domain names matching the search; a tap opens that domain.
@Composable
private fun DomainHitRow(hits: List<String>, c: Controller) {
    // A plain Column rather than a lazy list; Sidebar limits it to at most eight names.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (d in hits) Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClickLabel = "Open $d") { c.screen = Screen.DomainView(d) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.globe, null, Modifier.size(18.dp), tint = Lp.cyan)
            Spacer(Modifier.width(10.dp))
            OneLine(d, MaterialTheme.typography.bodyMedium)
        }
    }
}

// Said when the filter leaves nothing to show.
@Composable
private fun NoneRow(searching: Boolean) {
    // The wording depends on whether a search is active; otherwise the empty list is put down to
    // the kind filter.
    NoteLine(if (searching) "No server matches." else "No server of this kind.", Lp.muted, LpIcons.search)
}

// The title of one named group.
@Composable
private fun GroupHeader(g: String) {
    Text(g, Modifier.padding(start = 6.dp, top = 6.dp), color = Lp.faint,
        style = MaterialTheme.typography.labelMedium)
}

// One group's servers as side rows, reordered by dragging the grip. There is no grip while
// searching, since the list then shows only part of the group.
@Composable
private fun GroupRows(
    ids: List<String>, c: Controller, listState: LazyListState, viewport: LayoutCoordinates?,
    list: List<Server>, searching: Boolean,
) {
    // Drags report the moved id, the group's current id order and the target position to
    // c.reorderServers. The viewport lambda is evaluated on demand and gives null before layout or
    // once detached. scrollBy scrolls the list directly by raw pixels.
    ReorderColumn(
        ids = ids,
        gap = 6.dp,
        onMove = { moved, position -> c.reorderServers(moved, ids, position) },
        viewport = { viewport?.takeIf { it.isAttached }?.boundsInRoot() },
        scrollBy = { delta -> listState.dispatchRawDelta(delta) },
    ) { id ->
        val s = list.first { it.id == id }
        val i = ids.indexOf(id)
        key(s.id) {
            SideItem(
                c, s, c.selected == s.id,
                Reorder(i > 0, i < ids.size - 1, { d -> c.reorderServers(id, ids, (i + d).coerceIn(0, ids.size - 1)) }),
                !searching && ids.size > 1,
                c.attention(s.id), StepsBadge.of(c, s),
                s.sshAlias ?: s.host,
            ) { c.screen = Screen.Home; c.select(s.id) }
        }
    }
}
