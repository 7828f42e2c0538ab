/*
 * Builds the header row of the DNS records screen: a badge and summary line driven by the count of
 * bad records, a chip that changes the step mode for this domain through the hub, and an info
 * button that explains where the records come from. The row reads its available width from
 * BoxWithConstraintsScope, so it must be invoked inside a BoxWithConstraints.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.DnsZoneHub
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server

/** The DNS records header row: status, mode chip and info button. */
internal class DnsRecordsBody(
    private val bad: Int,
    private val mode: StepMode,
    private val hub: DnsZoneHub,
    private val domain: String,
    private val doc: ZoneDoc,
    private val server: Server,
) {
    @Composable operator fun BoxWithConstraintsScope.invoke() {
        // Below 420 dp the chip gets a short label, and below 360 dp it is also compact; at 400 dp
        // narrow is true and tight is false.
        val narrow = maxWidth < 420.dp
        val tight = maxWidth < 360.dp

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                icon = if (bad > 0) LpIcons.alert else LpIcons.globe,
                tint = if (bad > 0) Lp.amber else Lp.cyan,
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the width left over, so the chip and button
            // keep their own size.
            Column(Modifier.weight(1f)) {
                Text("DNS records", style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        // Only records whose state is "ok" are counted here, so this number can be
                        // lower than the full list.
                        bad == 0 -> "All ${doc.records.count { rec -> rec.state == "ok" }} records are right"
                        bad == 1 -> "1 record needs a look"
                        else -> "$bad records need a look"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (bad > 0) Lp.amber else Lp.green,
                )
            }

            Spacer(Modifier.width(6.dp))
            // Keyed on hub and domain, so the same callback is kept across recompositions and
            // rebuilt only when either changes.
            val setMode = remember(hub, domain) { { m: StepMode -> hub.setMode(domain, m) } }
            WhoChip(mode, setMode, doc.linked, short = narrow, compact = tight)
            val serverName = server.name
            // When linked, the text names the provider, or a generic phrase if the provider is
            // null; otherwise it says the records come from public DNS.
            InfoButton(
                "DNS records",
                "" +
                    "Automatic adds missing records by itself and only tells you. " +
                    "Check asks first. I'll do it myself shows what to add. " +
                    "Installing an app adds its record to the list, so a missing one shows up by itself, and also in Needs you on the home page. " +
                    "The records here are read from $serverName" +
                    if (doc.linked) " and ${doc.provider ?: "your DNS company"}." else "; with no DNS company linked they come from public DNS, which can miss some.",
            )
        }
    }
}
