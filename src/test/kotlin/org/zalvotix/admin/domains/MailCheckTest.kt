/*
 * Runs MailCheck over planned mail edits against a fake DNS transport that decodes each query and
 * answers from one of two maps. The rows show where each record was found, how it compares with
 * the edit, and what happens when no DNS can be reached.
 */
package org.zalvotix.admin.domains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MailCheckTest {
    /** The domain's own name server answers [auth]; the system resolver answers [resolver]. */
    private class Net(val auth: Map<String, List<String>>, val resolver: Map<String, List<String>>, val up: Boolean = true) : DnsNet {
        override fun systemResolvers() = listOf("resolver")
        /**
         * Every host resolves to an "at-" name, which is never "resolver", so it is answered from
         * auth.
         */
        override fun addressesOf(host: String) = listOf("at-$host")
        override fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray? {
            if (!up) return null
            // The question name starts after the 12-byte DNS header.
            var at = 12
            val labels = mutableListOf<String>()
            // Reads length-prefixed labels until the zero byte.
            while (packet[at].toInt() != 0) { labels += packet.decodeToString(at + 1, at + 1 + packet[at]); at += 1 + packet[at] }
            // The two bytes after the name are the query type.
            val code = ((packet[at + 1].toInt() and 0xff) shl 8) or (packet[at + 2].toInt() and 0xff)
            // The key is "name TYPE"; the type name comes from DnsWire.codes.
            val key = labels.joinToString(".") + " " + DnsWire.codes.entries.first { it.value == code }.key
            val data = (if (server == "resolver") resolver else auth)[key].orEmpty()
            val id = ((packet[0].toInt() and 0xff) shl 8) or (packet[1].toInt() and 0xff)
            // The reply keeps the query id and is marked authoritative unless the resolver
            // answered.
            return DnsWire.reply(id, packet, 0, server != "resolver", data.map { Triple(key.substringBefore(' '), key.substringAfter(' '), it) })
        }
    }

    /**
     * Six edits, one of them a delete.
     */
    private val edits = listOf(
        Edit("@", "MX", EditMode.ADD, values = listOf("10 mail.example.org.")),
        Edit("@", "TXT", EditMode.ADD, values = listOf("v=spf1 mx -all")),
        Edit("_dmarc", "TXT", EditMode.ADD, values = listOf("v=DMARC1; p=quarantine")),
        Edit("mail._domainkey", "TXT", EditMode.ADD, values = listOf("v=DKIM1; k=rsa; p=KEY1")),
        Edit("mail", "A", EditMode.ADD, values = listOf("192.0.2.10")),
        Edit("old", "A", EditMode.DELETE),
    )

    @Test
    fun `mail records are checked at the domain's own name server, a blank answer confirmed, and the reverse name read`() {
        // The bare name's TXT exists only at the resolver, and the SPF row still reads OK; DMARC
        // is published nowhere.
        val net = Net(
            auth = mapOf("example.org MX" to listOf("10 mail.example.org"), "mail._domainkey.example.org TXT" to listOf("v=DKIM1; p=KEY1"),
                "mail.example.org A" to listOf("192.0.2.99")),
            resolver = mapOf("example.org NS" to listOf("ns1.example.net"), "example.org TXT" to listOf("v=spf1 mx -all"),
                "7.113.0.203.in-addr.arpa PTR" to listOf("mail.example.org")),
        )
        // The mail host is given with a trailing dot.
        val rows = MailCheck.run(edits, "example.org", "mail.example.org.", "203.0.113.7", DnsLookup(net))
        assertEquals(listOf(
            "Mail goes to the mail server OK", "SPF OK", "DMARC MISSING", "DKIM (mail) OK", "Address of mail.example.org DIFFERENT",
            "Reverse DNS (PTR) OK"), rows.map { "${it.label} ${it.state}" })
        assertEquals("192.0.2.99", rows[4].found)
        assertEquals("Nothing published", rows[2].found)
    }

    @Test
    fun `with no DNS reached every row is unknown rather than missing`() {
        // With the network down, every exchange returns null.
        val rows = MailCheck.run(edits, "example.org", "mail.example.org", "203.0.113.7", DnsLookup(Net(emptyMap(), emptyMap(), up = false)))
        assertEquals(6, rows.size)
        assertEquals(setOf(CheckState.UNKNOWN), rows.map { it.state }.toSet())
        assertEquals("Could not ask DNS", rows.last().found)
    }
}
