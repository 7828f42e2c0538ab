package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.HostDomain

/** Lists the domains on the host. */
suspend fun DnsHost.readDomains(): List<HostDomain> = domains()
