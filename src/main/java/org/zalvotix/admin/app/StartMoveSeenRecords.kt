/*
 * Returns the records public DNS shows for domain d.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

internal suspend fun DomainsHub.startMoveSeenRecords(d: String): List<RRset> = publicRecords(d)
