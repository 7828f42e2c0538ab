package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

// One dashboard block card: its header, its chips and, while editing, the drag handle and
// layout controls.
@Composable
internal fun DashBlockCard(
    controller: Controller,
    block: DashBlock,
    editing: Boolean,
    wide: Boolean,
    col: Int,
    drag: DashDrag,
    modifier: Modifier,
    up: () -> Unit,
    down: () -> Unit,
    across: () -> Unit,
    dropOn: (String, Boolean) -> Unit,
) {
    val view = dashView(controller, block.key)
    // The first matching branch wins, so an urgent block is red even if it also has a problem or a
    // mark.
    val glow = when {
        block.urgent() -> Lp.red
        block.problem() != null -> Lp.amber
        // This check comes before the Backups rule, so that rule only decides the tint of an
        // unmarked Backups card whose key is not in STATE_BLOCKS.
        block.mark != StatusLine.Mark.NONE || block.key in STATE_BLOCKS -> Lp.green
        // The apps block's Backups card turns green as soon as any of its chips is green.
        block.key == "apps" && block.title == "Backups" ->
            if (block.chips.any { it.tint == Lp.green }) Lp.green else Lp.cyan
        else -> Lp.cyan
    }
    val shape = RoundedCornerShape(20.dp)
    // The card being dragged is shown at 0.6 alpha while it moves.
    val mine = drag.active == block.key
    // Card width, measured so the view switch only shows its labels on wide cards.
    val width = remember { mutableStateOf(0) }
    Box(
        modifier.fillMaxWidth()
            .onSizeChanged { onCardSize(block, width, it) }
            .onGloballyPositioned { onCardPlaced(drag, block, it) }
            .then(if (mine) Modifier.alpha(0.6f) else Modifier)
    ) {
        Column(
            Modifier.fillMaxWidth().glass(Skin.card)
                .padding(start = 22.dp, top = 10.dp, end = 14.dp, bottom = 12.dp)
        ) {
            CompositionLocalProvider(LocalGapsOwned provides false) {
            // While editing, the content shifts right to leave room for the drag handle drawn on
            // the start edge.
            Column(Modifier.fillMaxWidth().padding(start = if (editing) 26.dp else 0.dp)) {
                val open = block.open
                Row(
                    Modifier.fillMaxWidth()
                        .then(
                            // The header row opens the block, but not while the card is being edited.
                            if (!editing && open != null)
                                Modifier.clip(RoundedCornerShape(14.dp))
                                    .clickable(role = Role.Button, onClickLabel = "Open ${block.title}", onClick = open)
                            else Modifier
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconBadge(block.icon, glow, 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        OneLine(block.title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                        val summary = block.summary
                        // The summary only shows when there are no chips, on at most two lines.
                        if (block.chips.isEmpty() && summary.isNotBlank())
                            Text(summary, style = MaterialTheme.typography.bodySmall,
                                color = Lp.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        block.why?.let {
                            // The reason takes the card's tint.
                            Text(it, style = MaterialTheme.typography.bodySmall,
                                color = glow, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // While editing, a switch picks tiles or chips for this block.
                    if (editing) {
                        // The width is measured in pixels, so the threshold is converted to match.
                        // At density 2.0, labels show from 960 px. Before the first measure the
                        // width is 0, so labels start hidden.
                        ViewSwitch(view == "blocks", width.value >= with(LocalDensity.current) { 480.dp.roundToPx() }) {
                            setDashView(controller, block.key, if (it) "blocks" else "chips")
                        }
                    }
                    // Moves the block to the other column; only on the two-column layout.
                    if (editing && wide) {
                        // Column 0 is the left column, so its arrow points right. Any other column
                        // gets the left arrow.
                        val right = col == 0
                        Icon(if (right) LpIcons.arrowRight else LpIcons.arrowLeft,
                            if (right) "Move ${block.title} to the right column" else "Move ${block.title} to the left column",
                            Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                                .clickable(role = Role.Button, onClick = across).padding(4.dp),
                            tint = Lp.cyan)
                    }
                    // Outside editing: the edit-layout button and, for blocks that open, a chevron.
                    if (!editing) {
                        // Editing is turned on for the currently selected dashboard.
                        Icon(LpIcons.edit, "Edit layout",
                            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))
                                .clickable(role = Role.Button, onClickLabel = "Edit layout",
                                    onClick = { controller.dashEditing = controller.selected })
                                .padding(7.dp),
                            tint = Lp.faint)
                        if (open != null) {
                            Spacer(Modifier.width(8.dp))
                            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
                        }
                    }
                }
                // Chip taps are off while editing.
                val tap: (StatusChip) -> (() -> Unit)? = { ch ->
                    if (editing) null else block.tap(ch)
                }
                // Chips outside the block's tail come first, grouped by colour; the tail's
                // chips follow in the tail's order.
                val head = block.chips.filter { it.target !in block.tail }.byChipColour { it.tint }
                // Tail order decides the output. An id with no chips adds nothing, and an id
                // listed twice repeats its chips.
                val tail = block.tail.flatMap { id -> block.chips.filter { it.target == id } }
                // The head and tail sections use the same view. An empty section draws nothing,
                // not even its spacer.
                ChipSection(view, block, tap, head)
                ChipSection(view, block, tap, tail)
                // The block's extra content, shown only outside editing.
                val extra = block.extra
                if (!editing && extra != null) { Spacer(Modifier.height(8.dp)); extra() }
            }
            }
        }
        // The drag handle sits centred on the card's start edge.
        Box(Modifier.matchParentSize()) {
            // This overlay is declared after the content column, so the handle is drawn on top of
            // it.
            DragHandle(block, editing, wide, drag, Modifier.align(Alignment.CenterStart), up, down, dropOn)
        }
        if (editing) {
            // The edit frame is declared last, so it draws over both the content and the handle.
            Box(Modifier.matchParentSize().drawBehind { drawEditFrame(this) })
        }
    }
}

@Composable
private fun ChipSection(view: String, block: DashBlock, tap: (StatusChip) -> (() -> Unit)?, list: List<StatusChip>) {
    // Returning before any spacer means a block with no chips gets no extra gap.
    if (list.isEmpty()) return
    if (view == "blocks") {
        BlockTiles(list, block, tap)
    } else {
        // Only the chip tray gets this gap above it; tiles follow the header directly.
        Spacer(Modifier.height(4.dp))
        ChipTray {
            list.forEach { ch -> RowChip(ch, tap(ch)) }
        }
    }
}
