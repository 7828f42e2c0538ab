/*
 * Reads domain d's zone from host src, and throws if host(src) returns null.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

internal suspend fun DomainsHub.startMoveHostZone(src: String, d: String): HostZone = host(src)!!.read(d)
