/*
 * Passes straight to unlinkedDnsCompany; a null result is passed back unchanged.
 */
package org.zalvotix.admin.app

internal suspend fun DomainsHub.unlinkedDnsCompanyOf(d: String, hostId: String): String? =
    unlinkedDnsCompany(d, hostId)
