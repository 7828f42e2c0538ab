package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainOffer

/** The privacy checkbox row. */
private class BuyPrivacyCheckRow(
    private val buy: DomainBuy,
    private val offer: DomainOffer,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Keyed on buy, so the handler always flips the current buy. The whole row is clickable,
        // so tapping the text also toggles privacy.
        val onToggle = remember(buy) { { buy.privacy = !buy.privacy } }
        Row(
            modifier = Modifier.clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox passes its new value, which is set directly rather than flipped.
            val onPrivacy = remember(buy) { { v: Boolean -> buy.privacy = v } }
            LpCheckbox(checked = buy.privacy, onChecked = onPrivacy)
            Text(buy.shop.privacyLine(offer.domain), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The "Get the exact total" button + error note (+ add-credit chip when there is an error link). */
private class BuyPriceButtonBlock(
    private val buy: DomainBuy,
    private val controller: Controller,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val onPriceIt = remember(buy) { { buy.priceIt() } }
        PillButton(
            text = "Get the exact total",
            leadingIcon = LpIcons.search,
            onClick = onPriceIt,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            loading = buy.quoting,
            loadingText = "Asking ${buy.companyName}…",
        )
        // The note shows only for a non-blank error. Amber means there is an error link, so the
        // fix is the "Add credit" chip below; red means there is no such link.
        if (buy.quoteError.isNotBlank()) {
            VSpace(8)
            NoteLine(
                buy.quoteError,
                if (buy.errorLink != null) Lp.amber else Lp.red,
                LpIcons.warn,
            )
            buy.errorLink?.let {
                VSpace(8)
                // Keyed on the link as well, so a new error link gets a new click handler instead
                // of the cached one for the old link.
                val onAddCredit = remember(controller, it) { { controller.openUrl(it, true) } }
                ActionChip("Add credit", LpIcons.external, onAddCredit)
            }
        }
    }
}

/** The "Privacy" card body — explain or ask, plus the price button. */
private class BuyDomainCardContent(
    private val buy: DomainBuy,
    private val offer: DomainOffer,
    private val controller: Controller,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        CardTitle(LpIcons.shield, "Privacy", null)
        VSpace(8)

        // An always-private shop gets a status line with no control, so buy.privacy is never
        // changed from this card.
        if (buy.shop.alwaysPrivate) {
            // Always private: nothing to switch, just say so.
            IconRow(LpIcons.checkCircle, Lp.green, buy.shop.privacyLine(offer.domain))
        } else {
            BuyPrivacyCheckRow(buy, offer).invoke()
        }

        VSpace(8)
        BuyPriceButtonBlock(buy, controller).invoke()
    }
}
