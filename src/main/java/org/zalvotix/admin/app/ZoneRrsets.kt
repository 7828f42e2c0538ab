package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.RRset

/** The zone's record sets as the host reads them (null = no zone read). */
private fun zoneRrsets(e: DnsEngine, zn: String): List<RRset>? {
    // Null means the zone could not be read, which is different from a zone with no record sets.
    val z = e.host.read(zn) ?: return null
    return z.rrsets
}
