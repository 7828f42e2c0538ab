package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Catalogue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.provider.HostingProvider

/** Loads the plan catalogue for [sub] from the host's provider. */
internal suspend fun loadCatalogue(hub: HostHub, sub: String): Catalogue =
    hub.provider.plans(sub)

/**
 * Load the price list and fall back to the last saved one if the fetch fails.
 */
internal suspend fun Wizard.runLoadCatalogue(
        hp: HostingProvider, sub: String, force: Boolean) {
    try {
        catalogue = withContext(p.io) { fetchCatalogue(hp, sub, force) }
    } catch (e: Exception) {
        // On any fetch failure, a saved list is shown with a notice; with none, catalogue keeps
        // whatever it held before.
        val old = hp.stalePlans(sub)
        if (old != null) {
            catalogue = old
            catalogueError = "Couldn't reach ${hp.name}, so this is the last price list that was saved."
        } else {
            catalogueError =
                "Couldn't reach ${hp.name}'s price list. Check your connection and try again."
        }
    } finally {
        // Cleared in every path, so the busy state ends after success, fallback or failure.
        catalogueBusy = false
    }
}

// The host's price list for [sub]; force asks past any list kept from before.
private fun fetchCatalogue(hp: HostingProvider, sub: String, force: Boolean): Catalogue =
    hp.plans(sub, force)
