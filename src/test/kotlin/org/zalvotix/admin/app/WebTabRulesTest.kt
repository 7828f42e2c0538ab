/*
 * Checks WebTabRules routing, tab names and savable favourites, and WebPolicy certificate-pin
 * matching and spreading to new https origins, through direct calls with example inputs.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.app.WebTabRules.Route
import org.zalvotix.admin.web.WebPolicy

class WebTabRulesTest {
    @Test
    fun `a chosen browser, a narrow window or another scheme keep a link out of the tabs`() {
        // https, the tabs preference, tab support and a wide window give a tab.
        assertEquals(Route.TAB, WebTabRules.route("https://a.example.org", "tabs", canTab = true, wide = true))
        // The scheme is matched in any case, and inPage lets a narrow window use a tab.
        assertEquals(Route.TAB, WebTabRules.route("HTTP://a.example.org", "tabs", canTab = true, wide = false, inPage = true))
        assertEquals(Route.BROWSER, WebTabRules.route("https://a.example.org", "browser", canTab = true, wide = true))
        // A narrow window without inPage sends the link to the browser.
        assertEquals(Route.BROWSER, WebTabRules.route("https://a.example.org", "tabs", canTab = true, wide = false))
        assertEquals(Route.BROWSER, WebTabRules.route("https://a.example.org", "tabs", canTab = false, wide = true))
        assertEquals(Route.SYSTEM, WebTabRules.route("mailto:x@example.org", "tabs", canTab = true, wide = true))
        // A link with no scheme is routed like mailto.
        assertEquals(Route.SYSTEM, WebTabRules.route("example.org", "tabs", canTab = true, wide = true))
    }

    @Test
    fun `a tab is named by its host, and a favourite never keeps credentials or secrets`() {
        // User info, www, port, path, query and fragment are all dropped from the name.
        assertEquals("example.org", WebTabRules.nameFor("https://me@www.example.org:8443/a?b#c"))
        assertEquals("box.example.org", WebTabRules.nameFor("box.example.org/path"))
        // A link with a password is never savable.
        assertNull(WebTabRules.savable("https://me:pw@example.org/"))
        assertNull(WebTabRules.savable("mailto:x@example.org"))
        // Surrounding spaces are trimmed, and a plain query and fragment are kept.
        assertEquals("https://example.org/a?page=2#top", WebTabRules.savable(" https://example.org/a?page=2#top "))
        // A token parameter drops both the query and the fragment.
        assertEquals("https://example.org/a", WebTabRules.savable("https://example.org/a?token=abc#top"))
        // An access token in the fragment drops only the fragment.
        assertEquals("https://example.org/a?page=2", WebTabRules.savable("https://example.org/a?page=2#access_token=x"))
        // A 61-character query value drops the query.
        assertEquals("https://example.org/a", WebTabRules.savable("https://example.org/a?q=" + "x".repeat(61)))
    }

    @Test
    fun `a pinned certificate is trusted on its own origin only, and one pin spreads to new https addresses`() {
        val fp = "AB:CD:EF"
        val pins = mapOf("https://box.example.org" to fp)
        // The host is matched in any case, :443 counts as the https origin, and the pin "AB:CD:EF"
        // matches "abcdef", so colons and case are ignored.
        assertTrue(WebPolicy.pinTrusts("https://BOX.example.org:443/x", pins, "abcdef"))
        assertFalse(WebPolicy.pinTrusts("https://box.example.org:8443/", pins, "abcdef"))
        assertFalse(WebPolicy.pinTrusts("https://box.example.org/", pins, "abcde0"))
        assertFalse(WebPolicy.pinTrusts("https://box.example.org/", pins, null))
        // The one existing pin's fingerprint, in plain lower-case form, is given to the new https
        // origin with its path removed; the http address gets none.
        val grown = WebPolicy.pinsForOwn(listOf("https://box.example.net/p", "http://box.example.net", "https://box.example.org"), pins)
        assertEquals(mapOf("https://box.example.org" to fp, "https://box.example.net" to "abcdef"), grown)
        val two = pins + ("https://other.example.org" to "0123")
        // With two pins nothing is spread.
        assertEquals(two, WebPolicy.pinsForOwn(listOf("https://box.example.net"), two))
    }
}
