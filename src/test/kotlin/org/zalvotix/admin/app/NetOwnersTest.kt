/*
 * Tests NetOwners, which finds the company behind an IP address through RDAP services reached over
 * Http. It keeps each answer in a cache and reads the time from a given clock. The Rdap fake
 * answers only the URLs it was given and records every host it is asked. The tests advance a
 * mutable now to move past the keep times for a found answer, an unknown company and a total
 * failure.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.MemoryCache

class NetOwnersTest {
    /** The registries' RDAP services: the given answers, 404 for everything else. */
    private class Rdap(val answers: Map<String, String>) : Http {
        /**
         * Hosts in the order they were asked, without the scheme or path.
         */
        val asked = mutableListOf<String>()
        override fun get(url: String, insecure: Boolean, timeoutMs: Int) = request("GET", url, emptyMap(), "")
        override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int) = request("POST", url, headers, body)
        override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
            asked += url.substringAfter("://").substringBefore('/')
            // An answer is found only on an exact URL match; anything else gets a 404.
            return answers[url]?.let { HttpResult(200, it) } ?: HttpResult(404, "")
        }
    }

    private val ip = "198.51.100.7"
    /**
     * The lambdas read this field on every call, so moving it forward ages the cached entries.
     */
    private var now = 1_000_000_000L
    /**
     * Shared within a test, which lets a fresh NetOwners read what an earlier one cached.
     */
    private val cache = MemoryCache()

    @Test
    fun `the first registry that answers names the host company and country, kept for days`() {
        val record = """{"name":"EU-NET-7","country":"de","entities":[{"handle":"ORG-X1-RIPE","vcardArray":["vcard",
            [["version",{},"text","4.0"],["fn",{},"text","Hetzner Online GmbH"]]]}]}"""
        // Only the second registry answers, so the first service asked must fail before it.
        val http = Rdap(mapOf("https://rdap.db.ripe.net/ip/$ip" to record))
        val owners = NetOwners(http, cache, { now })
        val found = owners.lookup(ip)!!
        // The organisation name in the vCard maps to a company id and a short name.
        assertEquals("hetzner-cloud Hetzner", "${found.id} ${found.name}")
        assertEquals(listOf("rdap.org", "rdap.db.ripe.net"), http.asked)
        // The record's country code "de" comes back as the country name.
        assertEquals("Germany", owners.countryOf(ip))
        now += 6 * 86_400_000L
        // Six days later the answer still comes from the cache: the asked count stays at 2.
        assertEquals("Hetzner", owners.lookup(ip)!!.name)
        assertEquals(2, http.asked.size)
        // A new NetOwners whose Http never answers still knows the owner through the shared cache.
        assertEquals("Hetzner", NetOwners(Rdap(emptyMap()), cache, { now }).known(ip)!!.name)
    }

    @Test
    fun `a record naming no known company is kept for hours, no answer at all is retried in minutes`() {
        val owners = NetOwners(Rdap(mapOf("https://rdap.org/ip/$ip" to """{"name":"EXAMPLE-NET"}""")), cache, { now })
        // A record naming no known company gives null, but it is still kept as an answer.
        assertNull(owners.lookup(ip))
        // MISS_MS minus 1 ms after the answer it still counts; 2 ms later, past MISS_MS, it does
        // not.
        now += NetOwners.MISS_MS - 1
        assertTrue(owners.hasAnswer(ip))
        now += 2
        assertFalse(owners.hasAnswer(ip))
        val silent = Rdap(emptyMap())
        // A new cache makes this lookup start from nothing.
        val none = NetOwners(silent, MemoryCache(), { now })
        assertNull(none.lookup(ip))
        // With no answers anywhere, six services are asked before the lookup gives up.
        assertEquals(6, silent.asked.size)
        // The failure is kept for FAIL_MS; after that, no answer is held.
        now += NetOwners.FAIL_MS
        assertFalse(none.hasAnswer(ip))
    }
}
