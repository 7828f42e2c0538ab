package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Change
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Verification

/**
 * Re-checks a domain that was edited earlier. Rebuilds the change list from the logged changes in
 * the [ChangeLog] (before → after) and verifies it.
 */
suspend fun DnsEngine.recheckZone(domain: String, last: ChangeLog): List<Verification> =
    verify(domain, last.changes.map { Change(before = it.before, after = it.after) })
