package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.contentDescription

/** Fixed-column grid: rows are full width; cells stretch to equal height within each row. */
@Composable
fun <T> GridOf(items: List<T>, cols: Int, gap: Dp, cell: @Composable (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        // chunked throws on a size below 1, so cols is clamped first; 5 items with cols 2 give
        // rows of 2, 2 and 1, and an empty list draws no rows.
        items.chunked(cols.coerceAtLeast(1)).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // fillMaxHeight stretches each cell only because the row's height is fixed at its
                // tallest child's intrinsic height.
                row.forEach { item ->
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                        cell(item)
                    }
                }
                // Pad a short last row so its cells keep the same width as full rows.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Top navigation layout: starts a one-time refresh when the reach list is empty, then stacks the navigation
// bar, the server tab row and the pane content.
@Composable
fun TopNavLayout(c: Controller) {
    // Refresh on first entry when the reach list is still empty.
    LaunchedEffect(Unit) {
        // Checked once on entry; a list that empties later triggers no refresh here.
        if (c.reach.isEmpty()) c.refresh()
    }
    Column(Modifier.fillMaxSize()) {
        TopNavBar(c)
        ServerTabRow(c)
        // weight(1f) gives the pane only the height left after the bar and tab row, so those two
        // always keep their full size.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            PaneContent(c)
        }
    }
}

/** The top navigation bar: brand, navigation tabs, server status and the
 *  header buttons. A skin with header art draws it behind the bar; any
 *  other gets the glass bar. */
@Composable
private fun TopNavBar(c: Controller) {
    val sk = BrandSkin.current
    val shape = RoundedCornerShape(16.dp)
    var plusMenu by remember { mutableStateOf(false) }
    var deviceMenu by remember { mutableStateOf(false) }
    // Picking "Add a device" in the sheet only sets this flag, and the device menu is drawn from
    // here.
    if (deviceMenu) AddDeviceMenu(c) { deviceMenu = false }
    if (plusMenu) {
        // Three ways to add: a server, a new person, or a device.
        OptionsSheet(
            "Add",
            null,
            listOf(
                MenuItem(LpIcons.server, "Add a server",
                    "One you have, or a new one",
                    go = { c.installer.open() }),
                MenuItem(LpIcons.mail, "Invite someone",
                    "A new person, with their own account",
                    go = { c.inviteWizard.start() }),
                MenuItem(LpIcons.phone, "Add a device",
                    "Another phone or computer for you or someone already there",
                    go = { deviceMenu = true })
            ),
            close = { plusMenu = false }
        )
    }

    // The first padding is an outer margin outside the header art or glass, and the second is
    // inset inside it. Swapping them would move the margin inside the background.
    val barMod = Modifier
        .fillMaxWidth()
        .padding(start = 12.dp, top = 10.dp, end = 12.dp)
        .then(
            if (sk?.header != null) Modifier.skinArt(sk.header)
            else Modifier.glass(shape)
        )
        .padding(horizontal = 14.dp, vertical = 8.dp)

    Row(barMod, verticalAlignment = Alignment.CenterVertically) {
        Logo(30)
        Spacer(Modifier.width(10.dp))
        Text(Brand.name, fontWeight = FontWeight.Bold,
            fontFamily = skinTitleFont(),
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp))

        Spacer(Modifier.width(20.dp))
        // weight(1f) gives the tabs only the width left over, so the status chips and buttons at
        // the end stay in view. Tabs that do not fit scroll sideways.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dashboard counts as active only when no server is selected. Clicking it clears the
            // selection.
            NavTab("Dashboard", LpIcons.home,
                on = c.screen == Screen.Home && c.selectedServer == null,
                onClick = { c.screen = Screen.Home; c.select(null) })

            val open = c.selectedServer
            // The open server's tab appears only on Home. Clicking it keeps the selection and just
            // returns to Home.
            if (open != null && c.screen == Screen.Home) {
                NavTab(open.name, LpIcons.server, on = true, server = open,
                    onClick = { c.screen = Screen.Home })
            }

            // Optional tabs are keyed entries, so Extensions can leave out
            // hidden ones and put the rest in order.
            class Entry(val id: String, val draw: @Composable () -> Unit)
            val entries = buildList {
                if (c.notices.hasAny() &&
                    !org.zalvotix.admin.api.Extensions.isHidden("notifications")
                ) {
                    add(Entry("notifications") {
                        val unread = c.notices.unread()
                        // The unread count shows as a tag, red while notices are failing and cyan
                        // otherwise. There is no tag at zero.
                        NavTab("Notifications",
                            if (c.notices.paused) LpIcons.bellOff else LpIcons.bell,
                            on = c.screen == Screen.Notices,
                            tag = if (unread > 0) unread.toString() to
                                    (if (NeedsCount.noticesFailing(c)) Lp.red
                                     else Lp.cyan) else null,
                            onClick = { c.notices.loadAll(); c.screen = Screen.Notices })
                    })
                }
                // Networks: badged with how many are connected.
                if (c.p.networks.available &&
                    !org.zalvotix.admin.api.Extensions.isHidden("networks")
                ) {
                    add(Entry("networks") {
                        val on = c.networks.connectedCount()
                        NavTab("Networks", LpIcons.shield,
                            on = c.screen == Screen.Networks ||
                                    c.screen is Screen.NetworkView ||
                                    c.screen is Screen.ServerNetwork,
                            tag = if (on > 0) "$on on" to Lp.green else null,
                            onClick = { c.screen = Screen.Networks })
                    })
                }
                // Extension pages, keyed by their id.
                c.ext.topPages().forEach { p ->
                    add(Entry("ext:${p.id}") {
                        NavTab(p.title, p.icon,
                            on = c.screen is Screen.Ext && (c.screen as Screen.Ext).id == p.id,
                            onClick = { c.openExt(p.id) })
                    })
                }
            }
            // Each tab is wrapped in key(id), so its composition state follows its id when
            // Extensions reorders the tabs or hides some of them.
            org.zalvotix.admin.api.Extensions
                .ordered(entries) { it.id }
                .forEach { key(it.id) { it.draw() } }

            // A settings count of zero shows no tag.
            val attn = NeedsCount.settings(c)
            NavTab("Settings", LpIcons.gear,
                on = c.screen == Screen.Settings ||
                        c.screen is Screen.SettingsPage ||
                        c.screen is Screen.Account,
                tag = if (attn > 0) attn.toString() to Lp.amber else null,
                onClick = { c.screen = Screen.Settings })
        }

        Spacer(Modifier.width(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (c.servers.isNotEmpty()) {
                // The offline count when any server is unreachable,
                // otherwise the online count.
                val down = c.servers.count { c.reach[it.id] == Reach.UNREACHABLE }
                if (down > 0) MetaChip("$down offline", LpIcons.x, color = Lp.red)
                else MetaChip(
                    "${c.servers.count { c.reach[it.id] == Reach.ONLINE }} online",
                    LpIcons.check, color = Lp.green)
                // Members do not see the count of things that need attention.
                if (!c.memberMode) {
                    val total = NeedsCount.totalAll(c)
                    if (total > 0)
                        MetaChip(NeedsCount.needWords(total), LpIcons.warn, color = Lp.amber)
                }
            }
            HeaderBox("Check again", { c.refresh() }) {
                Icon(LpIcons.refresh, null,
                    modifier = Modifier.size(20.dp).spin(c.refreshing),
                    tint = Lp.cyan)
            }
            // Members get no Add button.
            if (!c.memberMode) HeaderBox("Add", {
                // Without invites, go straight to the installer;
                // otherwise ask what to add.
                if (inviteAvailable(c)) plusMenu = true else c.installer.open()
            }) { InviteArt(18.dp, tint = Lp.amber) }
        }
    }
}

@Composable
private fun NavTab(text: String, icon: ImageVector, on: Boolean, tag: Pair<String, Color>? = null, server: Server? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    val theme = BrandSkin.current // on-brand nav pill; default tint stays for any part the brand leaves unset
    // A selected tab uses the brand's selected art if it has one and otherwise its plain tab art.
    // With no brand, art stays null and the default tint and border below apply.
    val art = theme?.let { if (on) (it.tabSelected ?: it.tab) else it.tab }
    // The clip comes before clickable so the press ripple stays inside the rounded shape.
    Row(
        Modifier
            .height(40.dp)
            .then(
                if (art != null) Modifier.skinArt(art)
                else Modifier.clip(shape).background(if (on) Lp.cyanSoft else Color.Transparent)
                    .then(if (on) Modifier.border(1.dp, Lp.cyan, shape) else Modifier)
            )
            .clip(shape)
            // Navigation: a Tab with its selection announced
            .semantics {
                role = Role.Tab; selected = on
            }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A server tab shows that server's icon in place of the vector icon, which is then
        // ignored.
        if (server != null) ServerIcon(server, 20.dp)
        else Icon(icon, null, Modifier.size(17.dp), tint = art?.text ?: if (on) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(8.dp))
        // Brand art text colour wins over the default colours for both selected and unselected
        // tabs.
        Text(text, color = art?.text ?: if (on) Lp.ink else Lp.ink.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        if (tag != null) { Spacer(Modifier.width(8.dp)); Tag(tag.first, tag.second) }
    }
}

// The servers list is a card-per-server grid that reflows to the available width: one column
// on a phone (and any narrow pane), two at typical tablet/desktop widths, three only when
// there is real room.
fun gridCols(width: Dp): Int = when {
    // The widest check must come first. For example, 768dp gives 2 columns, exactly 1000dp gives
    // 3, and 519dp gives 1.
    width >= 1000.dp -> 3
    width >= 520.dp -> 2
    else -> 1
}

@Composable
fun ServerGrid(c: Controller, servers: List<Server>) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is re-read on every resize, so the column count follows the pane width.
        GridOf(servers, gridCols(maxWidth), Spacing.cardGap) { server -> ServerGridCard(c, server) }
    }
}

/** Honest role label: says what a server actually is — never "backup" for something not
 *  marked as one. */
private fun roleLine(s: Server): String = when (Roles.of(s)) {
    // This `when` has no else branch, so a new role value will not compile until it has its own
    // label.
    org.zalvotix.admin.app.Role.ZALVOTIX -> "ZalvoTix server"
    org.zalvotix.admin.app.Role.BACKUP -> "Backup Server"
    org.zalvotix.admin.app.Role.MEMBER -> "A server you joined"
    org.zalvotix.admin.app.Role.OTHER -> "Server"
}

@Composable
private fun ServerGridCard(c: Controller, s: Server) {
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    val open = remember(c, s) { { c.screen = Screen.Home; c.select(s.id) } }
    LpCard(
        modifier = Modifier.fillMaxHeight()
            .clickable(onClick = open, role = Role.Button, onClickLabel = "Open ${s.name}"),
    ) {
        // Name + role sublabel.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerIconDot(c, s, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                OneLine(s.name, MaterialTheme.typography.titleMedium)
                // A blank host falls back to the SSH alias.
                val place = s.host.ifBlank { s.sshAlias }
                OneLine(
                    listOfNotNull(roleLine(s), place).joinToString(" · "),
                    MaterialTheme.typography.bodySmall, Lp.muted,
                )
            }
        }

        VSpace(14)

        // State — the busy verb, else reachability until the chips are ready, else the first row chip.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("State", modifier = Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
            val verb = c.busyVerb(s)
            when {
                // A verb starting with "Waiting" is shown as is; any other verb gets an ellipsis,
                // so "Saving" becomes "Saving…".
                verb != null -> LoadingChip(if (verb.startsWith("Waiting")) verb else "$verb…")
                !c.chipsReady(s) -> { val (_, label, col) = reachLook(reach); MetaChip(label, null, col) }
                else -> RowChips.of(c, s, wide = false).firstOrNull()
                    ?.let { MetaChip(it.text, null, it.tint, onClick = it.go) }
            }
        }

        // Disk bar — the health report's worst disk, else the status one's.
        val doc = c.health.doc(s)
        // toInt truncates, so a used value of 89.9 shows as 89 and stays amber.
        val disk = doc?.worstDisk?.let { it.usedPct.toInt() to it.mount }
            ?: c.status[s.id]?.worstDisk?.let { it.pct to it.mount }
        // The bar only shows while the server is ONLINE, so an older disk reading is hidden when
        // it is offline or unknown.
        if (disk != null && reach == Reach.ONLINE) {
            val (dpct, dmount) = disk
            // Below 80 is green, 80–89 amber, and 90 or more red. For example, 85 gives amber.
            val tint = if (dpct < 80) Lp.green else if (dpct < 90) Lp.amber else Lp.red
            // The colour carries the severity; the number and the mount share the label.
            VSpace(12)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Disk", modifier = Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "$dpct% of $dmount",
                    color = if (tint == Lp.green) Lp.ink else tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(6.dp))
            val trackShape = RoundedCornerShape(50)
            Box(
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(trackShape).background(Skin.inset),
            ) {
                // The fill is clamped to 2–100%, so 0% still shows a sliver and values over 100
                // stay inside the track. For example, 0 becomes 0.02 of the width and 95 becomes
                // 0.95.
                Box(
                    modifier = Modifier.fillMaxWidth(dpct.coerceIn(2, 100) / 100f).fillMaxHeight()
                        .clip(trackShape).background(tint),
                )
            }
        }

        // The weighted spacer pushes the Open button to the card's bottom and keeps at least 14dp
        // above it.
        Spacer(Modifier.weight(1f).heightIn(min = 14.dp))
        PillButton("Open", LpIcons.arrowRight, { c.screen = Screen.Home; c.select(s.id) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}

/**
 * A server's banner: the skin's backdrop art with the accent title and the status chips drawn over it.
 * Without skin art the band falls back to the accent colours.
 */
@Composable
fun ServerBanner(
    c: Controller,
    s: Server,
    subtitle: String,
    onSubClick: () -> Unit,
    // The status chips, as a slot.
    chips: @Composable RowScope.() -> Unit,
) {
    val sk = BrandSkin.current
    val band = sk?.backdrop?.let { SkinAssets.image(it) }
    // A gradient takes at least two colours, so a shorter skin accent falls back to the defaults.
    val accent = sk?.titleAccent?.takeIf { it.size >= 2 }
        ?: listOf(Lp.cyan, Look.palette.second)
    // Inset the backdrop by the wider of the skin's left and top container margins.
    val marginLeft = sk?.container?.width?.let { w -> kotlin.math.max(w.left, w.top) } ?: 0f
    // For example, margins of 20 and 30 give 18dp. Any result under 6dp, including the no-skin
    // case, becomes 6dp.
    val bandInset = (marginLeft * 0.6f).coerceAtLeast(6f).dp

    val radius = Skin.card
    Column(
        Modifier.fillMaxWidth().glass(radius),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Backdrop band: the client's art stretched edge to edge, faded into the card colour.
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .padding(start = bandInset, top = bandInset, end = bandInset)
                .clip(RoundedCornerShape(12.dp))
                .drawBehind { serverBannerBandDraw(band, accent, this) },
        )
        // Title over the band: the big accent-gradient name with the status chips alongside. It lifts up
        // over the bottom of the band (the negative offset) so it reads as part of the art, not below it.
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, bottom = 16.dp)
                .offset(y = (-22).dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            ServerIconDot(c, s, 56.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f).padding(bottom = 2.dp)) {
                // This uses the same two-colour rule as the band; otherwise the name is drawn
                // plain.
                val title = sk?.titleAccent?.takeIf { it.size >= 2 }?.let { accentTitle(s.name, it, 1) }
                    ?: androidx.compose.ui.text.AnnotatedString(s.name)
                Text(title, fontFamily = skinTitleFont(), maxLines = 1, style = MaterialTheme.typography.headlineMedium)
                // A blank subtitle drops the line entirely, so onSubClick cannot fire.
                if (subtitle.isNotBlank()) OneLine(
                    subtitle,
                    MaterialTheme.typography.bodyMedium,
                    Lp.muted,
                    Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Show the details", role = Role.Button, onClick = onSubClick),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The chips centre among themselves while the outer row aligns everything to the
            // bottom.
            Row(verticalAlignment = Alignment.CenterVertically, content = chips)
        }
    }
}

/**
 * Draw the band's backdrop art under a top-left alpha fade, then a bottom fade so it settles into the
 * card.
 */
private fun serverBannerBandDraw(band: ImageBitmap?, accent: List<Color>, draw: DrawScope) = with(draw) {
    if (band != null) {
        val w = band.width.toFloat(); val h = band.height.toFloat()
        // Scale to cover: the larger ratio fills both sides and crops the other. For example, a
        // 300×96 band with 600×400 art gives max(0.5, 0.24) = 0.5, so the art is drawn at 300×200.
        val cover = maxOf(size.width / w, size.height / h)            // fill, preserving the art
        // These sizes truncate to whole pixels.
        val dw = (w * cover).toInt(); val dh = (h * cover).toInt()
        // Any overflow is split 35% above and 65% below, so the crop keeps more of the art's upper
        // part. In the example, y = (96 − 200) × 0.35 ≈ −36.
        val off = IntOffset(((size.width - dw) * 0.5f).toInt(), ((size.height - dh) * 0.35f).toInt())
        // The skin's backdrop dim is inverted into alpha, so a higher dim draws the art fainter.
        // For example, 0.6 gives an alpha of 0.4.
        val alpha = BrandSkin.current?.backdropDim?.let { 1f - it } ?: 0.4f
        draw.drawImage(
            band, IntOffset.Zero, IntSize(band.width, band.height),
            dstOffset = off, dstSize = IntSize(dw, dh), alpha = alpha,
        )
    } else {
        // No backdrop art: the same subtle accent gradient, so a missing asset still leaves a banner.
        drawRect(Brush.linearGradient(accent, start = Offset.Zero, end = Offset(size.width, size.height)), alpha = 0.22f)
    }
    // Fade the faint background off to the left, leaving the client art in focus on the right where the
    // title sits.
    drawRect(Brush.linearGradient(listOf(Lp.card.copy(alpha = 0.88f), Color.Transparent), start = Offset.Zero, end = Offset(size.width * 0.38f, 0f)))
    // Fade the band out at the bottom so it settles into the card.
    drawRect(Brush.verticalGradient(0f to Color.Transparent, 1f to Lp.card, startY = size.height * 0.2f, endY = size.height))
}

/* =================================================================
   SECTION CARD GRID: أقسام السيرفر + تبويبات الإضافات كبطاقات شبكية
   (عمودان/٣/٤ حسب العرض). كل خلية تنقل إلى صفحتها.
   ================================================================= */
@Composable
fun SectionCardGrid(c: Controller, s: Server,
    sections: List<ServerSection>, icon: (ServerSection) -> ImageVector,
    chip: (ServerSection) -> Pair<String, Color>?) {
    // Built-in sections and extension tabs share this one cell shape so the grid renders them
    // alike.
    class Cell(val title: String, val icon: ImageVector, val on: Boolean,
               val chip: Pair<String, Color>?, val go: () -> Unit)

    val gExtTabs = c.ext.tabGroups(s)
    val cells = buildList<Cell> {
        sections.forEach { sec ->
            add(Cell(sec.title, icon(sec), c.onSection(sec), chip(sec)) {
                c.section = sec
            })
        }
        /**
         * Extension tabs come after the built-in sections, flattened across groups in group order.
         * Group labels are dropped, and each tab's cell shows only its first chip.
         */
        gExtTabs.toList().flatMap { it.second }.forEach { t ->
            add(Cell(
                title = t.title, icon = t.icon, on = c.extTab == t.id,
                chip = c.ext.chipsFor(s, t.id).firstOrNull()
                    ?.let { it.text to extToneColor(it.tone) },
                go = { c.openExtTab(s, t.id) }
            ))
        }
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val w = maxWidth
        // Columns follow the width given to this box, not the screen. For example, 950dp gives 4
        // columns, 700dp gives 3, and anything under 600dp gives 2.
        val cols = when {
            w >= 900.dp -> 4
            w >= 600.dp -> 3
            else        -> 2
        }
        GridOf(cells, cols = cols, gap = 10.dp) { cl ->
            ServerNavGridCell(cl.title, cl.icon, cl.on, cl.chip, cl.go)
        }
    }
}

/** A header button: [content] (its icon) in a round touch target that runs [onClick]; [label] names it for screen readers. */
@Composable
private fun HeaderBox(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(minTouch).clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The add glyph of the header's Add button, at [size] in [tint]. */
@Composable
private fun InviteArt(size: Dp, tint: Color) {
    Icon(LpIcons.plus, null, modifier = Modifier.size(size), tint = tint)
}

/** One cell of a server's section grid: icon, title and its chip; [on] marks the open section. */
@Composable
private fun ServerNavGridCell(title: String, icon: ImageVector, on: Boolean, chip: Pair<String, Color>?, go: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (on) Lp.cyanSoft else Lp.card)
            .then(if (on) Modifier.border(1.dp, Lp.cyan, shape) else Modifier)
            .semantics { role = Role.Tab; selected = on }
            .clickable(role = Role.Tab, onClick = go)
            .padding(12.dp),
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = if (on) Lp.cyan else Lp.muted)
        VSpace(8)
        Text(title, color = Lp.ink, fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        if (chip != null) { VSpace(6); Tag(chip.first, chip.second) }
    }
}
