package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.contabo.ContaboCatalogue
import org.zalvotix.admin.njalla.NjallaCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * The facts about each provider, derived from its [ProviderInfo] record
 * and, where there is one, its plan catalogue.
 */
object CompanyFacts {

    /**
     * The badges for one provider. [job] is the job the badges are about;
     * the automation badge is only shown for servers.
     */
    fun automatic(info: ProviderInfo, job: ProviderJob): List<Pair<String, Color>> = buildList {
        if (job == ProviderJob.SERVERS && info.id != "any-vps") add(automationPill(info.serversAutomation))
        if (info.builtFor(job)) {
            add((if (info.ready) "Tested" else "Works") to Lp.green)
        } else {
            add("Coming soon" to Lp.muted)
        }
        if (info.freeDns) add("Free DNS" to Lp.green)
        if (info.mostPrivate) add(privatePill())
        // Each planned item gets its own muted badge, in list order.
        info.planned.forEach { add("Later: $it" to Lp.muted) }
    }

    /**
     * What it costs per month, as the range of the priced plans in the
     * provider's catalogue, in the currency the catalogue records.
     *
     * For the providers whose plans are not in code this returns null.
     */
    fun prices(id: String): String? {
        val plans = when (id) {
            "contabo" -> ContaboCatalogue.catalogue().plans
            "njalla" -> NjallaCatalogue.catalogue().plans
            else -> return null
        }.filter { it.monthly > 0.0 }
        // Plans priced at zero or less were dropped above, so an empty list means nothing is
        // priced and no range is given.
        if (plans.isEmpty()) return null

        //  Read the symbol off what was recorded rather than assuming EUR.

        val symbol = if (plans.first().currency == "EUR") "\u20ac" else plans.first().currency + " "
        val cheapest = plans.minOf { it.monthly }
        val dearest = plans.maxOf { it.monthly }

        // When every priced plan costs the same, one price is shown: a single plan at 4.5 gives
        // "€4.50 a month" instead of "From €4.50 to €4.50".
        return if (cheapest == dearest) {
            "${money(symbol, cheapest)} a month, before VAT"
        } else {
            "From ${money(symbol, cheapest)} to ${money(symbol, dearest)} a month, before VAT"
        }
    }

    /**
     * Where to look: the sign-up address, or the guide when there is none.
     */
    fun site(info: ProviderInfo): String? =
        info.signUpUrl ?: info.guideUrl

    /**
     * String.format uses the default locale, so 4.5 may show as "4,50" rather than "4.50".
     */
    private fun money(symbol: String, value: Double): String =
        symbol + String.format("%.2f", value)
}
