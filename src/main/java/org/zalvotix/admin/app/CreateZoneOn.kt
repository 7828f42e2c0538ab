package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.ZoneMake

/** Order a brand-new zone. */
suspend fun DomainsHub.createZoneOn(on: DnsHost, domain: String): ZoneMake = on.createZone(domain)
