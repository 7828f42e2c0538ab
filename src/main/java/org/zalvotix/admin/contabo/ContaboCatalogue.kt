/*
 * Builds a Catalogue from a fixed table of VPS sizes, turning each row into one Plan priced in
 * euros and offered in every listed place. It also looks up a plan name by product id and a Place
 * by region code. None of the state changes after load, so catalogue can be called repeatedly and
 * builds fresh lists each time.
 */
package org.zalvotix.admin.contabo

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Contabo's VPS list, recorded here with its monthly list prices in euros.
 *
 * One-month contracts only.
 */
object ContaboCatalogue {

    /**
     * One VPS size; price is the monthly euro figure, used as both baseMonthly and monthly.
     */
    private class Row(
        val id: String,
        val name: String,
        val cpu: Int,
        val ramGb: Int,
        val diskGb: Int,
        val price: Double
    )

    /**
     * This order sets the order of plans in the catalogue, and planName takes the first row with a
     * matching id.
     */
    private val rows = listOf(
        Row("V153", "Cloud VPS 4", 4, 8, 100, 5.50),
        Row("V154", "Cloud VPS 6", 6, 12, 200, 7.50),
        Row("V155", "Cloud VPS 8", 8, 24, 300, 14.00),
        Row("V156", "Cloud VPS 12", 12, 48, 400, 25.00),
        Row("V157", "Cloud VPS 16", 16, 64, 500, 37.00),
        Row("V158", "Cloud VPS 18", 18, 96, 600, 49.00)
    )

    /** A one-month contract. */
    const val PERIOD_MONTHS = 1

    const val PRICE_PAGE = "https://contabo.com/en/vps/"
    const val TERMS_URL = "https://contabo.com/en/legal/terms-and-conditions/"

    /**
     * Shown beside prices because Contabo fixes the charge only on its invoice.
     */
    const val ORDER_NOTE = "Contabo cannot price an order in advance. This is its list price for a one-month contract, before VAT and any discount. Its invoice is final and can include a one-time set-up fee."

    /** Contabo's datacentres, by region code. */
    val places: List<Place> = listOf(
        Place("EU", "European Union", "Germany"),
        Place("UK", "Portsmouth", "United Kingdom"),
        Place("US-central", "St. Louis", "United States"),
        Place("US-east", "New York", "United States"),
        Place("US-west", "Seattle", "United States"),
        Place("SIN", "Singapore", "Singapore"),
        Place("JPN", "Tokyo", "Japan"),
        Place("AUS", "Sydney", "Australia"),
        Place("IND", "Mumbai", "India")
    )

    fun catalogue(now: Long = 0L): Catalogue {
        // Each plan gets the whole places list, so every size is offered in all nine regions.
        val plans = rows.map {
            // The time is only stamped as passed in, so fetchedAt is 0 when the caller gives none;
            // listPrice is always true because the list is fixed here.
            Plan(
                provider = "contabo",
                code = it.id,
                name = it.name,
                cpu = it.cpu,
                ramGb = it.ramGb,
                diskGb = it.diskGb,
                baseMonthly = it.price,
                monthly = it.price,
                currency = "EUR",
                vatPct = 0.0,
                places = places
            )
        }
        // vatPct is 0.0 here and on each plan, matching prices given before VAT; subsidiary is
        // left empty.
        return Catalogue(
            subsidiary = "",
            currency = "EUR",
            vatPct = 0.0,
            plans = plans,
            fetchedAt = now,
            listPrice = true
        )
    }

    /**
     * Returns null when no row has the id, for example "V999".
     */
    fun planName(productId: String): String? = rows.firstOrNull { it.id == productId }?.name

    /**
     * Matches codes exactly, so a null region or a differently cased code such as "eu" gives null.
     */
    fun placeFor(region: String?): Place? = places.firstOrNull { it.code == region }
}
