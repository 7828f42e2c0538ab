/*
 * Supplies TopicBlock with the help topic for a domain registered at one company but with DNS at
 * another, using the link icon and plug art.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.brand.Brand

internal object DomainHelpOtherDnsCompany {
    @Composable
    fun invoke(m: Modifier) {
        // The body is built with Brand.name.
        TopicBlock(
            "Another DNS company",
            "Bought here, address book there.",
            LpIcons.link,
            m,
            art = TopicArt.plug,
            body = "For example a domain bought at one company with its address book at another. ${Brand.name} creates the zone, copies your records and shows the name servers to set at the registrar.",
        )
    }
}
