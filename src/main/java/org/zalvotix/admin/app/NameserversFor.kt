/*
 * Delegates a domain's nameserver lookup to the given DNS host.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost

internal suspend fun DomainsHub.nameserversFor(h: DnsHost, d: String): List<String> = h.nameservers(d)
