/*
 * Sets a domain's Namecheap name servers when invoked, then returns the state Namecheap reports
 * afterwards.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.NamecheapHost

private class RestoreNameServers(
    private val own: Boolean,
    private val nc: NamecheapHost,
    private val d: String,
    private val servers: List<String>,
) : suspend () -> NamecheapHost.NsState {
    override suspend fun invoke(): NamecheapHost.NsState {
        // When own is true, servers is ignored and Namecheap's defaults are used.
        if (own) nc.setDefaultNameservers(d) else nc.setNameservers(d, servers)
        return nc.nameserverState(d)
    }
}
