/*
 * Shows a cyan calendar row with the paid-until date and an auto-renew note, which is null when
 * the remote server's renew flag is unknown.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.provider.RemoteServer

@Composable
public fun ColumnScope.PaidUntilRow(paidUntil: String, remote: RemoteServer) {
  IconRow(
    LpIcons.calendar,
    Lp.cyan,
    "Paid until $paidUntil",
    when (remote.autoRenew) {
      true -> "Renews by itself"
      false -> "Will not renew by itself"
      null -> null
    },
  )
}
