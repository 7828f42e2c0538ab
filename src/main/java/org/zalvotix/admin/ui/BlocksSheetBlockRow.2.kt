package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.ManualBlock

@Composable
private fun ColumnScope.BlocksSheetBlockRow(
    mine: List<ManualBlock>,
    list: List<Block>,
    pick: androidx.compose.runtime.MutableState<Block?>,
    allow: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    now: Long
) {
// The header appears only when manual blocks exist, but its count comes from list, not mine. One
// entry reads "1 address"; any other count, including 0, is plural, e.g. "3 addresses".
if (mine.isNotEmpty()) {
                    CardTitle(
                        LpIcons.shield, "CrowdSec",
                        if (list.size == 1) "1 address" else "${list.size} addresses",
                    )
                    VSpace(6)
                }
                list.forEachIndexed { index, b ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // Picking a row resets allow to false and clears the error, so an
                                // earlier toggle or message never carries over to the new pick.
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
                            { Chevron() },
                        ) {
                            LpText(b.address, mono = true, color = Lp.ink)
                            // Relative details are computed against the caller's now, so every row
                            // uses the same instant.
                            LpText(blocksSheetRowContent(b, now), size = 12.sp, mono = true)
                        }
                    }
                }
}
