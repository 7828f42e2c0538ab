package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A tracked order for a domain, with the time it was made, its current `state` and the
 * order id once one is known.
 */
@Serializable
data class DomainOrder(
    val domain: String,
    val at: Long,
    val state: String,
    val orderId: String? = null,
    /** The order's total as display text. Blank by default. */
    val total: String = "",
)
