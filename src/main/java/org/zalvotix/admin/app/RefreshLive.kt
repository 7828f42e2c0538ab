package org.zalvotix.admin.app

/** Re-reads the live facts about one domain. */
suspend fun DomainsHub.liveFactsOf(domain: String): LiveFacts = liveOf(domain)
