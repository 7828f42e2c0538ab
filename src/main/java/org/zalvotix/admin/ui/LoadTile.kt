package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * Load tile: load1 with the core count as the sub line. [per] is load per core, 1.0 meaning
 * every core busy, and drives both the bar and the tint.
 */
internal class LoadTile(
    private val l: Double,
    private val st: ServerStatus,
    private val per: Double?,
) : @Composable (Modifier) -> Unit {
  @Composable override fun invoke(m: Modifier) {
        // Per is passed unchanged, so load 6.0 on 4 cores gives 1.5 and a tint of 150. A null per
        // means no bar and the lowest tint.
        Meter(
            icon = LpIcons.bolt,
            label = "Load",
            value = Fmt.fixed(l, 2),
            sub = st.cpus?.let { "$it core${if (it == 1) "" else "s"}" },
            fraction = per?.toFloat(),
            tint = fillTint(((per ?: .0) * 100).toInt()),
            modifier = m,
        )
      
  }
}
