package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer
import org.zalvotix.admin.domains.DomainQuote

// Wraps the per-domain quote call.
suspend fun priceQuote(buy: DomainBuy, o: DomainOffer): DomainQuote = buy.shop.quote(buy.subsidiary, o.domain, buy.owner)
