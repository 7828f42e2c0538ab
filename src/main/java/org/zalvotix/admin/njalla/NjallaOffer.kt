package org.zalvotix.admin.njalla

/** A domain Njalla offers: [available] tells whether it can be bought, [status]
 *  is Njalla's own word for it, and [price] is its cost, or null when none was given. */
class NjallaOffer(
    val name: String,
    val available: Boolean,
    val status: String,
    val price: Double?,
)
