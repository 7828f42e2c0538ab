/*
 * Immutable record of one dedicated server in which only serviceName and state must be present;
 * every other attribute may be null.
 */
package org.zalvotix.admin.ovh

data class OvhDedicated(
    val serviceName: String,
    val ip: String?,
    val datacentre: String?,
    val os: String?,
    val state: String,
    val powerState: String?,
    val bootId: Long?,
    val rescueMail: String?,
    val rescueSshKey: String?,
    val monitoring: Boolean?,
    val range: String?,
    val rootDevice: String?,
    val reverse: String?,
    val expires: String?,
    val autoRenew: Boolean?
)
