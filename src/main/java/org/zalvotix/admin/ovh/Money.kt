package org.zalvotix.admin.ovh

import kotlin.math.abs
import kotlin.math.roundToLong

/** Formatting of money amounts to two decimal places. */
object Money {

    private val symbols = mapOf(
        "GBP" to "£", "EUR" to "€", "USD" to "$", "CAD" to "CA$",
        "AUD" to "A$", "INR" to "₹",
    )

    /** "$78.00" — prefixed symbol for known currencies, otherwise the code as a suffix. */
    fun format(amount: Double, currency: String): String {
        val cents = (amount * 100).roundToLong()
        // Sign comes from the rounded cents, so -0.004 prints "0.00" with no minus.
        val sign = if (cents < 0) "-" else ""
        val absCents = abs(cents)
        val major = absCents / 100
        val minor = (absCents % 100).toString().padStart(2, '0')
        val body = "$sign$major.$minor"
        // Unknown codes give "12.50 CHF"; negative amounts put the symbol first: "£-5.00".
        return symbols[currency]?.let { "$it$body" } ?: "$body $currency"
    }
}
