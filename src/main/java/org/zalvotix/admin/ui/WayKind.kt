package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * How a server is reached, worked out from how its address is spelled.
 */
enum class WayKind(val label: String, val icon: ImageVector) {
    /**
     * Also the fallback for hosts with no letters and no ':', such as "1.2.3".
     */
    DOMAIN("Domain", LpIcons.globe),
    /** A public IP address. */
    PUBLIC("Public address", LpIcons.hash),
    /** A VPN address: 100.64–100.127.x.x or a name ending in .internal. */
    VPN("Private VPN", LpIcons.shield),
    /** A private, loopback, link-local or local-name address. */
    HOME("Home network", LpIcons.wifi),
    /** A host whose name starts with "connect". */
    CONNECT("Through LibreConnect", LpIcons.cloud);

    companion object {
        fun of(address: String): WayKind {
            // Drops the port after the last ':', or keeps the whole host part when there is no
            // ':'.
            val host = address
                .substringAfter("://")
                .substringBefore('/')
                .substringBeforeLast(':', address.substringAfter("://").substringBefore('/'))
                .trim('[', ']')
                .lowercase()
            val oct = host.split('.').mapNotNull { it.toIntOrNull() }
            return when {
                // Both counts must be 4, so "1.2.x.3.4" (four numeric parts out of five) is not
                // read as IPv4.
                oct.size == 4 && host.split('.').size == 4 -> when {
                    oct[0] == 100 && oct[1] in 64..127 -> VPN
                    oct[0] == 10 -> HOME
                    oct[0] == 172 && oct[1] in 16..31 -> HOME
                    oct[0] == 192 && oct[1] == 168 -> HOME
                    oct[0] == 127 -> HOME
                    oct[0] == 169 && oct[1] == 254 -> HOME
                    else -> PUBLIC
                }
                // Runs after the IPv4 check, so only names reach the suffix and prefix rules.
                host.endsWith(".internal") -> VPN
                host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home.arpa") -> HOME
                host.contains(':') && (host.startsWith("fd") || host.startsWith("fc")) -> HOME
                // Comes after the local suffixes, so "connect.local" is HOME.
                host.contains("connect") && host.any { it.isLetter() } && host.startsWith("connect") -> CONNECT
                // Hosts with a ':' are left to the next rule even if they hold letters, so
                // "fe80::1" is PUBLIC.
                host.any { it.isLetter() } && !host.contains(':') -> DOMAIN
                host.contains(':') -> PUBLIC
                else -> DOMAIN
            }
        }
    }
}
