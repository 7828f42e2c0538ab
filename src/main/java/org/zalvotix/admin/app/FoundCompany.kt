package org.zalvotix.admin.app

import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderLevel

/**
 * A company found during discovery.
 */
class FoundCompany(
    /** Provider catalogue id, if any. */
    val id: String?,
    val name: String,
    val by: String,
) {
    /** Whether the catalogue entry for [id] may be linked. */
    val linkable: Boolean
        get() = id?.let { ProviderCatalogue.byId(it) }?.let {
            // The entry must not be any-vps, must not be WINDOW level, and must offer some
            // capability besides HOLD_SECRETS. A null or unknown id gives false.
            it.id != "any-vps" && it.level != ProviderLevel.WINDOW &&
                it.capabilities.any { c -> c != Capability.HOLD_SECRETS }
        } ?: false
}
