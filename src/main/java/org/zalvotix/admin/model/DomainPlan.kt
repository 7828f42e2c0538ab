package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * The planned work for one domain. `done` holds the keys of the steps already finished.
 */
@Serializable
data class DomainPlan(
    val domain: String,
    val mode: String,
    val done: List<String> = emptyList(),
    val later: Boolean = false,
)
