/*
 * Saves a backup of a Namecheap domain's nameserver state and records, then points the domain at
 * the move's nameservers.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup

// Back up Namecheap's name servers and records before changing the name servers.
internal suspend fun saveNamecheapBackup(
    nc: NamecheapHost, d: String, hub: DomainsHub, m: DnsMoveState,
) {
    // If this read fails, the function stops before saving a backup or changing anything.
    val st = nc.nameserverState(d)
    // If reading the records fails, the backup is still saved, with empty record lists.
    val z = runCatching { nc.read(d) }.getOrNull()
    hub.store.saveBackup(
        ZoneBackup(
            domain = d, host = "namecheap",
            at = hub.c.p.now(),
            reason = "Before changing the name servers",
            rrsets = z?.rrsets ?: emptyList(),
            readOnly = z?.readOnly ?: emptyList(),
            extras = mapOf(
                "nsUsingOurDns" to st.usingOurDns.toString(),
                "nsServers" to st.servers.joinToString(",")),
        ))
    // Runs only after saveBackup has returned.
    nc.setNameservers(d, m.nameservers)
}
