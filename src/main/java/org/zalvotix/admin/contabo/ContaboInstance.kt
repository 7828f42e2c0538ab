package org.zalvotix.admin.contabo

/**
 * A Contabo instance. Status is Contabo's own word, carried as it came.
 */
data class ContaboInstance(
    val id: String,
    val name: String,
    val displayName: String,
    val status: String,
    val ip: String?,
    val productId: String,
    val productName: String?,
    val cpu: Int?,
    val ramGb: Int?,
    val diskGb: Int?,
    val regionName: String?,
    val region: String?,
    val cancelDate: String?,
    val error: String?
)
