package org.zalvotix.admin.app

// Wraps `DomainBuy.shop.owned()`.
suspend fun buyNowOwned(buy: DomainBuy): Set<String> = buy.shop.owned()
