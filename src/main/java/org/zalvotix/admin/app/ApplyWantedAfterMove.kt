/*
 * Applies the server's wanted DNS records, with no tick handler; addDomainFlow passes this to
 * startMove as its follow-up step.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun DomainsHub.applyWantedAfterMove(s: Server) {
    c.dnsWanted.apply(s)
}
