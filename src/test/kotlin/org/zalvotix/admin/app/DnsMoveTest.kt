/*
 * Tests DnsMove.switched, which takes the live name servers, the new company's expected name
 * servers and its display name, and decides whether a DNS move is finished. A second test covers
 * adding records during a move's review. It builds a controller over an empty library, puts a move
 * in REVIEW phase for one domain, then adds records. A refusal comes back as a message string and
 * a success as null.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform

class DnsMoveTest {
    @Test
    fun `a DNS move is done only once every live name server belongs to the new company`() {
        val desec = listOf("ns1.desec.io", "ns2.desec.org")
        // Case and the trailing root dot are ignored, so "NS1.deSEC.io." matches "ns1.desec.io". A
        // single live server is enough when it is on the list.
        assertTrue(DnsMove.switched(listOf("NS1.deSEC.io."), desec, "deSEC"))
        // One live server that is not on the new company's list keeps the move from counting as
        // done.
        assertFalse(DnsMove.switched(listOf("ns1.desec.io", "dns1.registrar-servers.com"), desec, "deSEC"))
        // An empty live list never counts as switched, even when the expected names are known.
        assertFalse(DnsMove.switched(emptyList(), desec, "deSEC"))
        // Without the new company's names, the company behind the live ones decides.
        assertTrue(DnsMove.switched(listOf("ns-1.awsdns-12.org", "ns-2.awsdns-40.net"), emptyList(), "AWS Route 53"))
        // The live names belong to a different company than the one named, so the move is not
        // done.
        assertFalse(DnsMove.switched(listOf("dns1.registrar-servers.com", "dns2.registrar-servers.com"), emptyList(), "deSEC"))
        // With no live and no expected names there is nothing to decide by, so the answer is
        // false.
        assertFalse(DnsMove.switched(emptyList(), emptyList(), "deSEC"))
    }

    @Test
    fun `a record added in the review joins the list once, and only in a shape its type takes`() {
        val c = Controller(Platform(
            crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
            storage = DemoStorage(appJson.encodeToString(Library.serializer(), Library())), sshConfig = DemoSshConfig,
            launcher = DemoLauncher(emptySet()), files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
        ))
        val d = "example.org"
        c.domains.moves[d] = DnsMoveState(d, "desec", MovePhase.REVIEW, "", copyFrom = "public")
        // The value is a host name, not an address, so the A record is refused with a message for
        // its type and nothing is added.
        assertEquals("An A record is an address such as 203.0.113.5.", c.domains.addMoveRecord(d, "a", "www", "mail.example.org"))
        assertNull(c.domains.addMoveRecord(d, "mx", "", "10 mail.example.org"))
        // The same record written with an upper-case type and an explicit "@" is caught as a
        // duplicate of the one just added.
        assertEquals("That record is already in the list.", c.domains.addMoveRecord(d, "MX", "@", "10 mail.example.org"))
        assertEquals(listOf("@ MX"), c.domains.moves[d]!!.records.map { "${it.name} ${it.type}" })
    }
}
