package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Catalogue

/** Loads the plan catalogue for [sub] from the host's provider. */
internal suspend fun loadCatalogue(hub: HostHub, sub: String): Catalogue =
    hub.provider.plans(sub)
