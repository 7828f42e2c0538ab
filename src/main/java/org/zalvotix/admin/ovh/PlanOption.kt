package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/**
 * A plan option with its code, family, display name and monthly price.
 */
@Serializable
data class PlanOption(val code: String, val family: String, val name: String, val monthly: Double)
