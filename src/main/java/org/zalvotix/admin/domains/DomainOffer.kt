package org.zalvotix.admin.domains

/**
 * Предложение по домену: можно ли его заказать и по какой цене.
 */
class DomainOffer(
    val domain: String,
    /** Можно ли заказать домен. */
    val orderable: Boolean,
    /** Цена первого года. */
    val firstYear: Double?,
    /** Цена продления. */
    val renewal: Double?,
    val currency: String,
    /** Причина, если она известна. */
    val reason: String? = null,
)
