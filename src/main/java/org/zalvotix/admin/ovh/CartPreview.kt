package org.zalvotix.admin.ovh

/**
 * The pre-checkout preview: the price and the contract links.
 */
class CartPreview(
    /** Total excl. tax. */
    val withoutTax: Double?,
    /** Total incl. tax. */
    val withTax: Double?,
    /** The tax component. */
    val tax: Double?,
    val currency: String?,
    /** Text rendering of the total with tax. */
    val withTaxText: String?,
    /** Contract links — name to URL. */
    val contracts: List<Pair<String, String>>,
)
