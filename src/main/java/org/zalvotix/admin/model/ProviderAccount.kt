/*
 * Serializable provider account whose secret key is derived from its id, defaulting to OVH at
 * endpoint "eu".
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderAccount(
    val id: String,
    val name: String,
    val type: ProviderType = ProviderType.OVH,
    val endpoint: String = "eu",
) {
    val secretKey: String get() = "ovh:$id"

    companion object {
        const val SHARED_ID = "shared"
        /**
         * Equals the secretKey of an account whose id is SHARED_ID.
         */
        const val SHARED_KEY = "ovh:shared"
    }
}
