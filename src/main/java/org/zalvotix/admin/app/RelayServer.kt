/*
 * One row of the relay's server list, with its port, state and device count.
 */
package org.zalvotix.admin.app

class RelayServer(
    val id: String,
    val port: Int,
    val state: String,
    val devices: Int,
    val since: String,
    val label: String,
)
