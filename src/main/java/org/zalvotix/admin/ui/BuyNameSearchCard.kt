/*
 * Renders a domain search form that reads and writes DomainBuy state directly. The text field sets
 * query, the picker sets tld from the tlds list, and the button calls searchSet. A non-blank
 * message is then shown underneath.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.DomainBuy

/** Card content for finding a domain: the name, its ending, and the search. */
internal class BuyNameSearchCard(private val domainBuy: DomainBuy) {
    @Composable
    fun ColumnScope.Content() {
        // Each callback here is remembered with domainBuy as its key, so recomposition reuses it
        // until domainBuy changes.
        LpField(
            label = "Name",
            value = domainBuy.query,
            onChange = remember(domainBuy) {
                { text -> domainBuy.query = text }
            },
            placeholder = "yourname",
            leading = LpIcons.search,
        )
        VSpace(8)
        // Each ending in tlds serves as both the option's value and its label; the final false is
        // passed through unchanged to PickRow.
        PickRow(
            LpIcons.globe,
            "Ending",
            "The part after the dot",
            domainBuy.tlds.map { PickOption(it, it, LpIcons.globe) },
            domainBuy.tld,
            remember(domainBuy) {
                { tld -> domainBuy.tld = tld }
            },
            false,
        )
        VSpace(12)
        // The lambda reads domainBuy.query when it is clicked, not when it was built. The button
        // stays disabled while query is blank or only spaces.
        PillButton(
            "Search",
            LpIcons.search,
            remember(domainBuy) {
                { domainBuy.searchSet(domainBuy.query) }
            },
            Modifier.fillMaxWidth(),
            PillStyle.FILLED,
            enabled = domainBuy.query.isNotBlank(),
            busy = domainBuy.searching,
            busyLabel = "Searching…",
        )
        // An empty or whitespace-only message hides both the spacer and the note.
        if (domainBuy.message.isNotBlank()) {
            VSpace(8)
            NoteLine(domainBuy.message, Lp.amber, LpIcons.infoCircle)
        }
    }
}
