package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer

// Wraps `DomainBuy.shop.search(...)`.
suspend fun searchOffer(buy: DomainBuy, d: String): DomainOffer =
    buy.shop.search(buy.subsidiary, d)
