package org.zalvotix.admin.costs

/** One row on the Costs screen, however it was produced. */
class CostLine(
    val key: String,
    val label: String,
    val kind: String,        // server | domain | vpn | storage | ...
    val amount: Double?,     // null = needs a price from you
    val currency: String,
    val period: String,      // month | year | once
    val renews: String?,     // YYYY-MM-DD
    val daysLeft: Int?,
    val autoRenew: Boolean?,
    val detected: Boolean,   // discovered from the host vs entered by hand
    val note: String,
    /** The host this line belongs to, echoed onto any reminder it produces. */
    val serverId: String? = null,
    /** Which provider or machine found it, when detected. */
    val source: String? = null,
) {
    /** What the user actually pays in a month — the only fair way to add costs that
     *  mix monthly and yearly bills. Null when no amount has been set or the cost is
     *  not recurring. */
    val monthly: Double?
        get() = amount?.let {
            // Any period other than month or year, including once and unknown values, gives null.
            // A price of 120 a year counts as 10.0 a month.
            when (period) {
                "month" -> it
                "year" -> it / 12.0
                else -> null   // one-off: not a recurring cost
            }
        }

    /**
     * The same rule in reverse: 10 a month becomes 120.0 a year, and a one-off stays null.
     */
    val yearly: Double?
        get() = amount?.let {
            when (period) {
                "month" -> it * 12.0
                "year" -> it
                else -> null
            }
        }
}
