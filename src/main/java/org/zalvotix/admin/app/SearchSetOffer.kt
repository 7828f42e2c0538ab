package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer

// Offer for base + tld: an unavailable placeholder when the domain is
// already owned, otherwise the shop's search result, or null when the
// search fails.
suspend fun searchSetOffer(buy: DomainBuy, base: String, tld: String, have: Set<String>): DomainOffer? {
    val d = base + tld
    // Ownership check is an exact match on base + tld, with no case folding.
    return if (d in have) {
        DomainOffer(
            d, false, null, null,
            "GBP", "Already in your ${buy.companyName} account",
        )
    } else {
        // Any search failure yields null instead of propagating.
        try { buy.shop.search(buy.subsidiary, d) } catch (_: Throwable) { null }
    }
}
