package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * The domain "Add" flow - either record the DNS by hand ("manual"),
 * move the domain ("move"), or write the wanted records and report the outcome.
 */
suspend fun DomainsHub.addDomainFlow(manual: Boolean, pick: Server, move: Boolean, domain: String, provider: String) {
    // Order matters: manual is tested before move, so a manual pick never starts a move.
    when {
        manual -> {
            manualFor[pick.id] = true
            c.dnsWanted.check(pick)
        }

        move -> startMove(domain, provider) { applyWantedAfterMove(pick) }

        else -> {
            refresh(true)
            startTicks(domain)
            val note = c.dnsWanted.apply(pick, tickHandler(domain))
            // A non-null note from apply counts as failure for the ticks.
            endTicks(domain, note == null)
            if (note != null) c.say(note, true)
            else c.dnsWanted.note?.let { c.say(it) }
        }
    }
}
