package org.zalvotix.admin.domains

import org.zalvotix.admin.ovh.CheckoutResult

/**
 * A registrar's domain shop: search a name, quote a price, buy the quote, list what's owned.
 */
interface DomainShop {

    /** The domains this shop's account already holds. */
    fun owned(): Set<String>

    /**
     * Looks up [domain] under [subsidiary] without owner details, unlike [quote], so it can run
     * before the registrant is known.
     */
    fun search(subsidiary: String, domain: String): DomainOffer

    /** Prices the registration of [domain] for [owner] without paying. */
    fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote

    /** Drops what a [quote] left at the registrar. */
    fun discard(q: DomainQuote)

    /** Places and pays the order the quote started. */
    fun buy(q: DomainQuote): CheckoutResult

    /** What this registrar charges for WHOIS privacy on [domain]. */
    fun privacy(domain: String): String

    /** The privacy line shown for [domain]. */
    fun privacyLine(domain: String): String

    /** Whether registering needs the registrant's details. */
    val needsOwner: Boolean get() = true

    /** Whether this registrar always keeps the registrant's details out of the public WHOIS. */
    val alwaysPrivate: Boolean get() = false
}
