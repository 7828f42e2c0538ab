/*
 * Serializable app entry whose installUrl becomes null when missing from decoded input.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class PhoneApp(
    val app: String,
    val pkg: String,
    val name: String,
    val installUrl: String? = null,
)
