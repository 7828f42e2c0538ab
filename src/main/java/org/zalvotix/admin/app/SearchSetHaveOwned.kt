/*
 * Returns the shop's owned() set directly, and any exception from it propagates.
 */
package org.zalvotix.admin.app

suspend fun searchSetHaveOwned(buy: DomainBuy): Set<String> = buy.shop.owned()
