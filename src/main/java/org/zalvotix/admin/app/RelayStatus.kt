/*
 * Counts read from the relay's status text. Any count that wasn't found is zero.
 */
package org.zalvotix.admin.app

class RelayStatus(
    val running: Boolean,
    val version: String,
    val address: String,
    val joined: Int,
    val online: Int,
    val paused: Int,
    val room: Int,
    val devices: Int,
    val perServer: Int,
    val openCodes: Int,
)
