package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Everything the review screen needs to show and the order carries.
 *
 * The contract links are pairs of two strings.
 *
 * [hourly] tells whether the price is per hour.
 */
class Quote(
    val provider: ProviderType,
    val cartId: String,
    val plan: Plan,
    val place: Place,
    val currency: String,

    /**
     * What actually prices the order.
     */
    val withoutTax: Double,
    val withTax: Double,
    val withTaxText: String?,
    val contracts: List<Pair<String, String>>,

    /**
     * Whether [withoutTax] itself came off the company.
     */
    val exact: Boolean = true,

    /**
     * Says where a figure came from when it did not come off the company.
     */
    val note: String? = null,

    val hourly: Boolean = false,
)
