package org.zalvotix.admin.provider

/**
 * What setting [option] costs, against the size held [now].
 *
 * [chargeNow] is the amount charged now, or null when it cannot be computed;
 * [chargeText] is the provider's wording of it.
 *
 * [note] is the provider's own words, when it gave any.
 */
class ResizeQuote(
    val option: ResizeOption,
    val now: ResizeOption?,
    val currency: String,
    val chargeNow: Double?,
    val chargeText: String?,
    val contracts: List<Pair<String, String>>,
    val note: String? = null,
)
