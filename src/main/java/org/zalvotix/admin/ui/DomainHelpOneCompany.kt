/*
 * Supplies TopicBlock with the help topic for a domain whose registrar and DNS are one company,
 * using the cloud icon and cloud art.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.brand.Brand

internal object DomainHelpOneCompany {
    @Composable
    fun invoke(m: Modifier) {
        // The body is built with Brand.name.
        TopicBlock(
            "One company does both",
            "Bought and kept at the same place.",
            LpIcons.cloud,
            m,
            art = TopicArt.cloud,
            body = "Connect that company once. ${Brand.name} adds the records for you, with a backup first, and leaves every other record alone.",
        )
    }
}
