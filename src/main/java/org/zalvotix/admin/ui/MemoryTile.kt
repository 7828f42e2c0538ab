package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * Memory tile: percent used, with the total size as the sub line when it is known.
 */
internal class MemoryTile(
    private val p: Int,
    private val st: ServerStatus,
) : @Composable (Modifier) -> Unit {
  @Composable override fun invoke(m: Modifier) {
        // Sub is null when the total is unknown. The fraction uses float division, so 62 gives
        // 0.62.
        Meter(
            icon = LpIcons.activity,
            label = "Memory",
            value = "$p%",
            sub = st.memTotalKb?.let { "of ${Fmt.size(it)}" },
            fraction = p / 100f,
            tint = fillTint(p),
            modifier = m,
        )
      
  }
}
