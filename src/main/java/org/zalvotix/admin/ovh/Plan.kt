/*
 * Holds a serializable plan with its hardware sizes, ex-VAT monthly price, VAT rate, places and
 * required options, and derives whether it meets the RAM minimum and its VAT-inclusive price.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val provider: String,
    val code: String,
    val name: String,
    val cpu: Int,
    val ramGb: Int,
    val diskGb: Int,
    val baseMonthly: Double,
    val monthly: Double,     // monthly price, ex-VAT
    val currency: String,
    val vatPct: Double,
    val places: List<Place>,
    val required: List<PlanOption> = emptyList(),
    val pricingMode: String = "default",
    val duration: String = "P1M",
    val hasDebian13: Boolean = false,
    val fromPrice: Boolean = false,
) {
    // Eliminatory hardware rule: anything under MIN_RAM_GB of RAM fails.
    val fits: Boolean get() = ramGb >= MIN_RAM_GB
    /**
     * vatPct is a percentage, so monthly 10.0 with vatPct 20.0 gives 10.0 * 1.2 = 12.0.
     */
    val monthlyWithVat: Double get() = monthly * (1 + vatPct / 100.0)

    companion object { const val MIN_RAM_GB = 2 }
}
