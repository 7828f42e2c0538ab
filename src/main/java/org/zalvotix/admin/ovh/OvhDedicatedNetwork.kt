/*
 * Network attributes of a dedicated server; every field, including bandwidths, is nullable.
 */
package org.zalvotix.admin.ovh

data class OvhDedicatedNetwork(
    val linkMbps: Long?,
    val internetMbps: Long?,
    val ip: String?,
    val network: String?,
    val gateway: String?,
    val vrackMbps: Long?
)
