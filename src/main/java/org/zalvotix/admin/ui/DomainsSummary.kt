package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.install.RecordGroup
import org.zalvotix.admin.install.WebAddressState
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

// The plain-words text and colours shown for the list of web addresses.
internal object DomainsSummary {

    // True when this address has records of a pointing type but they do not
    // point at this server.
    private fun astray(w: WebAddressState): Boolean {
        val v = w.records ?: return false
        return v.any { it.edit.type in WebAddressState.POINT } && !w.points
    }

    // The headline and its colour, counted on the addresses with something
    // to improve or pointing elsewhere.
    fun answer(l: List<WebAddressState>): Pair<String, Color> {
        val total = l.size
        // Addresses whose records are not read yet never count as needing a look.
        val need = l.count { it.records != null && (it.toImprove > 0 || astray(it)) }
        // Branches are tried in order, so an empty list matches the first and reads as Parked.
        return when {
            // When every address is parked, the headline reads as Parked.
            l.all { it.parked } -> "Parked" to Lp.faint
            // Checking shows only while no read address needs work; any that does outranks the
            // unread ones.
            l.any { it.records == null && !it.parked } && need == 0 ->
                "Checking ${plural(total, "address", "addresses")}…" to Lp.cyan
            need == 0 ->
                (if (total == 1) "1 address, working" else "$total addresses, all working") to
                    Lp.green
            // A single address whose records point elsewhere says so.
            l.any { astray(it) } ->
                (if (total == 1) "Not reaching this server yet" else "$need of $total need a look") to
                    Lp.amber
            else ->
                (if (total == 1) "1 address · ${plural(l[0].toImprove, "thing")} to improve"
                 else "$need of $total need a look") to Lp.amber
        }
    }

    // The small line under the headline. `checkedAt` is when the records were
    // last read.
    fun line(
        l: List<WebAddressState>, checkedAt: Long?, now: Long,
    ): String? = when {
        // A zero timestamp counts as never checked, like null.
        checkedAt != null && checkedAt > 0 -> "Records checked " + Fmt.ago(checkedAt, now)
        l.any { it.records == null } -> "Reading each address's records"
        else -> null
    }

    // The plain-words summary a row carries, per what this server hosts on it:
    // "the server itself (and its mail)", or the apps. null while nothing is
    // known to be hosted there.
    fun uses(w: WebAddressState): String? {
        val v = w.records ?: return null
        val serving = v.filter { it.edit.type in WebAddressState.POINT }
        // Only hostnames other than the address itself and wildcards count, once each; two records
        // on one subdomain plus one on a wildcard give 1.
        val apps = serving.map { it.fqdn }.distinct()
            .count { it != w.domain && !it.startsWith("*.") }
        val mail = v.any { it.edit.type == "MX" }
        // Apps outrank mail, so an address serving apps never mentions its mail.
        return when {
            apps > 0 -> if (apps == 1) "1 app uses it" else "$apps apps use it"
            serving.isNotEmpty() ->
                if (mail) "The server and its mail" else "The server itself"
            mail -> "Mail only"
            else -> null
        }
    }

    // The small states a row carries.
    fun tags(w: WebAddressState): List<Pair<String, Color>> {
        if (w.parked) return listOf("Parked" to Lp.faint)
        val v = w.records
            ?: return listOf("Checking" to Lp.muted)
        val out = mutableListOf<Pair<String, Color>>()
        // Only one state shows: pointing elsewhere first, then problems. Read but empty records
        // give no state tag.
        when {
            astray(w) -> out += "Not pointing here" to Lp.amber
            w.bad > 0 -> out += NeedsCount.needWords(w.bad) to Lp.amber
            else -> if (v.isNotEmpty()) out +=
                (if (w.emailOnly) "Email only" else "Working") to Lp.green
        }
        if (WebAddresses.groups(w).any { it.accepted })
            out += "Accepted" to Lp.faint
        // A link offer replaces any refusal tag.
        if (w.canLink) out += "Link ${w.dnsHost}" to Lp.orange
        else w.refusal?.let { out += "${it.company} refused" to Lp.amber }
        // The padlock tag shows only once its group is in place.
        if (v.any { it.edit.type == "CAA" }) {
            val padlock = WebAddresses.groups(w)
                .firstOrNull { it.title == "Padlock protection" }
            // No group with this title means no tag.
            if (padlock?.ok == true) out += "Padlock" to Lp.green
        }
        return out
    }

}
