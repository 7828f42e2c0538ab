/*
 * Implements Net with java.net: waking hosts by UDP broadcast, listing local IPv4 ranges per
 * interface, and probing TCP ports. TCP probes resolve names through resolve, which bounds the
 * lookup by the caller's timeout, while address literals go straight to getByName. Each override
 * catches failures and returns false or an empty list instead of throwing.
 */
package org.zalvotix.admin.platform

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** JVM 桌面网络层（java.net）。 */
object JvmNet : Net {
    private val literal = Regex("^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]+)$")

    private fun resolve(host: String, ms: Int): InetAddress? {
        if (literal.matches(host)) return InetAddress.getByName(host)
        // The lookup runs asynchronously so the wait can be cut off after ms; on timeout or any
        // error the future is cancelled and null returned.
        val f = CompletableFuture.supplyAsync { InetAddress.getByName(host) }
        return try {
            f.get(ms.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            f.cancel(true)
            null
        }
    }

    override fun wake(packet: ByteArray, targets: List<String>, port: Int): Boolean {
        var sent = false
        try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                val found = runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .filter { it.isUp && !it.isLoopback }
                        .flatMap { ni -> ni.interfaceAddresses.mapNotNull { it.broadcast?.hostAddress } }
                }.getOrDefault(emptyList())
                // Caller targets come first, then the broadcast address of every up, non-loopback
                // interface, with duplicates dropped; a failed send does not stop the rest, and
                // sent becomes true after any one success.
                for (t in (targets + found).distinct()) {
                    runCatching {
                        sock.send(DatagramPacket(packet, packet.size, InetAddress.getByName(t), port))
                        sent = true
                    }
                }
            }
        } catch (e: Exception) { }
        return sent
    }

    override fun localRanges(): List<Pair<String, String>> =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni ->
                    ni.interfaceAddresses.mapNotNull { a ->
                        (a.address as? Inet4Address)?.hostAddress?.let { ni.name to "$it/${a.networkPrefixLength}" }
                    }
                }
        }.getOrDefault(emptyList())

    override fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = try {
        val addr = resolve(host, timeoutMs) ?: return false
        // The connect timeout is timeoutMs again, so resolving and connecting together can take up
        // to about twice that value.
        Socket().use { it.connect(InetSocketAddress(addr, port), timeoutMs); true }
    } catch (e: Exception) { false }
}
