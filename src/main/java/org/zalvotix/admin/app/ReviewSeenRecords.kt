/*
 * Returns the records public DNS shows for domain d, via publicRecords.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

internal suspend fun DomainsHub.reviewSeenRecords(d: String): List<RRset> = publicRecords(d)
