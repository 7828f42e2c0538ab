/*
 * Shows an amber tag when exactly one company holds everything, or a green tag with the count when
 * several do, followed by an info button that explains the section.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.brand.Brand

/** Tags whether one company or several hold everything, then an info button explaining the section. */
@Composable
private fun CompanyTags(companies: List<String>) {
    // An empty list shows no tag, only the info button; with three companies the tag reads "✓
    // Spread across 3 companies".
    if (companies.size == 1) {
        Tag("! All with ${companies.first()}", Lp.amber)
        Spacer(Modifier.width(6.dp))
    } else if (companies.size > 1) {
        Tag("✓ Spread across ${companies.size} companies", Lp.green)
        Spacer(Modifier.width(6.dp))
    }
    InfoButton(
        "Who holds what",
        "This shows which company holds your server, your domain and your backups, and what would " +
            "stop if one of them went away. It only looks at what ${Brand.name} knows about this " +
            "server: the server, its domains and DNS, and the backup storage. It calls nobody and " +
            "changes nothing."
    )
}
