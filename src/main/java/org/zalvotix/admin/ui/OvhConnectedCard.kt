/*
 * Shows the OVH link once it is connected: a title with the key's end date and a rights info
 * button, the account's bills, and a warning with a renew button when the key ends within 14 days
 * or has already ended. All data comes from the OvhHub, and the day count comes from the
 * controller's domains.daysUntil.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhHub
import androidx.compose.foundation.layout.ColumnScope

@Composable
internal fun ColumnScope.OvhConnectedCard(h: OvhHub, c: Controller) {
    // Only the first ten characters of the expiration string are shown. A null info or a null
    // expiration gives the no-end-date text instead.
    val subtitle = h.info?.expiration?.let { "Key valid until " + it.take(10) } ?: "The key has no end date"
    CardTitle(
        icon = LpIcons.checkCircle,
        title = "Connected to OVH",
        sub = subtitle,
        info = { OvhRightsInfo(h) },
    )
    VSpace(12)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The bill rows are composed with LocalGapsOwned set to true, inside a column that spaces
        // its children 6 dp apart.
        CompositionLocalProvider(LocalGapsOwned provides true) {
            MoneyCard(h)
        }
    }
    // Warn from two weeks before the key runs out.
    val humanLeft = h.info?.expiration?.let { c.domains.daysUntil(it) }
    // A null count, when there is no info or no expiration, shows nothing. A count of 14 shows
    // "The key ends in 14 days." and a count of 15 hides the block.
    if (humanLeft != null && humanLeft <= 14) {
        VSpace(12)
        NoteLine(
            text = when {
                // A negative count means the end date has already passed.
                humanLeft < 0 -> "The key has ended."
                humanLeft == 0 -> "The key ends today."
                humanLeft == 1 -> "The key ends tomorrow."
                else -> "The key ends in $humanLeft days."
            },
            color = Lp.amber,
            icon = LpIcons.warn,
        )
        VSpace(8)
        // Renewing calls h.connect(), the same call the revoked card uses to link again.
        PillButton(
            text = "Renew now",
            icon = LpIcons.refresh,
            onClick = { h.connect() },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            busy = h.busy,
        )
    }
}

/** The account's latest bills from OVH, one row each: the date and the amount. */
@Composable
private fun MoneyCard(h: OvhHub) {
    if (h.bills.isEmpty()) {
        NoteLine("No bills to show.", Lp.muted, LpIcons.calendar)
        return
    }
    // EntryBox gets true only for the first bill.
    h.bills.forEachIndexed { i, b ->
        EntryBox(i == 0) {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // When a bill has no date, its id is shown instead. When it has no amount, the
                // amount shows as empty.
                androidx.compose.material3.Text(b.date?.take(10) ?: b.id, Modifier.weight(1f), color = Lp.ink,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                androidx.compose.material3.Text(b.amount ?: "", color = Lp.muted,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
