package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.ovh.CheckoutResult

// Wraps the `shop.buy(...)` checkout for a quote.
suspend fun buyNowCheckout(
    buy: DomainBuy,
    q: DomainQuote,
): CheckoutResult =
    buy.shop.buy(q)
