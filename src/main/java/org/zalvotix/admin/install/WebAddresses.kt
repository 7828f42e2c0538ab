/*
 * Collects what is known about one domain and turns it into the text the domains panel shows. of()
 * pulls the domain row, its DNS company, and the records wanted for the current server out of
 * StepCtx into one WebAddressState. groups, answer, where and need read only that state. fine and
 * accepted decide whether a set of wanted rows counts as working, and group turns that verdict
 * into a RecordGroup.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.ui.sellerName
import org.zalvotix.admin.app.WantedRow

/**
 * The domain shelf as one set of topics, for the page's domains panel
 * and the top line.
 */
object WebAddresses {
    /** Everything known about one domain: where it was bought, which records
     *  are wanted on it, who answers its DNS, and whether we may edit it. */
    fun of(x: StepCtx, domain: String): WebAddressState {
        val c = x.c
        val dom = c.domains.row(domain)
        val host = dom?.answeredBy
        val server = x.server
        // records stays null when there is no server or no wanted rows are stored under its id;
        // later code reads null as "still checking", not as an empty zone.
        val records = server?.let { c.dnsWanted.rows[it.id]?.filter { r -> r.domain == domain } }
        val hostId = host?.let(DnsCompany::providerId)
        val canEdit = c.domains.canEdit(domain)
        val refused = c.domains.refusalFor(hostId, domain)
        // Picks the first stored host id whose base id equals the DNS company's provider id, so a
        // plain id and a suffixed variant of it both match.
        val linkedId = hostId?.let { id ->
            c.domains.hostIds().firstOrNull { ProviderCatalogue.baseId(it) == id }
        }
        // A link error is set only when a matching host is linked, editing is not allowed, and no
        // refusal is recorded; a present inventory entry gives "missing", an absent one "reading".
        val linkError = linkedId?.takeIf { !canEdit && refused == null }?.let { id ->
            if (c.domains.inventory[id] != null) "missing" else "reading"
        }
        return WebAddressState(
            domain,
            dom?.registrar,
            host,
            hostId,
            canEdit,
            records,
            refused,
            c.dnsWanted.purposeOf(domain),
            linkError,
        )
    }

    /** Each kind of thing we check stands alone. */
    fun groups(w: WebAddressState): List<RecordGroup> {
        val rows = w.records ?: return emptyList()
        val out = mutableListOf<RecordGroup>()
        val routing = rows.filter { it.edit.type in WebAddressState.POINT }
        // One unchecked, unaccepted routing row replaces the whole routing verdict with a single
        // failing "couldn't check" group, so a silent DNS answer never reads as a wrong record.
        if (routing.any { it.state == CheckState.UNKNOWN && !it.accepted }) {
            out += RecordGroup("Couldn't check the records", "DNS didn't answer just now, so nothing was changed", false, null, false)
        } else if (routing.isNotEmpty()) {
            val names = routing.map { it.fqdn }.distinct()
            // For example, with the names example.com, *.example.com, app.example.com and
            // api.example.com, the bare domain and the wildcard are skipped, so apps is 2.
            val apps = names.count { it != w.domain && !it.startsWith("*.") }
            out += if (fine(routing)) group(routing, "points", "Points to your server", "${w.domain}${if (apps > 0) " and ${plural(apps, "app name")}" else ""}", "")
            else group(routing, "points", "Not all names point here", "", "${plural(routing.count { !fine(listOf(it)) }, "name")} still to point at your server")
        }
        val mail = rows.filter { it.edit.type in WebAddressState.MAIL }
        if (mail.isNotEmpty()) out += group(mail, "mail", "Mail", "Delivery and signatures in place", "${plural(mail.count { !fine(listOf(it)) }, "mail record")} missing, so mail may not arrive")
        val caa = rows.filter { it.edit.type == "CAA" }
        if (caa.isNotEmpty()) out += group(caa, "caa", "Padlock protection", "Only Let's Encrypt can issue", "1 small safety setting to add",
            "The padlock in the browser comes from Let's Encrypt. This setting tells every other certificate company to refuse padlocks for your address, so nobody can get one to pretend to be your site. Your site works without it; it's an extra lock.")
        // List subtraction removes the rows that are equal to ones already grouped, so each row
        // lands in exactly one group.
        val other = rows - routing.toSet() - mail.toSet() - caa.toSet()
        if (other.isNotEmpty()) out += group(other, "other", "Other records", "${plural(other.size, "record")} in place", "${plural(other.count { !fine(listOf(it)) }, "record")} to fix")
        return out
    }

    /** One line for the ROW on the shelf. */
    fun answer(w: WebAddressState): String {
        val rows = w.records
        // Branch order matters: parked wins outright, and email-only needs checked rows. A null
        // list is tested before an empty one, so an empty list never reads as "Checking…".
        return when {
            w.parked -> "Parked"
            w.emailOnly && rows != null && !w.unchecked ->
                if (w.toImprove > 0) "Email only · ${plural(w.toImprove, "thing")} to improve" else "Email only · works"
            rows == null -> "Checking…"
            rows.isEmpty() -> if (w.toImprove > 0) "${plural(w.toImprove, "thing")} to improve" else "Nothing to point yet"
            w.unchecked -> "Couldn't check the records just now"
            !w.points -> "Not reaching your server yet"
            w.toImprove > 0 -> "Works · ${plural(w.toImprove, "thing")} to improve"
            else -> "Works"
        }
    }

    /** The second line for the ROW: where it was bought, and who answers DNS. */
    fun where(w: WebAddressState): String? {
        val bought = sellerName(w.seller)
        return when {
            // Matching the DNS host to the seller ignores case and switches the wording to "also
            // at".
            bought != null && w.dnsHost != null ->
                "Bought from $bought. Its DNS is ${if (w.dnsHost.equals(bought, ignoreCase = true)) "also at" else "at"} ${w.dnsHost}."
            bought != null -> "Bought from $bought."
            w.dnsHost != null -> "Its DNS is at ${w.dnsHost}."
            else -> null
        }
    }

    /** What remains wanted, one short line. */
    fun need(w: WebAddressState): String = when {
        w.parked -> "${w.domain} · parked, nothing is wanted yet"
        w.refusal != null -> "${w.domain} · ${w.refusal.company} is linked but refused this connection"
        // an unanswered check is not the same as an empty zone
        w.unchecked -> "${w.domain} · couldn't check its records just now"
        (w.records?.isNotEmpty() == true) && !w.points ->
            "${w.domain} · ${if (w.canLink) "link ${w.dnsHost} so ${Brand.name} can point it at this server" else "not pointing at this server yet"}"
        // This is reached only when the records are empty or already point here, so the link
        // prompt offers to fix records rather than to point the domain.
        w.canLink -> "${w.domain} · link ${w.dnsHost} so ${Brand.name} can fix its records"
        w.bad > 0 -> "${w.domain} · ${plural(w.bad, "record")} to fix"
        w.records == null -> "${w.domain} · checking its records"
        else -> "${w.domain} · works"
    }

    /** True when every row is OK, or differs but isn't ours to own. */
    private fun fine(l: List<WantedRow>) = l.all { it.state == CheckState.OK || (it.state == CheckState.DIFFERENT && !it.owned) }

    /** Not fine, but every wrong row has been deliberately accepted. */
    private fun accepted(l: List<WantedRow>) = !fine(l) && l.filter { it.state != CheckState.OK && (it.state != CheckState.DIFFERENT || it.owned) }.all { it.accepted }

    /**
     * Text and flag both come from fine. accepted is worked out on its own: for example, one owned
     * DIFFERENT row that was accepted gives ok2 false and accepted true.
     */
    private fun group(rows: List<WantedRow>, key: String, title: String, ok: String, bad: String, info: String? = null): RecordGroup {
        val ok2 = fine(rows)
        return RecordGroup(title, if (ok2) ok else bad, ok2, info, key = key, accepted = accepted(rows))
    }
}
