package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.domains.DomainOffer

/** Card header for an offer whose order went wrong: the domain and why. */
internal class BuyFailedOrderCard(private val offer: DomainOffer) {
    @Composable
    fun ColumnScope.Content() {
        // offer.reason fills the slot BuyOrderedCard leaves null.
        CardTitle(LpIcons.warn, offer.domain, offer.reason)
    }
}
