/*
 * Shows a notice that some DNS records may be missing from this screen, with an optional Link
 * button at the end. The button appears only when the row's answering DNS company yields a
 * provider id, and it navigates to that provider's connect screen.
 */
package org.zalvotix.admin.ui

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

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainRow
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.domains.DnsCompany

/**
 * Notice that some records may be missing, with a button to link the DNS company
 * when the one answering for the domain is known.
 */
@Composable
internal fun DnsRecordsRowContent(row: DomainRow?, controller: Controller) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.alert, Lp.amber, 36.dp)
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the remaining width, so the button stays at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("Some records may not show here", style = MaterialTheme.typography.bodyLarge)
            Text(
                "Link your DNS company to see them all.",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
            )
        }
        // This is null when the row, its answeredBy or the providerId result is null, and any of
        // these hides the button.
        val providerId = row?.answeredBy?.let(DnsCompany::providerId)
        if (providerId != null) {
            // Keying remember on controller and providerId keeps the click lambda across
            // recompositions and rebuilds it only when one of them changes.
            PillButton(
                "Link",
                icon = LpIcons.link,
                onClick = remember(controller, providerId) {
                    { controller.go(Screen.ProviderConnect(providerId)) }
                },
                modifier = Modifier,
                style = PillStyle.POSITIVE,
                compact = true,
            )
        }
    }
}
