/*
 * Connects this app's domain-buying flow to a Namecheap host that is looked up again on every
 * call. search asks the host whether a name is free and turns the answer into an offer. quote
 * checks the owner's state, runs search again and keeps the owner details in pending, and buy
 * reads them back to register the name. So quote must come before buy for the same domain, and
 * discard drops the stored details.
 */
package org.zalvotix.admin.domains

import org.zalvotix.admin.ovh.CheckoutResult

/**
 * Buying a name through Namecheap's API. Namecheap will not register a
 * domain without an owner's details, so [quote] takes them and [buy] uses them.
 */
class NamecheapDomainShop(
    private val host: () -> NamecheapHost?,
) : DomainShop {

    // The owner details from the last quote, keyed by lower-cased domain,
    // until the name is bought or the quote discarded.
    private val pending = HashMap<String, OwnerDetails>()

    // Endings whose registry makes the owner's name and address public.
    private val noPrivacy = setOf("us")

    /**
     * host is a function called each time, so connecting or disconnecting Namecheap takes effect
     * at the next call.
     */
    private fun requireHost(): NamecheapHost =
        host() ?: throw DnsException("Namecheap is not connected.")

    override fun owned(): Set<String> =
        requireHost().domains().map { it.name }.toSet()

    override fun search(subsidiary: String, domain: String): DomainOffer {
        val offer = requireHost().checkDomain(domain)
        // Case order matters: a taken name is reported first, and gets the premium message when it
        // is also premium, e.g. available=false, premium=true.
        return when {
            !offer.available -> DomainOffer(domain, false, null, null, offer.currency,
                if (offer.premium) "That is a premium name, which this app does not buy."
                else "That name is already taken.")

            offer.premium -> DomainOffer(domain, false, null, null, offer.currency,
                "That is a premium name, which this app does not buy.")

            // Only an available, non-premium, priced name is orderable, so every orderable offer
            // from search carries a first-year price.
            offer.price != null -> DomainOffer(domain, true, offer.price, offer.renewal, offer.currency)

            else -> DomainOffer(domain, false, null, null, offer.currency,
                "Namecheap gave no price for it, so it can't be bought here.")
        }
    }

    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        // The state is checked before any request to the host, so a missing state costs no lookup.
        if (owner.state.isBlank()) {
            throw DnsException(
                "Namecheap needs your state or province. " +
                "Fill it in, then get the total again."
            )
        }
        val offer = search(subsidiary, domain)
        if (!offer.orderable) {
            throw DnsException(offer.reason ?: "That name can't be bought.")
        }
        // The first-year price fills both price fields; the 0.0 fallback is not reached for
        // orderable offers from search.
        val quote = DomainQuote(
            "namecheap:${domain.lowercase()}",
            domain,
            offer.currency,
            offer.firstYear ?: 0.0,
            offer.firstYear ?: 0.0,
            offer.renewal,
            listOf(
                "Namecheap's domain terms" to
                    "https://www.namecheap.com/legal/registrant/universal-tos/",
            ),
        )
        // Keyed lower-case, so a quote for "Example.COM" and a buy for "example.com" share one
        // entry, and a newer quote for the same name replaces the older owner.
        pending[domain.lowercase()] = owner
        return quote
    }

    override fun discard(q: DomainQuote) {
        pending.remove(q.domain.lowercase())
    }

    override fun buy(q: DomainQuote): CheckoutResult {
        // buy reads the entry but leaves it in pending, so it stays until discard removes it.
        val owner = pending[q.domain.lowercase()]
            ?: throw DnsException("The owner details are missing. Get the total again.")
        val task = requireHost().createDomain(q.domain, owner)
        return CheckoutResult(task, null)
    }

    override fun privacy(domain: String): String =
        if (domain.substringAfterLast('.').lowercase() in noPrivacy)
            "This ending cannot hide your name and address: its registry makes them public."
        else "Your name and address are hidden by Namecheap's free privacy."

    override fun privacyLine(domain: String): String {
        val tld = domain.substringAfterLast('.').lowercase()
        return if (tld in noPrivacy) {
            "This ending cannot hide your name and address: its registry makes them public."
        } else {
            "Your name and address stay private (free)."
        }
    }
}
