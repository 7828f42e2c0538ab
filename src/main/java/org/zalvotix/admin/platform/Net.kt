package org.zalvotix.admin.platform

/** Local-network helpers the discovery and check layers need beyond plain TCP. */
interface Net {
    /** Try a connection; true when something accepts on host:port within the timeout. */
    fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean

    /**
     * Try a connection without going through the VPN where the platform can.
     * Defaults to the normal connection.
     */
    fun tcpOpenDirect(host: String, port: Int, timeoutMs: Int): Boolean = tcpOpen(host, port, timeoutMs)

    /**
     * Send a wake packet to the target addresses on the given port.
     * The default does nothing and returns false.
     */
    fun wake(packet: ByteArray, targets: List<String>, port: Int = 9): Boolean = false

    /**
     * (prefix, mask) pairs of this device's own reachable networks. Empty by default.
     */
    fun localRanges(): List<Pair<String, String>> = emptyList()
}
