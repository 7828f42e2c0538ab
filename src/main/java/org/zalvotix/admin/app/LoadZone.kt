package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.HostZone

/** Reads one domain's zone from the engine's DNS host. */
suspend fun DnsEngine.loadZoneRead(domain: String) = host.read(domain)
