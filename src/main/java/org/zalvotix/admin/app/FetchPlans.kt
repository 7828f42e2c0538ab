/*
 * Asks the hosting provider for its plan catalogue, passing the force flag through unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.provider.HostingProvider

internal suspend fun fetchPlans(hp: HostingProvider, sub: String, force: Boolean): Catalogue =
    hp.plans(sub, force)
