package org.zalvotix.admin.health

/**
 * tcp and udp on the same port are separate listeners, e.g. tcp/22 and udp/22.
 */
class PlainPort(val proto: String, val port: Int, val addresses: List<String>, val process: String?) {
    /** The listener's identity; its addresses are not part of it. */
    val id get() = "$proto/$port"
}
