package org.zalvotix.admin.app

import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.provider.RemoteServer

/**
 * Words for the servers found on the hosting account: short dates, costs,
 * renewal notes and a one-line summary of the list.
 */
object GuideServers {

    private val months =
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** "2026-11-06" → "6 Nov"; anything that isn't a clean date passes through whole. */
    fun day(iso: String): String {
        // Only the first ten characters are read, so "2026-11-06T09:00Z" still gives "6 Nov".
        val p = iso.take(10).split("-")
        val m = p.getOrNull(1)?.toIntOrNull()
        val d = p.getOrNull(2)?.toIntOrNull()
        // The day number is printed as parsed, with no range check; "2026-02-31" gives "31 Feb".
        return if (p.size == 3 && m != null && d != null && m in 1..12) "$d ${months[m - 1]}"
        else iso
    }

    /** The price per year for a twelve-month term, otherwise per month; null without a price. */
    fun cost(r: RemoteServer): String? {
        val p = r.price ?: return null
        val cur = r.currency ?: "EUR"
        // A missing term counts as one month.
        val m = r.priceMonths ?: 1
        // Prices for other terms are spread evenly, so 30 over 3 months shows as 10 a month; a
        // zero term divides by one.
        return if (m == 12) "${Costs.money(p, cur)} a year"
        else "${Costs.money(p / m.coerceAtLeast(1), cur)} a month"
    }

    /** When it next comes up — said plainly whether or not it renews. */
    fun renewal(r: RemoteServer): String? {
        // A blank expiry counts as no expiry, so no renewal text is given.
        val e = r.expires?.ifBlank { null } ?: return null
        // Only an explicit false counts as not renewing; null is treated as renewing.
        return if (r.autoRenew == false) "paid until ${day(e)}, will not renew"
        else "renews ${day(e)}"
    }

    /** The line printed under a name: "plan · cost · renewal", skipping parts that are missing. */
    fun line(r: RemoteServer): String =
        listOfNotNull(r.plan.ifBlank { null }, cost(r), renewal(r)).joinToString(" · ")

    /** How many servers were found, and whether any of them has a price. */
    fun summary(list: List<RemoteServer>): String {
        val n = when (list.size) {
            0 -> "No servers found"
            1 -> "1 server found"
            else -> "${list.size} servers found"
        }
        // One priced server is enough to add the note.
        return if (list.any { it.price != null }) "$n · costs filled in" else n
    }
}
