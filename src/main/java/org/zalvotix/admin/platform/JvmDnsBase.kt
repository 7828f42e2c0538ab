package org.zalvotix.admin.platform

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import org.zalvotix.admin.domains.DnsNet

/**
 * The JVM side of [DnsNet]: one DNS exchange over UDP or TCP port 53 (java.net), and host
 * addresses from the system resolver. Which resolvers the system uses is left to the subclass
 * ([JvmDnsNet] reads /etc/resolv.conf).
 *
 * Nothing here throws: a server that does not answer in time, or cannot be reached, gives null.
 */
abstract class JvmDnsBase : DnsNet {

    override fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray? =
        try {
            val to = InetSocketAddress(InetAddress.getByName(server), PORT)
            if (tcp) overTcp(to, packet, timeoutMs) else overUdp(to, packet, timeoutMs)
        } catch (_: Exception) {
            null
        }

    private fun overUdp(to: InetSocketAddress, packet: ByteArray, timeoutMs: Int): ByteArray? {
        DatagramSocket().use { sock ->
            sock.connect(to)
            sock.send(DatagramPacket(packet, packet.size))
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(65_535)
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                sock.soTimeout = left.toInt()
                val got = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(got)
                } catch (_: SocketTimeoutException) {
                    return null
                }
                // A datagram that is not the answer to this query (another ID) is skipped.
                if (got.length >= 2 && packet.size >= 2 && buf[0] == packet[0] && buf[1] == packet[1]) {
                    return buf.copyOf(got.length)
                }
            }
        }
    }

    /** RFC 1035 4.2.2: each message is preceded by its length in two bytes. */
    private fun overTcp(to: InetSocketAddress, packet: ByteArray, timeoutMs: Int): ByteArray? =
        Socket().use { s ->
            s.connect(to, timeoutMs)
            s.soTimeout = timeoutMs
            val out = DataOutputStream(s.getOutputStream())
            out.writeShort(packet.size)
            out.write(packet)
            out.flush()
            val input = DataInputStream(s.getInputStream())
            val n = input.readUnsignedShort()
            ByteArray(n).also { input.readFully(it) }
        }

    /** IPv4 and IPv6 addresses of [host] from the system resolver; empty when it has none. */
    override fun addressesOf(host: String): List<String> =
        try {
            InetAddress.getAllByName(host).map { it.hostAddress.substringBefore('%') }.distinct()
        } catch (_: Exception) {
            emptyList()
        }

    private companion object {
        const val PORT = 53
    }
}
