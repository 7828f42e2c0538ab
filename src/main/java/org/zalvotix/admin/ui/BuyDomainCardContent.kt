/*
 * Renders the two card bodies of a domain purchase: a price-and-consent card and a privacy card
 * that ends with a pricing button. The consent card reads a DomainQuote and writes two
 * caller-supplied flags: `agreed` unlocks the buy button, and `sure` opens a confirmation sheet.
 * Only the sheet's Yes path calls `buy.buyNow`, so a purchase needs agreement, a button press and
 * a confirmation, in that order. The privacy card either states that privacy is fixed or toggles
 * `buy.privacy`, then offers `buy.priceIt()` with its error note and an optional add-credit chip.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.ovh.Money
import androidx.compose.runtime.remember
import org.zalvotix.admin.domains.DomainOffer

/** Card content that shows the price of a domain and asks for consent before buying it. */
internal class BuyDomainCardContent(
    private val domainQuote: DomainQuote,
    private val controller: Controller,
    private val buy: DomainBuy,
    private val total: String,
    private val agreed: MutableState<Boolean>,
    private val sure: MutableState<Boolean>,
) {
    /**
     * Both flags are MutableStates passed in, so their lifetime is set by the caller and writes
     * here recompose anything reading them.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
      CardTitle(
        icon = LpIcons.warn,
        title = "Before you buy",
        sub = "This spends real money",
      )
      VSpace(10)
      Row {
        Text(
          text = "Without VAT",
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.bodyMedium,
        )
        Text(
          text = Money.format(domainQuote.withoutTax, domainQuote.currency),
          style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink),
        )
      }
      Row {
        Text(
          text = "Total today (first year)",
          modifier = Modifier.weight(1f),
          style = MaterialTheme.typography.titleMedium,
        )
        // The total is a preformatted string from the caller and is not derived from the quote
        // here; the same string appears in the consent text, button label and sheet.
        Text(
          text = total,
          style = MaterialTheme.typography.titleLarge,
        )
      }
      
      val renewal = domainQuote.renewal
      // When the quote has no renewal price, the whole auto-renewal warning is left out.
      if (renewal != null) {
          VSpace(4)
          Brief(
            text =
              "From the second year ${buy.companyName} charges " +
                "${Money.format(renewal, domainQuote.currency)} a year without VAT, " +
                "and renews it by itself until you cancel.",
            color = Lp.amber,
            style = MaterialTheme.typography.bodySmall,
          )
      }
      
      VSpace(8)
      // Each contract is destructured as a pair; entries with a null link are skipped, and a null
      // title falls back to showing the URL itself.
      domainQuote.contracts.forEach { (title, linkUrl) ->
          if (linkUrl != null) {
              Text(
                text = title ?: linkUrl,
                color = Lp.cyan,
                fontSize = 13.sp,
                modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                              controller.openUrl(linkUrl, false)
                            }
                            .padding(vertical = 4.dp),
              )
          }
      }
      
      // Clicking anywhere on the row flips the flag, while the checkbox sets it to the value it
      // reports; both paths write the same state.
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable { agreed.value = !agreed.value },
      ) {
        LpCheckbox(
          checked = agreed.value,
          onCheckedChange = { agreed.value = it },
        )
        Brief(
          text =
            "I agree to ${buy.companyName}'s terms and to pay $total now and " +
              "the renewal price every year until I cancel.",
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.weight(1f),
        )
      }
      
      VSpace(12)
      // The button shows its busy label only while the purchase phase is WORKING.
      val busy = buy.phase == ApplyPhase.WORKING
      // Enabled only once `agreed` is true, and pressing it does not buy; it only sets `sure` so
      // the confirmation sheet appears below.
      PillButton(
        text = "Buy ${domainQuote.domain} · $total",
        icon = LpIcons.check,
        enabled = agreed.value,
        busy = busy,
        busyLabel = "Working…",
        style = PillStyle.POSITIVE,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
          sure.value = true
        },
      )
      // Both answers clear `sure` first so the sheet closes; only Yes then calls `buyNow` with the
      // quoted domain, e.g. agree, press Buy, press Yes gives one `buyNow` call.
      if (sure.value) {
      ConfirmSheet(
        title = "Buy ${domainQuote.domain}?",
        line =
          "${buy.companyName} will charge $total now and every year until you cancel.",
        yes = "Yes, buy it",
        no = "Not yet",
        icon = LpIcons.cloud,
        onYes = {
          sure.value = false
          buy.buyNow(domainQuote.domain)
        },
        onNo = {
          sure.value = false
        },
      )
      }
    }
}

/** The privacy checkbox row. */
private class BuyPrivacyCheckRow(
    private val buy: DomainBuy,
    private val offer: DomainOffer,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The lambda is remembered per `buy` instance and flips the current privacy value when the
        // row is clicked.
        val onToggle = remember(buy) { { buy.privacy = !buy.privacy } }
        Row(
            modifier = Modifier.clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val onPrivacy = remember(buy) { { v: Boolean -> buy.privacy = v } }
            LpCheckbox(checked = buy.privacy, onCheckedChange = onPrivacy)
            // The label comes from the shop for the offer's domain, the same line shown when
            // privacy is always on.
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
        // Pressing asks for a quote; the button shows "Asking …" for as long as `buy.quoting` is
        // true.
        val onPriceIt = remember(buy) { { buy.priceIt() } }
        PillButton(
            text = "Get the exact total",
            icon = LpIcons.search,
            onClick = onPriceIt,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            busy = buy.quoting,
            busyLabel = "Asking ${buy.companyName}…",
        )
        // The note appears only for a non-blank error, in amber when an error link exists and in
        // red otherwise.
        if (buy.quoteError.isNotBlank()) {
            VSpace(8)
            NoteLine(
                buy.quoteError,
                if (buy.errorLink != null) Lp.amber else Lp.red,
                LpIcons.warn,
            )
            buy.errorLink?.let {
                VSpace(8)
                // The remembered handler is keyed on both controller and link, so a new link gets
                // a new handler; it opens the link with true as the second argument.
                val onAddCredit = remember(controller, it) { { controller.openUrl(it, true) } }
                ActionChip("Add credit", LpIcons.external, onAddCredit)
            }
        }
    }
}

/** The "Privacy" card body — explain or ask, plus the price button. */
internal class BuyPrivacyCardContent(
    private val buy: DomainBuy,
    private val offer: DomainOffer,
    private val controller: Controller,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        CardTitle(LpIcons.shield, "Privacy", null)
        VSpace(8)

        // With always-on privacy there is no checkbox, only a green confirmation row.
        if (buy.shop.alwaysPrivate) {
            // Always private: nothing to switch, just say so.
            IconRow(LpIcons.checkCircle, Lp.green, buy.shop.privacyLine(offer.domain))
        } else {
            // A fresh row object is built on each recomposition and invoked directly inside this
            // card's column.
            BuyPrivacyCheckRow(buy, offer).invoke()
        }

        VSpace(8)
        BuyPriceButtonBlock(buy, controller).invoke()
    }
}
