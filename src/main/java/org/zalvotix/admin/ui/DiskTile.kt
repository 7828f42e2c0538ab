package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.DiskUse
import org.zalvotix.admin.status.Fmt

/**
 * Disk tile: percent used, with the mount point and the size of the filesystem.
 */
internal class DiskTile(private val d: DiskUse) : @Composable (Modifier) -> Unit {
  @Composable override fun invoke(m: Modifier) {
        // Dividing by 100f gives a Float, so 85 gives 0.85. Integer division would make every
        // value below 100 an empty bar.
        Meter(
            icon = LpIcons.drive,
            label = "Disk",
            value = "${d.pct}%",
            sub = "${d.mount} \u00b7 ${Fmt.size(d.sizeKb)}",
            fraction = d.pct / 100f,
            tint = fillTint(d.pct),
            modifier = m,
        )
      
  }
}
