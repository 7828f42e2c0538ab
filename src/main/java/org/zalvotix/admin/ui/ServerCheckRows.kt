/*
 * Shows one icon row per server that has a check result, in the Controller's server order.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

/** The list of per-server check results shown on the account screen. */
private class ServerCheckRows(private val c: Controller) {
    @Composable
    fun ColumnScope.content() {
        c.run {
            for (server in servers) {
                // Servers missing from checkResults are skipped.
                val result = checkResults[server.id] ?: continue
                // Only the exact string OK passes; a result such as timeout for server web1 gives
                // a red row reading timeout  web1.
                val ok = result == "OK"
                IconRow(
                    if (ok) LpIcons.checkCircle else LpIcons.warn,
                    if (ok) Lp.green else Lp.red,
                    (if (ok) "OK" else result) + "  " + server.name,
                )
            }
        }
    }
}
