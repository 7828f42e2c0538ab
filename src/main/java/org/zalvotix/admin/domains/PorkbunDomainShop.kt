/*
 * Sells domains through a Porkbun host, which is fetched anew on each call and may be absent. A
 * name is checked by search; quote repeats that check and writes the first-year price, in cents,
 * into the cart id; buy reads those cents back and registers the name. No cart is held elsewhere,
 * so discard has nothing to release.
 */
package org.zalvotix.admin.domains

import kotlin.math.roundToLong
import org.zalvotix.admin.ovh.CheckoutResult

/** Buys domains through a connected Porkbun account. */
class PorkbunDomainShop(private val host: () -> PorkbunHost?) : DomainShop {

    /**
     * Each operation calls this, so a host lost between quote and buy fails at buy with
     * DnsException.
     */
    private fun h(): PorkbunHost = host() ?: throw DnsException("Porkbun is not connected.")

    override fun owned(): Set<String> =
        h().domains().filter { it.registered }.map { it.name }.toSet()

    override fun search(subsidiary: String, domain: String): DomainOffer {
        val r = h().checkDomain(domain)
        // Taken, then premium, then unpriced are ruled out in that order; only what passes all
        // three is orderable, always in USD.
        return when {
            !r.available -> DomainOffer(domain, false, null, null, "USD", "That name is already taken.")
            r.premium -> DomainOffer(domain, false, null, null, "USD",
                "That is a premium name, which this app does not buy.")
            r.price == null -> DomainOffer(domain, false, null, null, "USD",
                "Porkbun gave no price for it, so it can't be bought here.")
            else -> DomainOffer(domain, true, r.price, r.renewal, "USD")
        }
    }

    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        val offer = search(subsidiary, domain)
        if (!offer.orderable) throw DnsException(offer.reason ?: "That name can't be bought.")
        val price = offer.firstYear ?: 0.0
        // A price of 12.34 gives cart id "porkbun:1234"; no tax is added, so both totals are
        // equal.
        return DomainQuote(
            cartId = "porkbun:${(price * 100).roundToLong()}",
            domain = domain, currency = "USD",
            withoutTax = price, withTax = price, renewal = offer.renewal,
            contracts = listOf("Porkbun's domain terms" to "https://porkbun.com/legal/tos"),
        )
    }

    override fun discard(q: DomainQuote) = Unit

    override fun buy(q: DomainQuote): CheckoutResult {
        // The cart id carries the quoted price in cents.
        val cents = q.cartId.substringAfter("porkbun:").toIntOrNull()
            ?: throw DnsException("The price is missing. Get the total again.")
        // Registration gets the quoted cents, and no checkout url is returned.
        return CheckoutResult(orderId = h().register(q.domain, cents), url = null)
    }

    override fun privacy(domain: String): String =
        "Your name and address are hidden by Porkbun's free privacy."

    override fun privacyLine(domain: String): String = "Your name and address stay private (free)."
}
