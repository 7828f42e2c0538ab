package org.zalvotix.admin.app

/** Where to ask for removal from a DNSBL.
 *
 *  Delisting can't be done in-app: each RBL has its own web form. So the action is to open that
 *  list's own removal page, deep-linked so the request is one tap away. */
object Delisting {
    // Known RBL removal pages. Matched loosely on the list name/zone we report.
    private val pages = listOf(
        "spamhaus" to "https://check.spamhaus.org/",
        "spamcop" to "https://www.spamcop.net/bl.shtml",
        "barracuda" to "https://www.barracudacentral.org/rbl/removal-request",
        "psbl" to "https://psbl.org/remove",
    )

    /** The removal page for `list` (an RBL zone/name), or null if we don't know it. */
    fun page(list: String): String? {
        // Lowercased so a name like "Spamhaus ZEN" still matches the lowercase keys.
        val l = list.lowercase()
        // Substring match, first entry in list order wins: "zen.spamhaus.org" gives the spamhaus
        // page.
        return pages.firstOrNull { l.contains(it.first) }?.second
    }
}
