/*
 * Plain holder of read-only app, byte, VPN, device and domain figures.
 */
package org.zalvotix.admin.app

class MoveCheck(
    val apps: Int, val bytes: Long, val appNames: List<String>,
    val vpnOn: Boolean, val devices: Int, val domains: List<Pair<String, String>>,
)
