package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DnsMoveTest {
    @Test
    fun `a DNS move is done only once every live name server belongs to the new company`() {
        val desec = listOf("ns1.desec.io", "ns2.desec.org")
        assertTrue(DnsMove.switched(listOf("NS1.deSEC.io."), desec, "deSEC"))
        assertFalse(DnsMove.switched(listOf("ns1.desec.io", "dns1.registrar-servers.com"), desec, "deSEC"))
        assertFalse(DnsMove.switched(emptyList(), desec, "deSEC"))
        // Without the new company's names, the company behind the live ones decides.
        assertTrue(DnsMove.switched(listOf("ns-1.awsdns-12.org", "ns-2.awsdns-40.net"), emptyList(), "AWS Route 53"))
        assertFalse(DnsMove.switched(listOf("dns1.registrar-servers.com", "dns2.registrar-servers.com"), emptyList(), "deSEC"))
        assertFalse(DnsMove.switched(emptyList(), emptyList(), "deSEC"))
    }
}
