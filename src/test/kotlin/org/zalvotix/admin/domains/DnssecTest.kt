/*
 * Checks DesecHost.dnssec against a fake deSEC HTTP layer: the request it makes, how DS records
 * and keys are cleaned, ordered and de-duplicated, and how a zone without keys or an unknown zone
 * is reported.
 */
package org.zalvotix.admin.domains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

class DnssecTest {
    /** deSEC as seen over HTTP: one answer per address, 404 for the rest. */
    private class Desec(val pages: Map<String, String>) : Http {
        val asked = mutableListOf<String>()
        override fun get(url: String, insecure: Boolean, timeoutMs: Int) = request("GET", url, emptyMap(), "")
        override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) = request("POST", url, headers, body)
        override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
            asked += "$method $url ${headers["Authorization"]}"
            return pages[url]?.let { HttpResult(200, it) } ?: HttpResult(404, "{\"detail\":\"Not found.\"}")
        }
    }

    @Test
    fun `the DS records to hand the registrar are read from deSEC, SHA-256 first and without repeats`() {
        val http = Desec(mapOf("https://desec.io/api/v1/domains/example.org/" to """
            {"name":"example.org","keys":[
              {"dnskey":"257 3 13 AbCd EfGh==","ds":["2371 13 1 0123ABCD","2371 13 2 AA BB CC","2371 13 2 AABBCC"]},
              {"dnskey":"256 3 13 XyZ=","ds":[]},
              "not a key", {"ds":["bad"]}
            ]}""".trimIndent()))
        // The name is lower-cased in the URL, and the token is sent as "Token tok".
        val info = DesecHost(http, "tok").dnssec("Example.org")
        assertEquals(listOf("GET https://desec.io/api/v1/domains/example.org/ Token tok"), http.asked)
        // Spaces in the digest are removed, so "AA BB CC" and "AABBCC" become one record; the
        // digest type 2 record comes before type 1, and non-object keys and the bad DS are
        // dropped.
        assertEquals(listOf("2371 13 2 AABBCC", "2371 13 1 0123ABCD"), info.ds.map { it.text })
        assertEquals("SHA-256", info.main!!.digestName)
        // Spaces inside the key material are removed; the flags, protocol and algorithm stay
        // apart.
        assertEquals(listOf("257 3 13 AbCdEfGh==", "256 3 13 XyZ="), info.keys.map { it.text })
    }

    @Test
    fun `a zone deSEC does not hold, or one without keys, gives no DNSSEC`() {
        val http = Desec(mapOf("https://desec.io/api/v1/domains/example.net/" to """{"name":"example.net"}"""))
        assertTrue(DesecHost(http, "tok").dnssec("example.net").empty)
        // A zone deSEC does not hold throws with the HTTP status.
        val e = assertThrows(DnsException::class.java) { DesecHost(http, "tok").dnssec("example.com") }
        assertEquals(404, e.code)
    }
}
