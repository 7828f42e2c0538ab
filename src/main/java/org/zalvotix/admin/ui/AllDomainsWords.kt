package org.zalvotix.admin.ui

import org.zalvotix.admin.model.plural

/**
 * All the plain words on the All domains screen, in one place.
 */
internal object AllDomainsWords {

    /** The verdict at the top: the heading, and the line under it. */
    fun answer(total: Int, loose: Int, elsewhere: Int = 0): Pair<String, String> =
        when {
            // No addresses wins first, before the loose and elsewhere checks can speak.
            total == 0 -> "No web addresses yet" to
                "Link the company you bought them from, or add one on a server's page"
            loose == 0 && elsewhere == 0 -> "All on a server" to
                "${plural(total, "web address", "web addresses")} ${if (total == 1) "belongs" else "belong"} to a server"
            // Total 5, elsewhere 2 gives "3 on servers · 2 used elsewhere".
            loose == 0 -> "All sorted" to split(total - elsewhere, elsewhere)
            else -> "$loose not on a server" to
                "Pick the server each one belongs to, or mark it as used elsewhere"
        }

    /** An honest " · "-joined split for whatever has a destination. */
    fun split(onServers: Int, elsewhere: Int): String =
        listOfNotNull(
            onServers.takeIf { it > 0 }?.let { "$it on ${if (it == 1) "a server" else "servers"}" },
            elsewhere.takeIf { it > 0 }?.let { "$it used elsewhere" },
        ).joinToString(" · ")

    /** The quiet line on a company's row. */
    fun rowLine(total: Int, loose: Int, elsewhere: Int = 0): String =
        when {
            // The order matters: zero first, then fully placed, then split, then loose.
            total == 0 -> "None yet"
            loose == 0 && elsewhere == 0 -> "${plural(total, "address", "addresses")}, all on a server"
            // split leaves out any part that is zero, so a total made only of elsewhere addresses
            // shows just "N used elsewhere".
            loose == 0 -> split(total - elsewhere, elsewhere)
            else -> "$loose of $total not on a server"
        }

    /** The three cards count domains, not companies — say so. */
    fun looseCard(n: Int) = "${plural(n, "address", "addresses")} not on a server yet"
    fun placedCard(n: Int) = "${plural(n, "address", "addresses")} on a server"
    fun elsewhereCard(n: Int) = "${plural(n, "address", "addresses")} you use somewhere else"
}
