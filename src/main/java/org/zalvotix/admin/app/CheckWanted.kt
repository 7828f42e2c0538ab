package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.RRset

/**
 * Check the wanted set into [list]: each domain's edits are checked by lookup
 * and, where the domain can be edited, against the zone's live records; one
 * row is added per edit.
 */
internal fun checkWanted(w: Map<String, List<Edit>>, hub: DnsWantedHub, list: ArrayList<WantedRow>) {
    for ((d, edits) in w) {
        val zn = hub.c.domains.zoneOf(d)
        val own = hub.c.domains.store.own(zn)
        val checked = MailCheck.run(edits, d, "", null, hub.lookup)
        val canRead = hub.c.domains.canEdit(d)
        // A throw while reading is treated like an uneditable domain, so zone stays null.
        val zone: List<RRset>? = if (!canRead) null else try {
            hub.c.domains.engineFor(d)?.host?.read(zn)?.rrsets
        } catch (_: Throwable) { null }
        edits.forEachIndexed { i, e ->
            val r = checked.getOrNull(i)
            val dKey = own.any { it.name == hub.c.domains.inZone(d, e.name) && it.type == e.type }
            val edit = e.copy(name = hub.c.domains.inZone(d, e.name))
            val (st, found) = DnsWantedHub.fromZone(edit, r?.state ?: CheckState.UNKNOWN, r?.found ?: "", zone)
            list += WantedRow(d, e, st, found, dKey, hub.isAccepted(d, DnsWantedHub.groupKey(e.type)))
        }
    }
}
