package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * LinkOffers.kt — the proactive-link engine. Walks the fleet and surfaces "link them"
 * offers for machines that are compatible.
 */

object LinkOffers {
    /** 30 days. */
    const val SNOOZE_MS = 30L * 24 * 3600 * 1000

    /** "MY servers": everything except rows paired as a member. */
    private fun mine(c: Controller) =
        c.servers.filter { it.paired?.isMember != true }

    /**
     * ZalvoTix-likeness: the probed capabilities when known, otherwise the enrollment
     * flag or an existing pairing.
     */
    private fun runsLp(c: Controller, s: Server): Boolean {
        // A probed capability decides even when it says no; the enrollment flag and pairing count
        // only when nothing was probed.
        c.caps.of(s)?.let { return it.lp }
        return s.runsZalvoTix == true || s.paired != null
    }

    // ── roles ──

    /** Every own server advertising LibrePost (could relay mail for someone). */
    fun relays(c: Controller): List<Server> = mine(c).filter { Roles.has(it, Product.LIBREPOST) == true }

    /** Every remote backup server. */
    fun backupServers(c: Controller): List<Server> = c.backupServers.backupServers()

    /** Can `s` act as a mail SOURCE: a non-member LP machine already running Stalwart that
     *  isn't itself a relay and has no mail link from it yet. */
    fun mailSource(c: Controller, s: Server): Boolean =
        s.paired?.isMember != true &&
            runsLp(c, s) &&
            "stalwart" in (s.apps ?: emptyList()) &&
            Product.LIBREPOST.id !in (s.apps ?: emptyList()) &&
            // One mail link per source.
            c.settings.mailLinks.none { it.substringBefore(':') == s.id }

    /** Can `s` act as a backup SOURCE: a non-member LP machine that isn't a backup server,
     *  isn't already some backup's source and isn't paired for remote backup. */
    fun backupSource(c: Controller, s: Server): Boolean =
        s.paired?.isMember != true &&
            runsLp(c, s) &&
            !c.backupServers.isBackupServer(s) &&
            c.backupServers.sourceFor(s) == null && s.paired?.remoteBackup != true

    // ── the engine ──

    /**
     * Offers for the card the user is looking at: who could link INTO `target` for `kind`.
     * Callers filter [snoozed].
     */
    fun forTarget(c: Controller, target: Server, kind: AddKind): List<LinkOffer> {
        // Both checks share the (Controller, Server) -> Boolean shape, so either reference fits
        // here.
        val ok = when (kind) {
            AddKind.MAIL -> ::mailSource
            AddKind.BACKUPS -> ::backupSource
            else -> return emptyList() // only mail and backups carry offers
        }
        // A machine is never offered as its own source, even if it passes the check.
        return mine(c).filter { it.id != target.id && ok(c, it) }
            .map { LinkOffer(kind, source = it, target = target) }
    }

    /**
     * Offers pivoting from `source`: the relays it could send mail through and the backup
     * servers it could back up to.
     */
    fun forSource(c: Controller, source: Server): List<LinkOffer> {
        val mail = if (mailSource(c, source))
            relays(c).filter { it.id != source.id }.map { LinkOffer(AddKind.MAIL, source, it) }
        else emptyList()
        val backups = if (backupSource(c, source))
            backupServers(c).filter { it.id != source.id }.map { LinkOffer(AddKind.BACKUPS, source, it) }
        else emptyList()
        // Within each kind the order follows relays() and backupServers(); pending() keeps only
        // the first unsnoozed offer of each kind.
        return mail + backups
    }

    /** Currently snoozed (silenced until its timer lapses)? */
    fun snoozed(c: Controller, o: LinkOffer): Boolean =
        (c.settings.offerSnoozed[o.key] ?: 0L) > c.p.now()

    /** The unsnoozed offers from a source node, one row per kind. */
    fun pending(c: Controller, source: Server): List<LinkOffer> =
        forSource(c, source)
            .filterNot { snoozed(c, it) }
            .distinctBy { it.kind }

    /**
     * Re-snoozing replaces any earlier expiry for the same key with now + 2,592,000,000 ms (30
     * days).
     */
    fun snooze(c: Controller, o: LinkOffer) {
        c.updateSettings(c.settings.copy(
            offerSnoozed = c.settings.offerSnoozed + (o.key to c.p.now() + SNOOZE_MS),
        ))
    }

    /** Drop the snooze for `o`, if there is one. */
    fun forget(c: Controller, o: LinkOffer) {
        // Skip the write when there is no snooze, so forgetting an unsnoozed offer never calls
        // updateSettings.
        if (o.key !in c.settings.offerSnoozed) return
        c.updateSettings(c.settings.copy(offerSnoozed = c.settings.offerSnoozed - o.key))
    }
}
