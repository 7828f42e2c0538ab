package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.BlocksSheetBlockRow(block: ManualBlock, now: Long, hub: BlocksHub, server: Server) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With fill = false a long address can shrink so the tags after it stay visible, and a
        // short one is not stretched.
        OneLine(block.address, MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f, fill = false))
        Spacer(Modifier.width(8.dp))
        Tag("Blocked by you", Lp.cyan)
        val state = hub.state(server, block)
        // The state tag is left out when the state is UNKNOWN. DONE shows green and any other
        // state shows amber.
        if (state != BlockState.UNKNOWN) {
            Spacer(Modifier.width(6.dp))
            Tag(state.word, if (state == BlockState.DONE) Lp.green else Lp.amber)
        }
    }
    Text(block.reason.ifBlank { "No reason given" }, color = Lp.ink,
        style = MaterialTheme.typography.bodySmall)
    // The caller passes now, so every row measures its end time from the same moment.
    Text(Blocks.endsText(block.until, now, "Until you unblock it"),
        color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}
