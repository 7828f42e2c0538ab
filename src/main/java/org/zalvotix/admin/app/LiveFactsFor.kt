/*
 * Gets a domain's live facts by handing the domain straight to liveOf.
 */
package org.zalvotix.admin.app

suspend fun DomainsHub.liveFactsFor(domain: String): LiveFacts = liveOf(domain)
