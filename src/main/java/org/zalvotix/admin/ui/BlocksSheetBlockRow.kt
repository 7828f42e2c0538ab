/*
 * Draws block rows for one server's blocks sheet. One overload shows a block the user placed, with
 * its address, an own-block tag, a state tag when the hub knows the state, its reason and when it
 * ends. The other lists CrowdSec blocks as tappable rows that select a block and reset the sheet's
 * allow flag and error message.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.BlocksSheetBlockRow(block: ManualBlock, now: Long, hub: BlocksHub, server: Server) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weighted with fill = false, the address is measured after the tags and gets at most the
        // leftover width, without stretching to fill it.
        OneLine(block.address, MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f, fill = false))
        Spacer(Modifier.width(8.dp))
        Tag("Blocked by you", Lp.cyan)
        val state = hub.state(server, block)
        // The state tag is hidden for UNKNOWN, green for DONE and amber for any other state,
        // labelled with the state's word.
        if (state != BlockState.UNKNOWN) {
            Spacer(Modifier.width(6.dp))
            Tag(state.word, if (state == BlockState.DONE) Lp.green else Lp.amber)
        }
    }
    // A blank reason, empty included, shows as "No reason given".
    Text(block.reason.ifBlank { "No reason given" }, color = Lp.ink,
        style = MaterialTheme.typography.bodySmall)
    Text(Blocks.endsText(block.until, now, "Until you unblock it"),
        color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ColumnScope.BlocksSheetBlockRow(
    mine: List<ManualBlock>,
    list: List<Block>,
    pick: androidx.compose.runtime.MutableState<Block?>,
    allow: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    now: Long
) {
// The CrowdSec header shows only when mine is not empty; its count reads "1 address" for one entry
// and "N addresses" otherwise, so an empty list gives "0 addresses".
if (mine.isNotEmpty()) {
                    CardTitle(
                        LpIcons.shield, "CrowdSec",
                        if (list.size == 1) "1 address" else "${list.size} addresses",
                    )
                    VSpace(6)
                }
                // Rows whose block might be the user's own address get an amber icon tint instead
                // of cyan.
                list.forEachIndexed { index, b ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // Tapping a row selects that block and resets allow to false and
                                // error to empty, so a previous pick's choice and message don't
                                // carry over.
                                pick.value = b
                                allow.value = false
                                error.value = ""
                            }
                    ) {
                        // The third argument marks the first row of the list.
                        ListRowItem(
                            LpIcons.shield,
                            if (b.mightBeYou) Lp.amber else Lp.cyan,
                            index == 0,
                            { Chevron(false) },
                        ) {
                            LpText(b.address, mono = true, color = Lp.ink)
                            // The detail line joins the reason and end text, in a smaller
                            // monospaced font.
                            LpText(blocksSheetRowContent(b, now), size = 12.sp, mono = true)
                        }
                    }
                }
}

/** The detail line under an address: why it is blocked, and when the block ends. */
private fun blocksSheetRowContent(b: Block, now: Long): String =
    "${b.reason.ifBlank { "No reason given" }} · ${Blocks.ends(b, now)}"
