package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * Summary chips shown on the closed card. A value that is missing hides its chip instead of
 * showing a 0.
 */
internal class HealthCardChips(private val st: ServerStatus) : @Composable () -> Unit {
  @Composable override fun invoke() {
        // Chips appear in the order of these blocks, so moving a block reorders the row.
        st.worstDisk?.let { d ->
            MetaChip(
                text = "Disk ${d.pct}%",
                icon = LpIcons.drive,
                color = chipTint(d.pct),
            )
        }
        st.memUsedPct?.let { m ->
            MetaChip(
                text = "Memory $m%",
                icon = LpIcons.activity,
                color = chipTint(m),
            )
        }
        st.cpuPct?.let { c ->
            MetaChip(
                text = "CPU $c%",
                icon = LpIcons.bolt,
                color = chipTint(c),
            )
        }
        st.load1?.let { l1 ->
            // tint uses load per core when the core count is known
            val per = st.cpus?.takeIf { it > 0 }?.let { l1 / it } ?: 0.0
            MetaChip(
                text = "Load ${Fmt.fixed(l1, 1)}",
                icon = LpIcons.bolt,
                color = chipTint((per * 100).toInt()),
            )
        }
        // Uptime is always cyan because it has no warning level.
        st.uptimeSec?.let { up ->
            MetaChip(
                text = upShort(up),
                icon = LpIcons.clock,
                color = Lp.cyan,
            )
        }
        // Containers whose Docker healthcheck is failing.
        if (st.unhealthy > 0) {
            // Singular text only for exactly one container.
            MetaChip(
                text = if (st.unhealthy == 1) "1 container unhealthy"
                else "${st.unhealthy} containers unhealthy",
                icon = LpIcons.alert,
                color = Lp.red,
            )
        }
      
  }
}
