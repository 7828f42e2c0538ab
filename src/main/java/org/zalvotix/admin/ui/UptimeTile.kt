package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt

/**
 * Uptime tile: how long the machine has been up since its last restart. It has no bar.
 */
internal class UptimeTile(private val u: Long) : @Composable (Modifier) -> Unit {
  @Composable override fun invoke(m: Modifier) {
        // A null fraction draws no bar. The fixed cyan tint means uptime never turns amber or red.
        Meter(
            icon = LpIcons.clock,
            label = "Up for",
            value = Fmt.uptime(u),
            sub = "since the last restart",
            fraction = null,
            tint = Lp.cyan,
            modifier = m,
        )
      
  }
}
