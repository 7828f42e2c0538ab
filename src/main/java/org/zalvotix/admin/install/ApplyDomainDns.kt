package org.zalvotix.admin.install

import org.zalvotix.admin.model.Server

/** Applies the wanted DNS records for [s]. */
suspend fun Installer.applyDomainDns(s: Server) {
    // All record work is left to c.dnsWanted.
    c.dnsWanted.apply(s)
}
