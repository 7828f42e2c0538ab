package org.zalvotix.admin.app

/** A domain's nameservers, as the lookup reports them. */
suspend fun DomainsHub.nameserversOf(domain: String): List<String> = lookup.nameservers(domain)
