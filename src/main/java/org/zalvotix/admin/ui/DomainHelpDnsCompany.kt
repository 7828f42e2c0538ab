/*
 * Supplies TopicBlock with the help topic that explains the DNS company as an address book, using
 * the list icon and network art; only the modifier varies.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object DomainHelpDnsCompany {
    @Composable
    fun invoke(m: Modifier) {
        TopicBlock(
            "The DNS company",
            "Keeps the address book: which server a name goes to.",
            LpIcons.list,
            m,
            art = TopicArt.network,
            body = "DNS is that address book. Often it is the same company as the registrar, but it does not have to be.",
        )
    }
}
