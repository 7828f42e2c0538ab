/*
 * Moves a domain onto Namecheap's default name servers and, when copyFrom names another host,
 * copies and verifies that host's records, returning the sentence about the copy. The source list
 * is read before anything changes, both lists are backed up, then the switch and settings update
 * happen before copying. The two Ref holders report name-server state and whether the switch
 * happened, even when a later step throws.
 */
package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.model.ManagedDomain

/** Switch the domain to Namecheap's name servers, backing up both record lists first,
 *  and return the sentence the result line carries about the move. */
private suspend fun CoroutineScope.namecheapNote(
    st: Ref.ObjectRef<NamecheapHost.NsState>,
    nc: NamecheapHost,
    d: String,
    copyFrom: String?,
    hub: DomainsHub,
    switched: Ref.BooleanRef,
): String {
    st.element = nc.nameserverState(d)
    val old = copyFrom?.let { id ->
        val src = hub.host(id)?.read(d) ?: throw DnsException("The records at ${hub.nameOf(id)} could not be read, so the name servers were not changed.")
        src
    }
    // Back up Namecheap's own list before overwriting it, plus the source list.
    val namecheapBackup = runCatching { nc.read(d) }.getOrNull()
    // The extras keep the earlier name-server state alongside Namecheap's prior records.
    hub.store.saveBackup(
        ZoneBackup(d, "namecheap", hub.c.p.now(), "Before switching to Namecheap's DNS",
            namecheapBackup?.rrsets ?: emptyList(), namecheapBackup?.readOnly ?: emptyList(),
            mapOf("nsUsingOurDns" to st.element!!.usingOurDns.toString(),
                "nsServers" to st.element!!.servers.joinToString(","))),
    )
    if (copyFrom != null && old != null) {
        hub.store.saveBackup(
            ZoneBackup(d, copyFrom, hub.c.p.now(), "Before moving the DNS to Namecheap",
                old.rrsets, old.readOnly, old.extras),
        )
    }
    nc.setDefaultNameservers(d)
    // Set right after the switch so a caller knows it happened even if copying later throws.
    switched.element = true
    hub.moveTarget[d] = "namecheap"
    val dom = hub.managed(d) ?: ManagedDomain(name = d)
    // Replaces any settings entry for d with one marked namecheap, keeping the managed entry's
    // other fields.
    hub.c.updateSettings(hub.c.settings.copy(domains = hub.c.settings.domains.filterNot { it.name == d } + dom.copy(dnsProvider = "namecheap")))

    val copied = if (old != null) {
        val engine = hub.engineFor(d) ?: throw DnsException("The records could not be copied (no connection to Namecheap's list).")
        val r = hub.copyRecords(d, engine, old.rrsets, "Copied from ${hub.nameOf(copyFrom!!)}")
        // An unverified copy throws, carrying the copy result.
        if (!r.verified) throw DomainsHub.CopyFailed(r)
        " ${r.sentence(true)}"
    } else " No records were copied: Namecheap's list is whatever it already held."
    return copied
}
