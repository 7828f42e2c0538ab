package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost

/** The nameservers a host gives a domain. */
suspend fun DomainsHub.nameserversOn(on: DnsHost, domain: String): List<String> = on.nameservers(domain)
