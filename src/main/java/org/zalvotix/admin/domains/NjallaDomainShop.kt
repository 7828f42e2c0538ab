/*
 * Sells names through a Njalla API that is looked up again on every call, with every price in
 * euros. search finds the offer, quote checks the Njalla balance and writes the price in cents
 * into the cart id, and buy reads that price back, fetches the current price and balance again,
 * and registers only if nothing has changed. No state is kept between calls, so discard has
 * nothing to drop. Njalla failures reach callers as DnsException.
 */
package org.zalvotix.admin.domains

import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.njalla.NjallaOffer
import org.zalvotix.admin.ovh.CheckoutResult

/**
 * Sells names through Njalla, which registers them in its own name, so no
 * owner details are asked for and the owner stays out of the public record.
 */
class NjallaDomainShop(
    private val host: () -> NjallaApi?,
) : DomainShop {

    private fun requireApi(): NjallaApi =
        host() ?: throw DnsException("Njalla is not connected.")

    /** Runs a call to Njalla, turning a [NjallaFailure] into a [DnsException]. */
    private fun <T> run(call: () -> T): T =
        try {
            call()
        } catch (failure: NjallaFailure) {
            // A failure with no message becomes an empty-string message, and the failure's code
            // and link are kept.
            throw DnsException(failure.message ?: "", failure.code, failure.link)
        }

    /**
     * Since this is false, quote ignores its owner argument.
     */
    override val needsOwner: Boolean
        get() = false

    override val alwaysPrivate: Boolean
        get() = true

    override fun owned(): Set<String> =
        run { requireApi().domains() }.map { it.name }.toSet()

    /**
     * Both lookups accept only an exact name match; e.g. "shop.example.eu" is searched first in
     * full, then by the label "shop". Failures in either lookup are converted by run.
     */
    private fun find(fqdn: String): NjallaOffer? = run {
        val name = fqdn.lowercase()
        val label = name.substringBefore('.')
        val exact = requireApi().findDomains(name).firstOrNull { it.name == name }
        // Not found by the full name: search by the label alone.
        exact ?: requireApi().findDomains(label).firstOrNull { it.name == name }
    }

    override fun search(subsidiary: String, domain: String): DomainOffer {
        val offer = find(domain)
            ?: return DomainOffer(domain, false, null, null, "EUR", "Njalla does not sell that ending.")

        if (!offer.available) {
            return DomainOffer(domain, false, null, null, "EUR", "That name is already taken.")
        }
        val price = offer.price
            ?: return DomainOffer(domain, false, null, null, "EUR",
                "Njalla gave no price for it, so it can't be bought here.")
        // Njalla's offer has one price, so it is used for both the first year and the renewal.
        return DomainOffer(domain, true, price, price, "EUR")
    }

    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        val offer = search(subsidiary, domain)
        if (!offer.orderable) {
            throw DnsException(offer.reason ?: "That name can't be bought.")
        }
        val price = offer.firstYear ?: 0.0

        // The purchase is paid from the Njalla balance, so check it covers the price.
        val balance = run { requireApi().balance() }
        // The 1e-9 margin lets a balance that differs from the price only by floating-point
        // rounding still pass.
        if (balance + 1e-9 < price) {
            throw DnsException(
                NjallaApi.lowBalanceMessage(balance, price),
                0,
                "https://njal.la/settings/",
            )
        }

        // The cart id carries the price in cents, e.g. 15.5 becomes "njalla:1550", which is what
        // buy checks against.
        return DomainQuote(
            "njalla:${Math.round(price * 100)}",
            domain,
            "EUR",
            price,
            price,
            offer.renewal,
            listOf("Njalla's terms" to "https://njal.la/terms/"),
        )
    }

    override fun discard(q: DomainQuote) {}

    override fun buy(q: DomainQuote): CheckoutResult {
        // If the prefix is missing, substringAfter returns the whole id, so a cart id from another
        // shop fails to parse and is refused.
        val paidCents = q.cartId.substringAfter("njalla:").toIntOrNull()
            ?: throw DnsException("The price is missing. Get the total again.")

        // Price and balance are checked again rather than trusted from the quote.
        val current = find(q.domain)?.takeIf { it.available }?.price
            ?: throw DnsException(
                "Njalla no longer offers ${q.domain}. Nothing was charged.")
        // Comparing whole cents avoids exact float equality: 15.499 and 15.50 both round to 1550
        // and count as unchanged.
        if (Math.round(current * 100).toInt() != paidCents) {
            throw DnsException(
                "The price changed to ${NjallaApi.euro(current)}. " +
                    "Get the total again. Nothing was charged."
            )
        }
        val balance = run { requireApi().balance() }
        if (balance + 1e-9 < current) {
            throw DnsException(
                NjallaApi.lowBalanceMessage(balance, current),
                0,
                "https://njal.la/settings/",
            )
        }

        val task = try {
            requireApi().registerDomain(q.domain, 1)
        } catch (failure: NjallaFailure) {
            // A registration failure goes through lowOr with the current price before it is
            // rethrown as a DnsException.
            val translated = requireApi().lowOr(failure, current)
            throw DnsException(translated.message ?: "", translated.code, translated.link)
        }
        return CheckoutResult(task, null)
    }

    override fun privacy(domain: String): String =
        "Njalla is the registrant, so your name and address are not in the public record."

    override fun privacyLine(domain: String): String =
        "Registered in Njalla's own name, so your details stay private (included)."
}
