package org.zalvotix.admin.alphavps

import org.zalvotix.admin.ovh.Place

/**
 * A place AlphaVPS offers on an order form: an ovh [Place] plus the [raw] label it was
 * read from ("Sofia, BG (Out of stock)").
 */
data class AvLocation(
    val code: String,
    val city: String,
    val country: String,
    val available: Boolean,
    val raw: String,
) {
    /** Whether it can be ordered there now. */
    val inStock: Boolean get() = available

    fun toPlace(): Place = Place(code, city, country, available)
}
