/*
 * Limit settings read from the relay's config text, with defaults filled in.
 */
package org.zalvotix.admin.app

class RelayConfig(
    val publicHost: String,
    val maxServers: Int,
    val maxDevices: Int,
    val rateMbit: Int,
)
