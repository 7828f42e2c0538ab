package org.zalvotix.admin.alphavps

/**
 * The order form as the page script reads it back after filling: whether the window
 * is on the form, the label, system, place and cycle it shows, whether the system and
 * place asked for were found among the options, and how many items the cart holds.
 */
data class OrderState(
    val onForm: Boolean,
    val label: String,
    val os: String,
    val place: String,
    val cycle: String,
    val osFound: Boolean,
    val placeFound: Boolean,
    val cartItems: Int = 0,
)
