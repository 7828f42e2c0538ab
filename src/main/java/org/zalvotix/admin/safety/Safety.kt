/*
 * Checks a World for places where one company holds too much, and simulates losing one company.
 * check runs a fixed series of rules over servers, domains and storage, and collects Findings. It
 * adds an OK finding only when no rule raised a WARN, then sorts the list. whatIf sorts every
 * server, domain and storage entry into lose or keep lists for the given company and adds
 * explaining sentences. Both functions compare companies only through normalize and same, so case
 * and surrounding spaces never matter.
 */
package org.zalvotix.admin.safety

import java.util.Locale

/**
 * Scores how concentrated your world is and simulates losing a single
 * company. Diversity is the goal: a company should not hold your server AND
 * your domain AND your backups, and you should be able to lose any one of
 * them without losing everything.
 *
 * Servers at [HOME] are left out of the concentration checks.
 */
object Safety {

    /**
     * Compared after normalize, so "home" or " Home " also count as home.
     */
    const val HOME = "Home"

    /**
     * A null becomes the empty string, and " Home " becomes "home".
     */
    internal fun normalize(s: String?): String = s?.trim()?.lowercase(Locale.ROOT) ?: ""
    /**
     * Two blank or null values are never the same, so a domain with no DNS set does not match a
     * server with no company.
     */
    private fun same(a: String?, b: String?) =
        normalize(a).isNotEmpty() && normalize(a) == normalize(b)

    /**
     * Merges server companies, registrars, DNS companies and storage, with nulls and blanks
     * dropped. Spellings that normalize alike collapse to the first one seen, so "Home" and "home
     * " give one entry "Home". A HOME server adds HOME to the list.
     */
    fun companies(w: World): List<String> =
        (w.servers.map { it.company } +
            w.domains.flatMap { listOfNotNull(it.registrar, it.dns) } +
            w.storage)
            .filter { it.isNotBlank() }
            .groupBy { normalize(it) }
            .map { it.value.first() }
            .sortedBy { normalize(it) }

    fun check(w: World): List<Finding> {
        val found = mutableListOf<Finding>()

        // Includes backup servers, and drops only those at HOME.
        val rented = w.servers.filter { normalize(it.company) != normalize(HOME) }
        // Unlike rented, this keeps HOME servers.
        val primary = w.servers.filter { !it.isBackup }

        // The serious one: same company runs a server, its domain and the domain's DNS.
        for (c in rented.map { it.company }.distinctBy { normalize(it) }) {
            // Since c comes from rented, c is never HOME here.
            val here = w.servers.filter { same(it.company, c) && !it.isBackup }
            // A domain counts only when its registrar and DNS are both at c and it points at one
            // of c's primary servers.
            val doms = w.domains.filter { d ->
                same(d.registrar, c) && same(d.dns, c) &&
                    d.serverIds.any { id -> here.any { it.id == id } }
            }
            // Raises at most one finding per company, and names only the first matching server and
            // domain.
            if (here.isNotEmpty() && doms.isNotEmpty()) {
                found += Finding(
                    id = "one-company-all", level = Level.WARN,
                    title = "$c holds your server, your domain and its DNS",
                    text = "${here[0].name} runs at $c, and ${doms[0].name} is registered and answered there too. " +
                        "If $c locks your account or has a long outage, the server can't be reached and nobody can find it by name.",
                    fix = "Keep the domain's DNS at a company that only does DNS (deSEC is free), or move the domain.",
                    page = "domains",
                )
            }
        }

        // Servers all at one company.
        if (!w.scoped && rented.size >= 2) {
            // This local shadows the function same and holds the distinct normalized companies.
            val same = rented.map { normalize(it.company) }.distinct()
            // The size test means there is no HOME server. Two servers at one company plus one at
            // HOME give no finding.
            if (same.size == 1 && rented.size == w.servers.size) {
                found += Finding(
                    id = "servers-one-company", level = Level.INFO,
                    title = "All ${rented.size} servers are at ${rented[0].company}",
                    text = "One company's bad day takes all of them at once.",
                    fix = "Put the next server, or at least the backups, at a different company.",
                    page = "providers",
                )
            }
        }

        // Backups touching the same company as the server.
        val prim = primary.map { normalize(it.company) }.filter { it != normalize(HOME) }.toSet()
        // A backup server at HOME counts as offsite here.
        val offsite = (w.storage + w.servers.filter { it.isBackup }.map { it.company })
            .filter { it.isNotBlank() }
        if (primary.isNotEmpty()) {
            if (offsite.isEmpty()) found += Finding(
                id = "no-offsite", level = Level.WARN,
                title = "No backup is kept away from the server",
                text = "If the server's disk dies or its company has a problem, the backups go with it, or there are none.",
                fix = "Connect a storage company (Hosting & DNS companies) or set up a LibreBackup somewhere else.",
                page = "providers",
            ) else if (prim.isNotEmpty() && offsite.all { prim.contains(normalize(it)) }) {
                found += Finding(
                    id = "backup-same-company", level = Level.WARN,
                    title = "The backups are at the same company as the server",
                    text = "${offsite[0]} holds both. A problem with that company would take the server and its backups together.",
                    fix = "Keep one copy of the backups at a different company.",
                    page = "providers",
                )
            }
        }

        // Mail and its DNS at one company.
        for (s in w.servers.filter { it.runsMail }) {
            // Only the first domain pointing at the server is checked. A mail server with no
            // domain is skipped.
            val d = w.domains.firstOrNull { d -> d.serverIds.contains(s.id) } ?: continue
            // Suppressed if one-company-all was raised for any company, not only for this server.
            if (same(d.dns, s.company) && found.none { it.id == "one-company-all" }) {
                found += Finding(
                    id = "mail-dns-same", level = Level.INFO,
                    title = "${s.name}'s mail and its DNS are at ${s.company}",
                    text = "Mail needs both to work. If ${s.company} has a problem, mail stops and can't be pointed somewhere else quickly.",
                    fix = "Keep the DNS at a different company so mail can be moved.",
                    page = "domains",
                )
            }
        }

        // Single server, no second machine.
        if (!w.scoped && w.servers.size == 1 && w.servers.none { it.isBackup }) {
            found += Finding(
                id = "single", level = Level.INFO,
                title = "You have one server",
                text = "If it fails there is no second machine to move to. The backups are what saves you.",
                fix = "Make sure a backup lives somewhere else, and test a restore now and then.",
                page = null,
            )
        }

        // INFO findings can stand beside OK. Only a WARN prevents it.
        if (found.none { it.level == Level.WARN }) {
            found += Finding(
                id = "ok", level = Level.OK,
                title = "Your setup is spread out",
                text = if (w.servers.isEmpty()) "Nothing to check yet. Add a server first."
                else if (w.scoped) "No single company holds this server, its name and its backups at once."
                else "No single company holds your server, its name and its backups at once.",
                fix = null, page = null,
            )
        }

        // Orders by descending Level ordinal. sortedBy is stable, so findings of the same level
        // keep the order they were found in.
        return found.sortedBy { (2 - it.level.ordinal) }
    }

    // Simulation. Pure: returns what you would lose if one company ended today.
    fun whatIf(w: World, company: String): Outcome {
        // lose and keep hold short labels, while say holds full sentences.
        val lose = mutableListOf<String>()
        val keep = mutableListOf<String>()
        val say = mutableListOf<String>()

        // Backup servers count among the lost servers too.
        val lostServers = w.servers.filter { same(it.company, company) }
        for (s in w.servers) {
            (if (same(s.company, company)) lose else keep)
                .add(if (s.isBackup) "${s.name} (backup)" else s.name)
        }
        for (d in w.domains) {
            val dnsGone = same(d.dns, company)
            val regGone = same(d.registrar, company)
            // DNS loss is checked first, so a domain whose DNS and registrar are both at the
            // company is listed once, as lost.
            if (dnsGone) {
                lose += "${d.name}: its name stops working"
                say += "${d.name} would stop answering: its DNS is at $company, so nothing could find it until the records are rebuilt somewhere else."
            } else if (regGone) {
                keep += "${d.name} keeps working for now"
                say += "${d.name} keeps working while it is paid up, but you couldn't renew or move it until you get back into $company."
            } else keep += "${d.name}: its name keeps working"
        }
        for (s in w.storage) (if (same(s, company)) lose else keep).add("Backup storage at $s")

        if (lostServers.isNotEmpty()) {
            // Surviving servers are listed only when at least one server is lost.
            if (w.servers.any { !same(it.company, company) }) {
                val others = w.servers.filter { !same(it.company, company) }
                say += "You would still have ${others.joinToString(", ") { it.name }} to work from."
            }
        }
        // True when any storage entry or backup server is at another company, including HOME.
        val backupSafe = w.storage.any { !same(it, company) } ||
            w.servers.any { it.isBackup && !same(it.company, company) }
        if (!backupSafe && lostServers.isNotEmpty()) {
            say += "No backup would be left outside $company, so what was on its servers could not be brought back."
        }
        // An empty World also gets this sentence.
        if (lose.isEmpty()) say += "Nothing you have here depends on $company."

        // The company keeps its spelling as passed in, not its normalized form.
        return Outcome(company, lose, keep, say)
    }
}
