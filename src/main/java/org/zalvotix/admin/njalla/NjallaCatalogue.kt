package org.zalvotix.admin.njalla

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Njalla's server catalogue, kept as a fixed list with one place ([place]).
 * [matched] narrows or relabels the list by the codes the account offers.
 */
object NjallaCatalogue {

    // Njalla's list as (code, name, cpu, ram GB, disk GB, monthly EUR).
    class Row(val code: String, val name: String, val cpu: Int, val ramGb: Int, val diskGb: Int, val price: Double)

    /**
     * Ordered from smallest to largest plan; the positional relabelling in matched relies on this
     * order.
     */
    val rows = listOf(
        Row("njalla1", "VPS 15", 1, 1, 15, 15.0),
        Row("njalla2", "VPS 30", 2, 3, 30, 30.0),
        Row("njalla3", "VPS 45", 3, 4, 45, 45.0),
        Row("njalla4", "VPS 60", 4, 6, 60, 60.0),
        Row("njalla5", "VPS 75", 5, 7, 75, 75.0),
        Row("njalla6", "VPS 90", 6, 9, 90, 90.0),
    )

    // The one Njalla region.
    val place = Place("SE", "Undisclosed location", "Sweden")

    // The first run of digits in a code, as a number, or 0 when there is none;
    // used to rank codes numerically rather than as strings.
    private fun numberOf(s: String): Int =
        Regex("\\d+").find(s)?.value?.toIntOrNull() ?: 0

    /** The rows the account can order: [offered] (`null` or empty means all rows)
     *  filters [rows] when any of its codes are among ours, else an equal count
     *  places its codes, in numeric order, over the rows by position, else the full set. */
    fun matched(offered: List<String>?): List<Row> {
        if (offered.isNullOrEmpty()) return rows
        // Offered codes missing here are dropped, and the rows that remain keep this list's order.
        if (rows.any { it.code in offered }) return rows.filter { it.code in offered }.ifEmpty { rows }
        // The offered codes are not ours, so with the same count each row takes
        // the offered code at its position; the other fields stay the row's.
        if (offered.size != rows.size) return rows
        // Digits first, then text, so "x2" ranks before "x10", which plain string order would put
        // first.
        val ranked = offered.sortedWith(compareBy({ numberOf(it) }, { it }))
        // Row i takes the i-th ranked code, so the lowest-numbered code goes to the smallest plan.
        return rows.mapIndexed { i, row -> Row(ranked[i], row.name, row.cpu, row.ramGb, row.diskGb, row.price) }
    }

    fun catalogue(now: Long = 0L, offered: List<String>? = null): Catalogue {
        // Every plan is offered in the single place.
        val plans = matched(offered).map { row ->
            Plan("njalla", row.code, row.name, row.cpu, row.ramGb, row.diskGb, row.price, row.price, "EUR", 0.0, listOf(place))
        }
        return Catalogue("", "EUR", 0.0, plans, now, true)
    }

    /** A note on the price of an order: a monthly list price, paid from the wallet. */
    const val ORDER_NOTE = "Njalla does not give a price for an order in advance. This is its list price for one month, paid from your wallet. Your Njalla account shows the amount taken."

    /** Njalla's public server price list. */
    const val PRICE_PAGE = "https://njal.la/servers/"

    /** The billing cycle a listed price prices: a month. */
    const val PERIOD_MONTHS = 1

    /**
     * Searches only the fixed codes, so a code relabelled by matched gives null.
     */
    fun planName(type: String): String? = rows.firstOrNull { it.code == type }?.name

    /** The catalogue row for [type], or null off-catalogue. */
    fun spec(type: String): Row? = rows.firstOrNull { it.code == type }
}
