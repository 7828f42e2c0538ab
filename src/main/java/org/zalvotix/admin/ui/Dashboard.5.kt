package org.zalvotix.admin.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

// Lays out a block's status chips as tiles, up to three per row depending on the available width.
@Composable
private fun BlockTiles(chips: List<StatusChip>, block: DashBlock, tap: (StatusChip) -> (() -> Unit)?) {
    val clip = LocalClipboardManager.current
    val c = localController.current
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // Column count by width: for example, 600dp gives 2 per row and 400dp gives 1.
        val per = when { maxWidth >= 720.dp -> 3; maxWidth >= 520.dp -> 2; else -> 1 }
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows are built from chunks of per chips, so only the last row can be short; per is
            // always at least 1.
            for (group in chips.chunked(per)) {
                // IntrinsicSize.Min together with fillMaxHeight on each cell makes every tile in a
                // row as tall as the tallest one.
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (ch in group) {
                        val onTap = tap(ch)
                        val cell = Modifier.weight(1f).fillMaxHeight()

                        when {
                            // Both targets use the invite tile, with userPlus as the icon when the
                            // chip has none.
                            ch.target == ChipTarget.INVITE || ch.target == ChipTarget.ADD_DEVICE -> {
                                val inviteIcon = ch.icon ?: LpIcons.userPlus
                                InviteTile(ch.text, { onTap?.invoke() }, cell, inviteIcon)
                            }
                            // Quiet rows stay centred within the row height instead of stretching
                            // to fill it.
                            ch.quiet ->
                                QuietAddRow(ch.text, { onTap?.invoke() }, cell.wrapContentHeight(Alignment.CenterVertically))
                            else -> {
                                // Data tile: the category falls back to the block's icon and title, the value to the chip text.
                                Box(cell, contentAlignment = Alignment.TopStart) {
                                    FactBox(ch.icon ?: block.icon, ch.label ?: block.title, ch.value ?: ch.text, Modifier.fillMaxSize(), tint = Lp.cyan, onClick = onTap,
                                        copyText = when {
                                            // A copy action takes precedence, and the chevron
                                            // appears only when tap returned a handler.
                                            ch.copy != null -> { { ch.copyFn(clip, c) } }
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
                    // With per = 3 and a single tile, the spacer takes weight 2, so the tile stays
                    // one third wide.
                    if (missing > 0) Spacer(Modifier.weight(missing.toFloat()))
                }
            }
        }
    }
}
