package org.zalvotix.admin.app

/** The RDAP response body for a domain. */
suspend fun DomainsHub.rdapBodyOf(domain: String): String? = rdapBody(domain)
