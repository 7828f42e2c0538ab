package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.ZoneMake

/** Creates a DNS zone at the host for one domain. */
suspend fun DnsHost.createZoneFor(domain: String): ZoneMake = createZone(domain)
