package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer

/**
 * Orders a server from [hp], then polls the host's list until the new
 * server is ready and adopts it.
 *
 * Once the order call has run, the order may have been placed even when
 * a failure follows, so those failures point to Check, and [unclear] is
 * set where the outcome is not known.
 */
internal suspend fun Wizard.buyNow(hp: HostingProvider, hb: HostHub, q: Quote, publicKey: String?) {
    // Keep the app alive while the order is placed and awaited
    val h = p.keepAlive.hold("Ordering a server", "Waiting for ${hp.name}")
    // The outer finally closes the hold on every path, including the early returns inside.
    try {
        try {
            // If the account can't be read first, nothing has been ordered yet
            val snapshot = try { withContext(p.io) { fetchSnapshot(hp) } } catch (e: Exception) {
                buyPhase = Phase.FAILED
                buyMessage = "Couldn't look at your ${hp.name} account first, so nothing was ordered."
                // Returns before buyServer runs, so purchase and unclear are left as they were.
                return
            }
            hb.remoteList = snapshot
            // Clearing first drops servers that are no longer in the host's list.
            hb.remote.clear()
            for (it in snapshot) hb.remote[it.id] = it

            // Ids that existed before the order
            val before = snapshot.map { it.id }.toSet()
            // Kept on [orderBefore] so a later check compares against the same list
            orderBefore = before

            // Place the order
            val bought = withContext(p.io) { buyServer(hp, q, publicKey) }
            purchase = bought
            // A purchase came back, so the outcome is known even if waiting fails later.
            setUnclear(false)

            buyMessage = when {
                hp.paysOnTheirSite -> "Waiting for you to pay at ${hp.name}. " +
                    "The app carries on once ${hp.name} has made the server."
                else -> "Ordered. ${hp.name} is setting the server up; this can take a few minutes"
            }

            // Paying on the host's site gets twice the wait
            val limit = if (hp.paysOnTheirSite) waitMs * 2 else waitMs
            var waited = 0L
            var found: RemoteServer? = null
            var seen: RemoteServer? = null
            // With waitMs 60000 and pollMs 5000, polls run at waited 0, 5000, …, 60000: at most 13
            // polls, because the test is <=.
            while (waited <= limit && found == null) {
                val list = try {
                    // Read the server list off the main thread
                    withContext(p.io) { pollList(hp) }
                } catch (e: Exception) {
                    // A failed poll is not fatal; keep waiting
                    if (!hp.paysOnTheirSite)
                        buyMessage = "Ordered. Still waiting for ${hp.name} to show the server (${e.message?.take(80)})"
                    // An empty list makes seen null for this round, so the final message reflects
                    // only the last poll.
                    emptyList()
                }
                seen = list.firstOrNull { newOne(it, before, bought) }
                // The host decides whether the new server is ready
                found = seen?.takeIf { hp.ready(it) }
                // A pay-site host gets its own waiting message
                if (hp.paysOnTheirSite && found == null) {
                    val words = if (seen != null) "${hp.name} is making the server. " +
                        "This takes a few minutes."
                    else "Waiting for you to pay at ${hp.name}. " +
                        "The app carries on once ${hp.name} has made the server."
                    // Updates the hold only when the text changes, not on every poll.
                    if (words != buyMessage) { buyMessage = words; h.update(words) }
                }
                if (found == null) {
                    delay(pollMs)
                    // coerceAtLeast(1) keeps waited growing, so the loop still ends when pollMs is
                    // 0 or negative.
                    waited += pollMs.coerceAtLeast(1)
                } else {
                    // Refresh the hub with the list that holds the new server
                    hb.remoteList = list
                    hb.remote.clear()
                    for (it in list) hb.remote[it.id] = it
                }
            }

            // purchase and orderBefore stay set, so a later Check can look for the server against
            // the same list.
            if (found == null) {
                // The server may still appear; say what is known so far
                buyPhase = Phase.FAILED
                buyMessage = when {
                    seen != null -> "${hp.name} has the server, but it is " +
                        "${seen!!.state.lowercase()}. Look at it in your ${hp.name} " +
                        "account, then press Check again."
                    hp.paysOnTheirSite -> "${hp.name} has not made the server yet. " +
                        "If you have paid, give it a few minutes and press Check again."
                    bought.payUrl != null -> "The order is placed but not paid yet. " +
                        "Pay it at ${bought.payUrl}, then press Check again."
                    else -> "The order is placed, but the server has not appeared yet. " +
                        "Press Check again in a few minutes."
                }
                return
            }

            wasBought = true
            hp.orderSettled()
            adopt(found!!)
            buyPhase = Phase.DONE
            buyMessage = "Your server is ready"
        } catch (failure: HostFailure) {
            // Link failures return without touching unclear.
            if (failure.link != null) {
                // The host sent a link to show along with its message
                buyPhase = Phase.FAILED
                buyMessage = failure.message ?: ""
                buyLink = failure.link
                return
            }
            // A 4xx answer means the host refused the order
            val refused = failure.code in 400..499
            // Pay-site failures always report that nothing was ordered.
            if (hp.paysOnTheirSite) {
                buyPhase = Phase.FAILED
                val message = failure.message.orEmpty().ifBlank {
                    "${hp.name} did not open its order page."
                }
                buyMessage = "$message Nothing was ordered."
                return
            }
            // A 4xx is a clear refusal; any other failure before a purchase came back leaves the
            // outcome unknown.
            if (purchase == null && !refused) setUnclear(true)
            buyPhase = Phase.FAILED
            // Show the host's own reason, if it gave one
            val detail = failure.message?.substringAfter(": ", "")
                ?.take(120)?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
            // A code of 0 or less means no HTTP answer arrived
            val status = if (failure.code > 0) "${failure.code}" else "no answer"
            // Code 503 with message "HTTP: Sold out" gives "(503: Sold out)"; code 0 with no
            // message gives "(no answer)".
            buyMessage = "${hp.name} did not take the order ($status$detail). " +
                if (refused) "Nothing was charged unless ${hp.name} says so in your account."
                else "It may still have been placed: press Check to look in your ${hp.name} " +
                    "account. Ordering again stays blocked until you have."
        } catch (e: Exception) {
            // Outcome unknown: mark it unclear unless a purchase came back
            if (purchase == null) setUnclear(true)
            // Also reached if orderSettled or adopt throws after the purchase; unclear then stays
            // false.
            buyPhase = Phase.FAILED
            buyMessage = "Couldn't reach ${hp.name}, so it is not known whether the order went through. " +
                "Press Check to look in your ${hp.name} account. Ordering again stays blocked until you have."
        }
    } finally { h.close() }
}
