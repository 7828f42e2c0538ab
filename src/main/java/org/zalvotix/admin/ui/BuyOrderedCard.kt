/*
 * Shows a success title and the buyMessage text from DomainBuy, followed by a full-width tonal
 * button that calls controller.goBack().
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy

/** Card content once a domain has been ordered: the message back, then a way back. */
internal class BuyOrderedCard(
    private val domainBuy: DomainBuy,
    private val controller: Controller,
) {
    /**
     * Because this is an extension on ColumnScope, it can only be called from inside a Column's
     * content block.
     */
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.checkCircle, "Ordered", null)
        VSpace(8)
        Text(domainBuy.buyMessage, style = MaterialTheme.typography.bodyMedium)
        VSpace(10)
        // The click lambda is remembered with only controller as its key, so a change to domainBuy
        // does not rebuild it.
        PillButton(
            "Back to Domains",
            LpIcons.arrowLeft,
            remember(controller) { { controller.goBack() } },
            Modifier.fillMaxWidth(),
            PillStyle.TONAL,
        )
    }
}
