package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote

// Wraps the `shop.privacy(...)` lookup for the quoted domain.
suspend fun buyNowPrivacy(buy: DomainBuy, q: DomainQuote): String =
    buy.shop.privacy(q.domain)
