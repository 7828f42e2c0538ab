package org.zalvotix.admin.hetzner

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * The Hetzner Cloud catalogue in the shared [Catalogue] shape, so the plans
 * screen does not know which host it is buying from.
 *
 * A server type shows one price, taken from its cheapest location.
 */
object HetznerCatalogue {

    const val CURRENCY = "EUR"

    const val BILLING =
        "Billed by the hour, never more than the monthly price."
    const val BILLING_DETAIL =
        "No contract. A switched-off server still counts until it is deleted."

    private val countries = mapOf(
        "DE" to "Germany",
        "FI" to "Finland",
        "US" to "United States",
        "SG" to "Singapore",
        "GB" to "United Kingdom",
        "FR" to "France",
        "NL" to "Netherlands",
        "AT" to "Austria",
        "CH" to "Switzerland",
        "IE" to "Ireland",
        "PL" to "Poland",
        "JP" to "Japan",
        "AU" to "Australia",
        "IN" to "India",
    )

    fun countryName(code: String): String =
        countries[code.uppercase()] ?: code

    /**
     * How a Hetzner location reads to a person. Keeps the code too.
     */
    fun placeOf(code: String, locations: List<HetznerLocation>): Place {
        val location = locations.firstOrNull { it.name == code }
        val city = location?.city?.takeIf { it.isNotBlank() } ?: code.uppercase()
        // An unknown or blank country falls back to the location code, not a country name.
        val country = location?.country?.takeIf { it.isNotBlank() }
            ?.let { countryName(it) } ?: code
        return Place(code, city, country)
    }

    /** The server type name in upper case, as the plan list shows it. */
    fun planName(t: HetznerType): String = t.name.uppercase()

    fun catalogue(
        types: List<HetznerType>,
        locations: List<HetznerLocation>,
        now: Long = 0L,
    ): Catalogue {
        // Each type must have at least one price, or taking the cheapest one throws.
        val plans = types.map { t ->
            // The cheapest location gives the single price shown.
            val cheapest = t.prices.values.minByOrNull { it.net }!!
            // A zero net price would divide by zero, so such a type shows no VAT.
            val vat = if (cheapest.net > 0.0)
                          // The ratio gives the VAT rate to one decimal place: gross 5.95 on net
                          // 5.00 is 1.19, then 0.19 × 1000 = 190, and 190 / 10 = 19.0 per cent.
                          Math.rint(((cheapest.gross / cheapest.net) - 1.0) * 1000.0) / 10.0
                      else 0.0
            val availableAt = t.prices.keys.map { placeOf(it, locations) }

            // fromPrice is set only when the net price differs between locations.
            Plan(
                provider = "hetzner-cloud",
                code = t.name,
                name = planName(t),
                cpu = t.cores,
                ramGb = t.memoryGb.toInt(),
                diskGb = t.diskGb,
                baseMonthly = cheapest.net,
                monthly = cheapest.net,
                currency = CURRENCY,
                vatPct = vat,
                places = availableAt,
                fromPrice =
                    t.prices.values.map { it.net }.distinct().size > 1,
            )
        }
        // The catalogue takes its VAT from the first plan, or 0.0 when there are no plans.
        return Catalogue(
            subsidiary = "",
            currency = CURRENCY,
            vatPct = plans.firstOrNull()?.vatPct ?: 0.0,
            plans = plans,
            fetchedAt = now,
        )
    }
}
