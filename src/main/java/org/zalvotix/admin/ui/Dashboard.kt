/*
 * Builds and draws a server's dashboard. dashBlocks turns the caller's own rows and the server's
 * status lines into one list of DashBlock values: it adds invite or device chips to the Apps block
 * and folds the Software line's chips into the details block. Dashboard asks Dash.plan to arrange
 * the block keys, using the saved settings, into one ordered column or two columns. In edit mode
 * each card's arrow and drag handlers compute a new plan and store it through saveDash only when
 * the order or columns change. Every DragHandle shares one DashDrag, writing the pointer into it
 * and reading the other cards' rects to swap blocks live, while BlockTiles draws each block's
 * chips as tiles chosen by chip kind.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

internal val STATE_BLOCKS = setOf("resources", "security", "backups")

/**
 * Returns the caller's own blocks first, with the Software chips merged into details, followed by
 * one block per remaining status line in statusLines order; this order is the key list Dashboard
 * hands to Dash.plan.
 */
fun dashBlocks(
    c: Controller,
    s: Server,
    mine: List<ThisRow>,
    go: (ChipTarget) -> Unit,
): List<DashBlock> {
    // Each row becomes a block whose open and tap actions route through go; a row or chip without
    // a target gets a null action and is not tappable.
    val own =
        mine.map { r ->
            DashBlock(
                key = r.key,
                icon = r.icon,
                title = r.title,
                chips = r.chips,
                open = r.target?.let { t -> { go(t) } },
                tap = { ch -> ch.target?.let { t -> { go(t) } } },
                // Apps carries the user management panel, which differs on a backup server.
                extra =
                    if (r.key == "apps") {
                        // The extra is a composable lambda, so the backup-server check runs each
                        // time the block draws rather than once when the list is built.
                        @Composable {
                            if (c.backupServers.isBackupServer(s)) BsUsersExtra(c, s)
                            else AppsUsersExtra(c, s)
                        }
                    } else null,
                // The entry points of the Apps menu live inside the Apps block.
                tail =
                    if (r.key == "apps")
                        listOf(
                            ChipTarget.APPS,
                            ChipTarget.LOGINS,
                            ChipTarget.PEOPLE,
                            ChipTarget.INVITE,
                            ChipTarget.ADD_DEVICE,
                        )
                    else emptyList(),
            ).let { b ->
                // A backup server with ssh access and a document gets the admin and device chips;
                // otherwise the chips are offered only where an invite is possible.
                if (r.key == "apps" && c.backupServers.isBackupServer(s) &&
                    c.hasSsh(s) && c.backupServers.doc(s) != null
                ) {
                    // This branch is tested before the invite branch, so a backup server that
                    // could also invite shows "Add an admin" rather than "Invite user"; only the
                    // chips change, and the two new ones are appended after the row's own chips.
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips =
                            b.chips +
                                StatusChip(
                                    "Add an admin", LpIcons.userPlus, Lp.green,
                                    target = ChipTarget.INVITE, label = "Users", value = "Add an admin"
                                ) +
                                StatusChip(
                                    "Add device", LpIcons.phone, Lp.green,
                                    target = ChipTarget.ADD_DEVICE, label = "Devices", value = "Add device"
                                ),
                        open = b.open,
                        tap = b.tap,
                        extra = b.extra,
                        tail = b.tail,
                    )
                } else if (r.key == "apps" && c.inviteWizard.canInvite(s)) {
                    // Reached only when the backup-server case does not apply; without an invite
                    // option the Apps block keeps just its own chips.
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips =
                            b.chips +
                                StatusChip(
                                    "Invite user",
                                    LpIcons.userPlus,
                                    Lp.green,
                                    target = ChipTarget.INVITE,
                                    label = "Users",
                                    value = "Invite user"
                                ) +
                                StatusChip(
                                    "Add device",
                                    LpIcons.phone,
                                    Lp.green,
                                    target = ChipTarget.ADD_DEVICE,
                                    label = "Devices",
                                    value = "Add device"
                                ),
                        open = b.open,
                        tap = b.tap,
                        extra = b.extra,
                        tail = b.tail,
                    )
                } else
                    b
            }
        }

    // The Software line is not a block of its own: its chips are merged into the details block.
    val all = statusLines(c, s)
    // Only the first line titled exactly "Software" is pulled out; the filter below compares by
    // identity, so only that one object is removed from the status lines.
    val sw = all.firstOrNull { it.title == "Software" }
    // This always yields a non-null action, so every chip taken from the Software line stays
    // tappable through openChip.
    val swTap: (StatusChip) -> (() -> Unit)? = { ch -> { c.openChip(s, ch) } }
    // Keys come from the lowercased title, so they must stay distinct from each other and from the
    // caller's row keys, since Dashboard indexes blocks by key and keeps only the last of
    // duplicates.
    val lines =
        all.filter { it !== sw }.map { l ->
            DashBlock(
                key = l.title.lowercase(),
                icon = l.icon,
                title = l.title,
                chips = l.chips,
                summary = l.summary,
                // Why is only shown when the mark is neither NONE nor GOOD.
                why = l.why.takeIf { l.why != null && l.mark != StatusLine.Mark.NONE && l.mark != StatusLine.Mark.GOOD },
                mark = l.mark,
                open = { c.openSection(s, l.section) },
                tap = { ch -> ch.target?.let { t -> { go(t) } } ?: { c.openChip(s, ch) } },
            )
        }
    // With no Software line the own blocks pass through unchanged; otherwise only the block keyed
    // "details" gains the Software chips, and if no such block exists those chips are not shown.
    val merged =
        if (sw == null) own
        else
            own.map { b ->
                if (b.key != "details") b
                else
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips = b.chips + sw.chips,
                        summary = b.summary,
                        why = b.why,
                        mark = b.mark,
                        open = b.open,
                        tap = { ch -> if (ch in b.chips) b.tap(ch) else swTap(ch) },
                    )
            }
    // Own blocks precede status blocks, so with no saved order the Apps and details blocks come
    // before resources, security and the other lines.
    return merged + lines
}

/**
 * Draws nothing for an empty list; stale content is drawn at half opacity, and edit mode applies
 * only while the controller's dashEditing equals this server's id.
 */
@Composable
fun Dashboard(
    c: Controller,
    s: Server,
    blocks: List<DashBlock>,
    reveal: BringIntoViewRequester,
    stale: Boolean,
) {
    if (blocks.isEmpty()) return

    val editing = c.dashEditing == s.id
    // A plain map remembered across recompositions, not state, so adding a requester never
    // triggers a recomposition; entries for keys that disappear are kept.
    val reqs = remember { HashMap<String, BringIntoViewRequester>() }
    // One DashDrag shared by every card's handle, so each handle sees the active key and the rects
    // of all the others.
    val drag = remember { DashDrag() }
    // associateBy keeps the last block when two share a key.
    val byKey = blocks.associateBy { it.key }

    Column(
        modifier = Modifier.fillMaxWidth().then(if (stale) Modifier.alpha(0.5f) else Modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
    ) {
        if (editing) EditNote()

        LookBoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // At 720dp or more the plan's two columns are used; at 719dp the blocks stack in
            // plan.order and the column numbers are ignored.
            val wide = maxWidth >= twoColumnsFrom

            // Layout plan for the current keys and the saved settings.
            val plan = Dash.plan(blocks.map { it.key }, c.settings)

            // Persist only when the new plan differs from the current one.
            fun change(p: DashPlan) {
                // Only order and columns are compared, so a move that produces the same
                // arrangement writes no settings.
                if (p.order != plan.order || p.cols != plan.cols) saveDash(c, p)
            }

            // One bring-into-view requester per key, kept across recompositions;
            // the move handlers are remembered per key.
            @Composable fun card(key: String) {
                // A key the plan lists but no current block has is skipped silently.
                val block = byKey[key] ?: return
                val req = reqs.getOrPut(key) { BringIntoViewRequester() }
                // Blocks the plan has not placed in a column count as column 0.
                val col = plan.cols[key] ?: 0
                // The handlers are remembered against the current plan, so once a saved change
                // yields a new plan they are rebuilt and never apply a step to an outdated
                // arrangement; the column switch does not depend on width, so wide is not one of
                // its keys.
                val onUp = remember(plan, c, key, wide) { { change(plan.step(key, -1, wide)) } }
                val onDown = remember(plan, c, key, wide) { { change(plan.step(key, 1, wide)) } }
                val onOtherColumn = remember(plan, c, key) { { change(plan.otherColumn(key)) } }
                val onMove = remember(plan, c, key, wide) {
                    { target: String, after: Boolean -> change(plan.moveOnto(key, target, after, wide)) }
                }
                // Only the Apps card also carries the caller's reveal requester, so the caller can
                // scroll that card into view.
                DashBlockCard(
                    c, block, editing, wide, col, drag,
                    Modifier.bringIntoViewRequester(req)
                        .then(if (key == "apps") Modifier.bringIntoViewRequester(reveal) else Modifier),
                    onUp, onDown, onOtherColumn, onMove,
                )
            }

            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Two columns of weight 1 each share the width equally, each listing the keys
                    // plan.column gives it.
                    for (col in 0 until 2) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                        ) {
                            // key(k) ties each card's remembered handlers and drag state to its
                            // block key, so a reordered card keeps its own state instead of
                            // inheriting the one at its old position.
                            for (k in plan.column(col)) key(k) { card(k) }
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    // Narrow layout: a single column in the plan's overall order.
                    for (k in plan.order) key(k) { card(k) }
                }
            }
        }

        // Extra bottom space while editing.
        if (editing) Spacer(Modifier.height(96.dp))
    }
}

/**
 * Banner shown above the blocks while the layout is being edited, explaining the drag handle and
 * the arrows.
 */
@Composable
private fun EditNote() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Lp.cyan, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = LpIcons.edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Lp.cyan
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Editing layout · drag the handle (or use the arrows) to move a block",
            color = Lp.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/** Tiles|chips toggle; the selected segment is filled with the skin's primary brush. */
@Composable
internal fun ViewSwitch(tiles: Boolean, labels: Boolean, set: (Boolean) -> Unit) {
    // The outer corners are 12dp and the inner padding is 2dp, so the 10dp segment corners sit
    // evenly inside them (12 - 2 = 10).
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.padding(start = 6.dp)
            .height(40.dp)
            .clip(shape)
            .background(Look.palette.dim)
            .border(1.dp, Lp.cardBorder, shape)
            .padding(2.dp)
    ) {
        // Chips comes first, then Tiles; a segment is selected when it matches tiles, and tapping
        // it passes true for Tiles and false for Chips.
        listOf(false, true).forEach { asTiles ->
            val on = tiles == asTiles
            val seg = RoundedCornerShape(10.dp)
            // The name is lowercased with Locale.ROOT, so the accessibility text reads "Show as
            // tiles" or "Show as chips" whatever the device locale.
            val name = if (asTiles) "Tiles" else "Chips"
            Row(
                Modifier.widthIn(min = 44.dp)
                    .fillMaxHeight()
                    .clip(seg)
                    .then(if (on) Modifier.background(Skin.primaryBrush, seg)
                        .border(1.dp, Skin.primaryEdge, seg) else Modifier)
                    .clickable(
                        onClickLabel = "Show as ${name.lowercase(Locale.ROOT)}",
                        role = Role.RadioButton,
                        onClick = { set(asTiles) }
                    )
                    .padding(horizontal = if (labels) 10.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The icon keeps its description even when the visible label is shown.
                Icon(
                    if (asTiles) LpIcons.grid else LpIcons.list,
                    "Show as ${name.lowercase(Locale.ROOT)}",
                    Modifier.size(18.dp),
                    tint = if (on) Color.White else Lp.cyan
                )
                // Without labels only the icon is drawn, and the horizontal padding drops from
                // 10dp to 8dp.
                if (labels) {
                    Spacer(Modifier.width(5.dp))
                    Text(
                        name,
                        color = if (on) Color.White else Lp.cyan,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }
    }
}

// Lays out a block's status chips as tiles, up to three per row depending on the available width.
@Composable
internal fun BlockTiles(chips: List<StatusChip>, block: DashBlock, tap: (StatusChip) -> (() -> Unit)?) {
    // Read once here because a tile's copy button needs both the clipboard and the controller to
    // run copyFn.
    val clip = LocalClipboardManager.current
    val c = LocalController.current
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // Example: at 600dp, per is 2, so five chips form rows of 2, 2 and 1; at 720dp or more,
        // per is 3.
        val per = when { maxWidth >= 720.dp -> 3; maxWidth >= 520.dp -> 2; else -> 1 }
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            for (group in chips.chunked(per)) {
                // The minimum intrinsic height, together with fillMaxHeight on each cell, makes
                // every tile in a row as tall as the tallest one.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (ch in group) {
                        // onTap may be null; invite and quiet rows then get a click that does
                        // nothing, and a data tile gets no click at all.
                        val onTap = tap(ch)
                        val cell = Modifier.weight(1f).fillMaxHeight()

                        when {
                            // Invite and add-device chips are matched by target before quiet is
                            // checked, so they always draw as green invite tiles, using the
                            // user-plus icon when the chip has none.
                            ch.target == ChipTarget.INVITE || ch.target == ChipTarget.ADD_DEVICE -> {
                                val inviteIcon = ch.icon ?: LpIcons.userPlus
                                InviteTile(ch.text, { onTap?.invoke() }, cell, inviteIcon)
                            }
                            // A quiet chip fills its cell's width but is centred vertically within
                            // the row height.
                            ch.quiet ->
                                QuietAddRow(ch.text, { onTap?.invoke() }, cell.wrapContentHeight(Alignment.CenterVertically))
                            else -> {
                                // Data tile: the category falls back to the block's icon and title, the value to the chip text.
                                Box(cell, contentAlignment = Alignment.TopStart) {
                                    // The trailing slot shows a copy button when the chip has copy
                                    // text, otherwise a chevron when the tile is tappable,
                                    // otherwise nothing; the test tag uses the label, falling back
                                    // to the chip text.
                                    FactBox(ch.icon ?: block.icon, ch.label ?: block.title, ch.value ?: ch.text, Modifier.fillMaxSize(), tint = Lp.cyan, onClick = onTap,
                                        copyText = when {
                                            ch.copy != null -> { { TouchIconButton({ ch.copyFn(clip, c) }) { Icon(LpIcons.copy, "Copy", tint = Lp.cyan) } } }
                                            onTap != null -> { { Icon(LpIcons.chevronRight, contentDescription = null) } }
                                            else -> null
                                        }, testTag = "tile:" + (ch.label ?: ch.text),
                                        fixedHeight = true,
                                        // Low-rank tints colour the value directly; higher ranks fall back to ink or muted.
                                        valueColor = if (chipRank(ch.tint) <= 1) ch.tint
                                            else if (chipRank(ch.tint) == 2) Lp.ink else Lp.muted)
                                }
                            }
                        }
                    }
                    // Pad a short row so its tiles keep their fixed width.
                    val missing = per - group.size
                    // Example: with per 3 and a last row of one chip, a spacer of weight 2
                    // follows, so that tile keeps a third of the width instead of stretching.
                    if (missing > 0) Spacer(Modifier.weight(missing.toFloat()))
                }
            }
        }
    }
}

/**
 * Outside edit mode this is a narrow 22dp grip; in edit mode it widens to 48dp and adds up and
 * down arrows around a larger grip.
 */
@Composable
internal fun DragHandle(
    b: DashBlock,
    editing: Boolean,
    wide: Boolean,
    drag: DashDrag,
    modifier: Modifier,
    up: () -> Unit,
    down: () -> Unit,
    dropOn: (String, Boolean) -> Unit,
) {
    // The handle's root position, refreshed on every layout, turns the drag start offset (local to
    // the handle) into root coordinates.
    var at by remember { mutableStateOf(Offset.Zero) }
    // The pointer coroutine is keyed only on the block key and keeps running across
    // recompositions; reading dropOn through updated state makes it call the latest handler, built
    // for the current plan, rather than the one captured when the drag began.
    val drop by rememberUpdatedState(dropOn)
    Column(
        modifier.fillMaxHeight()
            .width(if (editing) 48.dp else 22.dp)
            .onGloballyPositioned { at = it.positionInRoot() }
            .pointerInput(b.key) {
                // The finally block runs when the gesture coroutine ends for any reason, including
                // when the pointerInput key changes or the card leaves composition.
                try {
                    detectDragGestures(
                        onDragStart = { off ->
                            drag.active = b.key
                            drag.pointer = at + off
                        },
                        onDragEnd = { drag.active = null },
                        onDragCancel = { drag.active = null },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            drag.pointer += dragAmount
                            // jostle live: hovering over a neighbour swaps us with
                            // it, so the layout visibly rearranges under your thumb
                            val mine = drag.rects[b.key]
                            val under = drag.rects.entries.firstOrNull {
                                // The first rect, other than this block's own, that contains the
                                // pointer is taken as the block under it.
                                it.key != b.key && it.value.contains(drag.pointer)
                            }
                            if (under != null && mine != null) {
                                // True when the pointer is below the vertical centre of the block
                                // under it; this chooses whether to drop after or before that
                                // block.
                                val below = drag.pointer.y > under.value.center.y
                                // within one column, only swap once the pointer is on the
                                // neighbour's far half, so the swap does not flip back
                                val sameCol = !wide || under.value.left == mine.left
                                // Example in one column: when the neighbour lies below us, the
                                // swap happens only once the pointer passes its centre; when it
                                // lies above, only once the pointer is above its centre. A block
                                // in the other column is taken at once, and in narrow layout
                                // sameCol is always true.
                                if (!sameCol || (under.value.top > mine.top) == below) {
                                    drop(under.key, below)
                                }
                            }
                        },
                    )
                } finally {
                    // the gesture may be cancelled mid-drag without onDragEnd/onDragCancel
                    if (drag.active == b.key) drag.active = null
                }
            },
        verticalArrangement = if (editing) Arrangement.SpaceBetween else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The arrows exist only in edit mode and call the same step handlers as in Dashboard.
        if (editing) {
            Icon(
                LpIcons.chevronUp,
                contentDescription = "Move ${b.title} up",
                modifier = Modifier.padding(top = 6.dp).size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = up).padding(5.dp),
                tint = Lp.cyan,
            )
        }
        // Its size and tint mark the difference between edit mode (28dp, cyan) and normal mode
        // (18dp, faint).
        Icon(
            LpIcons.grip,
            // names exactly which block this drag target moves
            contentDescription = "Drag ${b.title}",
            Modifier.size(if (editing) 28.dp else 18.dp),
            tint = if (editing) Lp.cyan else Lp.faint,
        )
        if (editing) {
            Icon(
                LpIcons.chevronDown,
                contentDescription = "Move ${b.title} down",
                modifier = Modifier.padding(bottom = 6.dp).size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = down).padding(5.dp),
                tint = Lp.cyan,
            )
        }
    }
}

// Edit bar for the dashboard: reset and done buttons in a glass panel.
@Composable
fun DashEditBar(c: Controller, modifier: Modifier = Modifier) {
    // Done clears dashEditing, which ends edit mode for whichever server was being edited; Reset
    // clears the stored order and columns.
    Box(
        modifier = modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).padding(10.dp),
    ) {
        ButtonRow(
            listOf(
                Btn("Reset to default", LpIcons.refresh, PillStyle.OUTLINED) { resetDash(c) },
                Btn("Done", LpIcons.check, PillStyle.POSITIVE) { c.dashEditing = null },
            ),
        )
    }
}

/** Resolve the icon key for an app entry, falling back to "server" for unknown ids. */
private fun appsIconKeyFor(id: String): String =
    if (id in setOf("immich", "jellyfin", "photoprism", "navidrome")) id else "server"

/** Compact count label with k/M suffixes. */
private fun clsCompact(n: Int): String = when {
    // From ten million up the count is divided as whole numbers, so 12,345,678 shows as "12M".
    n >= 10_000_000 -> "${n / 1_000_000}M"
    // Example: 1,250,000 gives m = 1.25 and r = 12; since 12 % 10 is not 0 it is formatted as
    // "%.1fM", while 1,000,000 gives r = 10 and prints "1M".
    n >= 1_000_000 -> {
        val m = n / 1_000_000.0
        val r = (m * 10).toLong()
        if (r % 10 == 0L) "${r / 10}M" else "%.1fM".format(m)
    }
    // Whole thousands from 10,000 up, so 15,900 shows as "15k".
    n >= 10_000 -> "${n / 1000}k"
    // Example: 1,500 gives "1.5k"; 2,000 formats as "2.0k" and the replace trims it to "2k".
    n >= 1_000 -> "%.1fk".format(n / 1000.0).replace(".0k", "k")
    else -> n.toString()
}

private data class SectionDef(
    val sec: ServerSection,
    val label: String,
    val sub: String?,
    val icon: ImageVector,
)

private enum class ConfigRowKind { PROMPT, MODELS, OPTION, SHELL }
private data class ConfigRowDef(
    val k: ConfigRowKind,
    val label: String,
    val value: String,
    val manual: Boolean,
)

/**
 * Nothing is drawn when the server has no entry or every person is disabled; the first four
 * enabled people are listed, each row opening the PEOPLE section.
 */
@Composable
private fun AppsUsersExtra(c: Controller, s: Server) {
    val people = c.peopleHub.people[s.id]?.filter { !it.disabled }
    if (people.isNullOrEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        people.take(4).forEach { p ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Look.palette.dim)
                .clickable(onClickLabel = "Open users", role = Role.Button, onClick = { c.openSection(s, ServerSection.PEOPLE) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
                Icon(LpIcons.user, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                // A blank display name falls back to the username.
                Text(text = p.name.ifBlank { p.username }, modifier = Modifier.weight(1f), color = Lp.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(text = if (p.admin) "Admin" else "User", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Example: six enabled people give four rows and "and 2 more".
        if (people.size > 4) Text("and ${people.size - 4} more", color = Lp.faint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp))
    }
}

// Lists up to four backup-server people for a server, each row opening the
// backups section, with a note for any extra people.

@Composable
private fun BsUsersExtra(c: Controller, s: Server) {
    val people = c.backupServers.people(s)
    if (people.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        people.take(4).forEach { p ->
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) { c.openSection(s, ServerSection.BACKUPS) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.user, null, Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                Text(bsPersonName(p), style = MaterialTheme.typography.bodyMedium,
                    color = Lp.ink, modifier = Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Each person is labelled Owner or Admin; no other role appears here.
                Text(if (p.isOwner) "Owner" else "Admin", style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint)
            }
        }
        if (people.size > 4) Text("and ${people.size - 4} more",
            style = MaterialTheme.typography.bodySmall, color = Lp.faint,
            modifier = Modifier.padding(start = 4.dp))
    }
}

/**
 * A green-filled tile at least 64dp tall, clickable as a whole, with the icon and a single line of
 * text centred.
 */
@Composable
private fun InviteTile(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector = LpIcons.userPlus) {
    val shape = RoundedCornerShape(16.dp)
    val boxed = modifier
        .heightIn(min = 64.dp)
        .iconBoxFill(Lp.green, shape)
        .clickable(role = Role.Button, onClick = onClick)
    Row(
        modifier = boxed.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Lp.green)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.strong, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    }
}

// Picks a chip's tap action: jump to a server, then a target, then the uptime view, then a section.
private fun chipTap(c: Controller, go: (ChipTarget) -> Unit, s: Server, ch: StatusChip): (() -> Unit)? = when {
    ch.toServer != null -> { { c.select(ch.toServer!!) } }
    ch.target != null -> { { go(ch.target!!) } }
    ch.toUptime -> { { c.health.showUptime(s) } }
    ch.opens != null -> { { c.openSection(s, ch.opens!!) } }
    else -> null
}

// Opens the server section the chip names, if any.
private fun chipSectionTap(c: Controller, s: Server, ch: StatusChip): (() -> Unit)? = ch.opens?.let { s1 -> { c.openSection(s, s1) } }

private fun chipGoTap(go: (ChipTarget) -> Unit, ch: StatusChip): (() -> Unit)? = ch.target?.let { t -> { go(t) } }

// The block's own tap action comes first; the shared one is the fallback.
private fun chipTapOrDefault(b: DashBlock, swTap: (StatusChip) -> (() -> Unit)?, ch: StatusChip): (() -> Unit)? = b.tap(ch) ?: swTap(ch)

// From this width the dashboard lays its blocks out in two columns.
private val twoColumnsFrom = 720.dp

// Stores a changed layout: the order is merged into the full stored order, the columns added.
private fun saveDash(c: Controller, p: DashPlan) {
    // The plan's order is merged into the stored order by Dash.merge; for the columns, the map
    // plus lets the plan's entries replace stored ones with the same key and keeps all the others.
    c.updateSettings(c.settings.copy(
        dashOrder = Dash.merge(c.settings.dashOrder, p.order),
        dashCols = c.settings.dashCols + p.cols,
    ))
}

// Back to the default layout: no stored order, no stored columns.
private fun resetDash(c: Controller) {
    // Clearing both leaves Dash.plan with no saved order or columns to apply.
    c.updateSettings(c.settings.copy(dashOrder = emptyList(), dashCols = emptyMap()))
}

// Copies the chip's copy text and says so.
private fun StatusChip.copyFn(clip: ClipboardManager, c: Controller?) {
    // A chip with no copy text does nothing at all; with a null controller the text is still
    // copied, but no message is shown.
    val text = copy ?: return
    clip.setText(AnnotatedString(text))
    c?.say("Copied.")
}

/** A quiet "add" row: a plus glyph and cyan text without a box, tappable as a whole. */
@Composable
private fun QuietAddRow(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The clip comes before clickable, so the press ripple keeps the rounded corners.
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.plus, contentDescription = null, modifier = Modifier.size(16.dp), tint = Lp.cyan)
        Spacer(Modifier.width(6.dp))
        Text(text, color = Lp.cyan, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A data tile: the category ([icon] and [label]) over its [value]. [trailing] sits at the top
 * end; with [onClick] the whole tile is tappable. [fixedHeight] keeps the value to one line.
 */
@Composable
private fun FactBox(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tint: Color = Lp.cyan,
    onClick: (() -> Unit)? = null,
    copyText: (@Composable () -> Unit)? = null,
    testTag: String? = null,
    fixedHeight: Boolean = false,
    valueColor: Color = Lp.ink,
) {
    // The test tag goes on first; clickable comes after the border and before the padding, so the
    // whole tile, padding included, responds to taps.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .clip(shape)
            .background(Lp.card, shape)
            .border(1.dp, Lp.border, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(6.dp))
            Text(label, Modifier.weight(1f), color = Lp.muted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
            // The label takes all the remaining width, which pushes this trailing slot to the top
            // end of the tile.
            copyText?.invoke()
        }
        Spacer(Modifier.height(4.dp))
        // With fixedHeight the value is cut to one line with an ellipsis, which keeps tiles in a
        // row the same height; otherwise it may wrap to three lines.
        Text(value, color = valueColor, maxLines = if (fixedHeight) 1 else 3, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    }
}
