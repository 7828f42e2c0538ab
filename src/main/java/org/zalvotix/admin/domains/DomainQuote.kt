package org.zalvotix.admin.domains

/**
 * Расчёт стоимости заказа домена.
 */
class DomainQuote(
    val cartId: String,
    val domain: String,
    val currency: String,
    val withoutTax: Double,
    val withTax: Double,
    /** Цена продления, если известна. */
    val renewal: Double?,
    val contracts: List<Pair<String, String>>,
)
