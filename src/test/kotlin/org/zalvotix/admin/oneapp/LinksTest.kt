/*
 * Exercises Links.parse on app links, Links.typed on hand-typed addresses, and one pair redemption
 * through AppApi against a local HttpServer. Parsed links are checked for server id, name,
 * addresses, a pin per address and a normalised code. A refused link parses to null.
 */
package org.zalvotix.admin.oneapp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.JvmHttp

class LinksTest {
    /**
     * 64 hex characters, used as the pin value in the links below.
     */
    private val pin = "ab".repeat(32)
    private val start = Brand.data.linkStart

    @Test
    fun `a pair link gives the server's addresses, pins and code`() {
        // Addresses may be percent-encoded or not, and p joins an address and its pin with a
        // tilde. The code is upper-cased with dashes removed and look-alike letters mapped, so
        // 7k3o-mn2l-p4qr becomes 7K30MN21P4QR.
        val link = Links.parse("${start}pair?v=1&s=0123456789abcdef&n=Home+box&a=https%3A%2F%2Fbox.example.org&a=http://192.0.2.7:3673&p=https://box.example.org~$pin&c=7k3o-mn2l-p4qr")
        link as AppLink.Pair
        assertEquals("0123456789abcdef", link.serverId)
        assertEquals("Home box", link.name)
        assertEquals("7K30MN21P4QR", link.code)
        assertEquals(listOf("https://box.example.org", "http://192.0.2.7:3673"), link.addresses)
        // Only the https address carries a pin.
        assertEquals(mapOf("https://box.example.org" to pin), link.pins)
    }

    @Test
    fun `a name with an emoji written as is comes through whole`() {
        val link = Links.parse("${start}pair?v=1&s=0123456789abcdef&n=Home+\uD83C\uDFE0&a=https://box.example.org&c=7K30MN21P4QR") as AppLink.Pair
        assertEquals("Home \uD83C\uDFE0", link.name)
    }

    @Test
    fun `a link that could send the connection elsewhere, or is of another version, is refused`() {
        // A user part before @ would move the host, so this link is refused; so are version 2, a
        // short code and the backup link with this code.
        assertNull(Links.parse("${start}pair?v=1&a=https://portal@other.example&c=7K30MN21P4QR"))
        assertNull(Links.parse("${start}pair?v=2&a=https://box.example.org&c=7K30MN21P4QR"))
        assertNull(Links.parse("${start}pair?v=1&a=https://box.example.org&c=SHORT"))
        assertNull(Links.parse("${start}backup?v=1&a=https://box.example.org&c=7K30MN21P4QR"))
        // A pin given for a plain http address is dropped, leaving the invite without pins.
        val noPin = Links.parse("${start}invite?v=1&a=https://box.example.org&p=http://box.example.org~$pin&c=7K30MN21P4QR")!!
        assertTrue(noPin.pins.isEmpty())
    }

    @Test
    fun `a typed address is tried over https, then plain http on the panel port`() {
        // A bare host gives https on its default port first, then http on port 3673.
        assertEquals(listOf("https://box.example.org", "http://box.example.org:3673"), Links.typed("box.example.org", "7K30MN21P4QR")!!.addresses)
        // A code starting with BS makes a backup link, reached only over https on port 9443.
        val backup = Links.typed("192.0.2.9", "BS30MN21P4QR")
        assertTrue(backup is AppLink.Backup)
        assertEquals(listOf("https://192.0.2.9:9443"), backup!!.addresses)
    }

    @Test
    fun `a typed address with a port redeems its code over plain http, with no pin`() {
        // Port 0 lets the system pick a free port, which is read back from srv.address.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/lp/app/v1/pair/redeem") { x ->
            val b = """{"ok":false,"code":"bad_code"}""".toByteArray()
            x.sendResponseHeaders(400, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            val link = Links.typed("127.0.0.1:${srv.address.port}", "ABCD-EFGH-JKMN") as AppLink.Pair
            // PairHub.redeemOn passes "" for an origin with no pin.
            val r = AppApi(JvmHttp).pairRedeem(link.addresses.single(), link.code, null, null, "pc", "linux", "1", null, "")
            assertEquals("bad_code", (r as AppResult.Err).code)
        } finally { srv.stop(0) }
    }
}
