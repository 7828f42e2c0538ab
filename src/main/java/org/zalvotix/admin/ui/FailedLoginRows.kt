package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.model.Server

/** Failed-login sources for a server, at most 30 rows. `rows` is (address, attempt count).
 *  Each row shows "Blocked" when the address already has a manual block, or a Block
 *  action when the hub allows blocking on this server. */
@Composable
fun ColumnScope.FailedLoginRows(rows: List<Pair<String, Int>>, hub: BlocksHub, s: Server) {
    // An empty list draws nothing.
    rows.take(30).forEachIndexed { i, (ip, n) ->
        val blocked = hub.mineFor(s).any { it.address == ip }
        ListRowItem(LpIcons.lock, Lp.amber, i == 0,
            chip = {
                when {
                    // Blocked is checked first, so an address with a manual block shows the tag
                    // even when the hub also allows blocking.
                    blocked -> Tag("Blocked", Lp.green)
                    // The click handler is remembered per hub, server and address, so
                    // recomposition reuses it until one of these changes.
                    hub.canBlock(s) -> PillButton("Block", LpIcons.shield,
                        remember(hub, s, ip) { { hub.failedFor = null; hub.openForm(s, ip) } },
                        Modifier, PillStyle.TONAL)
                    else -> {}
                }
            }) {
            OneLine(ip, MaterialTheme.typography.bodyLarge)
            // Only exactly 1 takes the singular; 0 reads "0 failed logins".
            val label = if (n == 1) "1 failed login" else "$n failed logins"
            Text(label, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
    }
}
