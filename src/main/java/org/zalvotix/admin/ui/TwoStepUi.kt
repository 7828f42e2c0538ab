/*
 * Draws a card listing each connected provider once, by base id, with whether two-step sign-in is
 * marked on for it. The marks live in the controller's two-step hub: rows read them with companyOn
 * and change them with tickCompany. Rows not yet marked get buttons to open the provider's page
 * and to mark it on. Marked rows get a tick and a link to unmark them.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TwoStepHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderCatalogue

@Composable
fun CompanyAccountsCard(c: Controller) {
    val hub = c.pair.twoStep
    // Connected ids become base ids before distinct(), so two connections that share a base id
    // give one row and are counted once.
    val ids = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.distinct()
    // With no connected providers, nothing is drawn at all, not even an empty card.
    if (ids.isEmpty()) return
    // Counts base ids not yet marked on. For example, three ids with one marked on gives "2 to
    // check", and zero switches the subtitle to the all-done text.
    val left = ids.count { !hub.companyOn(it) }

    LpCard {
        CardTitle(LpIcons.lock, "Company accounts",
            sub = if (left == 0) "All have two-step sign-in"
                       else "$left to check · ${Brand.name} can't see inside them") { }
        ids.forEachIndexed { n, id ->
            val on = hub.companyOn(id)
            // May be null. listOfNotNull then drops the "Open page" button, so the row shows only
            // "It's on".
            val page = TwoStepHub.pageFor(id)
            EntryBox() {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProviderLogo(id, size = 32.dp, name = c.providers.displayName(id))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.providers.displayName(id), style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                        Text(if (on) "Two-step sign-in is on" else "Two-step sign-in: check it's on",
                            color = if (on) Lp.green else Lp.faint,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (on) DoneTick()
                }
                if (!on) {
                    Spacer(Modifier.height(8.dp))
                    ButtonRow(
                        listOfNotNull(
                            page?.let { Btn("Open page", LpIcons.external, PillStyle.PRIMARY) {
                                c.openUrl(it)
                            } },
                            Btn("It's on", LpIcons.check, PillStyle.POSITIVE) {
                                // Marks the same base id that companyOn reads, so this row and the
                                // subtitle count read the same mark.
                                hub.tickCompany(id, true)
                            },
                        )
                    )
                } else {
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        QuietLink("Not on after all", LpIcons.refresh) {
                            hub.tickCompany(id, false)
                        }
                    }
                }
            }
        }
    }
}

// The green tick at the end of a row whose two-step sign-in is on.
@Composable
private fun DoneTick() {
    androidx.compose.material3.Icon(LpIcons.checkCircle, "On", tint = Lp.green, modifier = Modifier.size(20.dp))
}
