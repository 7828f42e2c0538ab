/*
 * Holds a serializable provider record; absent keys decode to NONE for type and null otherwise.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class Provider(
    val type: ProviderType = ProviderType.NONE,
    val accountId: String? = null,
    val serviceName: String? = null,
    val clientAreaUrl: String? = null,
    val consoleUrl: String? = null
)
