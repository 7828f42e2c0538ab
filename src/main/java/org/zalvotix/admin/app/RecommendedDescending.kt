/*
 * Sorts providers so the higher recommended values come first.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderInfo

// Recommended-first ordering (descending by `recommended`).
class RecommendedDescending : Comparator<ProviderInfo> {
    /**
     * Comparing b against a reverses the natural order.
     */
    override fun compare(a: ProviderInfo, b: ProviderInfo) = b.recommended.compareTo(a.recommended)
}
