/*
 * Forwards zone creation to the host's createZone, and declares a DNS-moving contract whose
 * implementers must supply canEdit, companyOf and write, while the other members have defaults.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.model.Server

/** Creates a DNS zone at the host for one domain. */
suspend fun DnsHost.createZoneFor(domain: String): ZoneMake = createZone(domain)

interface MoveDns {
    // Does nothing by default, so implementers that need no setup need not override it.
    suspend fun ready() {}
    fun canEdit(domain: String): Boolean
    fun companyOf(domain: String): String?
    suspend fun write(domain: String, edits: List<Edit>, summary: String): String?
    suspend fun setReverse(server: Server, ip: String, name: String): String? =
        "The hosting company is not linked, so the reverse name was not set."
    fun allowedListCompany(domain: String): String? = null

    // Returns null by default rather than an empty list.
    suspend fun records(domain: String): List<RRset>? = null
}
