/*
 * Turns a server status into a list of tile drawers and places them by the width the enclosing box
 * measures, so the data decides which tiles exist and the width decides only their arrangement.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.status.ServerStatus

/** Lays out the tiles for the values that [st] has. From 640dp wide they go in one
 *  row, otherwise two per row. Every tile shares its height through [eq]. */
private class HealthCardContent(private val st: ServerStatus, private val eq: EqualHeight) {

    /**
     * Being an extension on the constraints scope is what gives access to maxWidth below.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Tiles appear only for non-null values, always in disk, memory, load, uptime order.
        val tiles = buildList<@Composable (Modifier) -> Unit> {
            st.worstDisk?.let { d -> add { m -> DiskTile(d)(m) } }
            st.memUsedPct?.let { p -> add { m -> MemoryTile(p, st)(m) } }
            // Per-CPU load is null when the CPU count is missing or zero, which avoids dividing by
            // zero.
            st.load1?.let { l ->
                val per = st.cpus?.takeIf { it > 0 }?.let { l / it }
                add { m -> LoadTile(l, st, per)(m) }
            }
            st.uptimeSec?.let { u -> add { m -> UptimeTile(u)(m) } }
        }
        if (maxWidth >= 640.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                tiles.forEach { it(Modifier.weight(1f).equalHeight(eq)) }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Five tiles give rows of two, two and one.
                tiles.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { it(Modifier.weight(1f).equalHeight(eq)) }
                        if (row.size == 1) Spacer(Modifier.weight(1f))   // keep the orphan tile at half width
                    }
                }
            }
        }
    }
}
