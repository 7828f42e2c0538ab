/*
 * Reads domain d's zone from host s, and throws if host(s) returns null.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

internal suspend fun DomainsHub.reviewHostZone(s: String, d: String): HostZone = host(s)!!.read(d)
