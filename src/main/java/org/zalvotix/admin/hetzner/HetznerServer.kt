package org.zalvotix.admin.hetzner

/**
 * One Hetzner Cloud server. Hardware and location fields are `null` when
 * they are not known.
 */
data class HetznerServer(
    val id: String,
    val name: String,
    val status: String,
    val ip: String?,
    val typeName: String,
    val typeDescription: String?,
    val cores: Int?,
    val memoryGb: Double?,
    val diskGb: Int?,
    val location: String?,
    val city: String?,
    val country: String?,
    val rescue: Boolean,
    val created: String?,
)
