/*
 * Defers reading zone d from the hub's host named src until the function is invoked.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.HostZone

private class ReadSourceZone(
    private val hub: DomainsHub,
    private val src: String,
    private val d: String,
) : suspend () -> HostZone {
    /**
     * The !! throws if hub has no host for src.
     */
    override suspend fun invoke(): HostZone = hub.host(src)!!.read(d)
}
