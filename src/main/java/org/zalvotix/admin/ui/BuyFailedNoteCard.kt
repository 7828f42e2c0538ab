/*
 * Shows the message as a red warning line and, below it, an outlined button whose click clears the
 * stored order record for the offer's domain through DomainBuy.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainOffer

/** Note on an order that may have failed, with a way to drop its record. */
internal class BuyFailedNoteCard(
    private val msg: String,
    private val domainBuy: DomainBuy,
    private val offer: DomainOffer,
) {
    @Composable
    fun ColumnScope.Content() {
        NoteLine(msg, Lp.red, LpIcons.warn)
        VSpace(8)
        // The click lambda is remembered with domainBuy and offer as keys, so it is rebuilt only
        // when either object changes.
        PillButton("I checked, it did not go through", LpIcons.x,
            remember(domainBuy, offer) { { domainBuy.clearOrderRecord(offer.domain) } },
            Modifier,
            PillStyle.OUTLINED,
        )
    }
}
