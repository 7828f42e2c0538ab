package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote

// Wraps `shop.discard(...)` — best-effort, errors swallowed.
suspend fun discardQuote(buy: DomainBuy, q: DomainQuote) {
    // Every Throwable is dropped, so callers never learn whether discard succeeded.
    try { buy.shop.discard(q) } catch (_: Throwable) {}
}
