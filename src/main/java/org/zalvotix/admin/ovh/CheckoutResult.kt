package org.zalvotix.admin.ovh

/** The result of placing an order. */
class CheckoutResult(
    val orderId: String?,
    val url: String?,
)
