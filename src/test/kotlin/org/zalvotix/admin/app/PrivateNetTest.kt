/*
 * Tests the private-network checks on the demo controller. The status map is seeded with each
 * server's reported private range, and then the test checks that `rangeClash` finds overlapping
 * ranges, words a warning and draws a free range. The static `PrivateNet` helpers are checked too:
 * they classify addresses, match CIDR ranges and read the source address out of route output.
 * JUnit makes a new instance for each test, so each test starts from a freshly seeded controller.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.status.LpState
import org.zalvotix.admin.status.ServerStatus

class PrivateNetTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    /**
     * `first` throws if the demo library has no server with this id, so a wrong id fails the test
     * at once.
     */
    private fun server(id: String) = c.servers.first { it.id == id }

    /** What a server's status read reports as its private network. */
    private fun subnet(id: String, range: String) { c.status[id] = ServerStatus(lp = LpState(vpnSubnet = range)) }

    @Test
    fun `servers whose private networks overlap are reported, and a free range is drawn from the pool`() {
        // The shop's /24 holds the mail server's /25, which is its upper half, so the two overlap.
        subnet("shop", "198.51.100.0/24")
        subnet("mail", "198.51.100.128/25")
        // This range shares no address with the other two, so it must never be reported.
        subnet("demo", "100.64.0.0/24")
        // An overlap is reported once from each side, so two servers that clash give two entries.
        assertEquals(listOf("Web shop overlaps Mail", "Mail overlaps Web shop"), c.rangeClash.all().map { "${it.server.name} overlaps ${it.other}" })
        assertEquals("Its private network (198.51.100.0/24) overlaps Mail. One of them won't work.", c.rangeClash.words(c.rangeClash.clashOf(server("shop"))!!))
        assertNull(c.rangeClash.clashOf(server("demo")))
        val draws = ArrayDeque(listOf(0, 1))
        // `pick` passes the pool size (1 shl 14 = 16384 /24 slots) to the draw function. Draw 0
        // hits the /24 that the demo server already uses and is refused, and draw 1 gives the next
        // /24. `removeFirst` throws on a third draw, so pick must settle within two draws.
        assertEquals("100.64.1.0/24", c.rangeClash.pick(server("shop")) { n -> assertEquals(1 shl 14, n); draws.removeFirst() })
        // A draw that always lands on a taken slot makes `pick` give up with null instead of
        // retrying forever.
        assertNull(c.rangeClash.pick(server("shop")) { 0 })
    }

    @Test
    fun `a server is found on the private network by its private addresses and the routes to them`() {
        subnet("shop", "100.70.1.0/24")
        assertEquals(listOf("100.70.1.1"), c.privateNet.serverAddrs(server("shop")))
        assertTrue(PrivateNet.isPrivate("100.127.255.1") && PrivateNet.isPrivate("172.31.0.1"))
        // One step past each block is refused, and so is an address whose octet isn't a number.
        assertFalse(PrivateNet.isPrivate("100.128.0.1") || PrivateNet.isPrivate("172.32.0.1") || PrivateNet.isPrivate("10.a.1.2"))
        assertTrue(PrivateNet.inCidr("100.70.1.1", "100.70.1.0/24"))
        // A catch-all /0 doesn't count as a match, so a default route never makes an address look
        // private.
        assertFalse(PrivateNet.inCidr("100.70.1.1", "0.0.0.0/0"))
        // Only a route that goes straight out a device yields its `src`. The indented cache line
        // that follows is ignored.
        assertEquals("100.70.1.5", PrivateNet.routeSrc("100.70.1.1 dev lpnet0 src 100.70.1.5 uid 1000\n    cache"))
        // A route through a gateway gives null, even though it has a `src`.
        assertNull(PrivateNet.routeSrc("100.70.1.1 via 192.168.1.1 dev eth0 src 192.168.1.20 uid 1000"))
        assertNull(PrivateNet.routeSrc("unreachable 100.70.1.1"))
        // A loopback source is refused as well.
        assertNull(PrivateNet.routeSrc("100.70.1.1 dev lo src 127.0.0.1"))
    }
}
