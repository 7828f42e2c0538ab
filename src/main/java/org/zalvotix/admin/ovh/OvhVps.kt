/*
 * Read-only data class compared by value; only the last three fields, price, currency and
 * priceMonths, default to null, so callers may leave them out.
 */
package org.zalvotix.admin.ovh

data class OvhVps(
    val serviceName: String,
    val displayName: String,
    val state: String,
    val ip: String?,
    val planName: String,
    val vcore: Int?,
    val ramGb: Int?,
    val diskGb: Int?,
    val datacentre: String?,
    val expires: String?,
    val autoRenew: Boolean?,
    val netboot: String?,
    val price: Double? = null,
    val currency: String? = null,
    val priceMonths: Int? = null,
)
