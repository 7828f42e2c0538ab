/*
 * Checks WayKind.of: a host name starting with fd or fc is a domain, while a bracketed IPv6
 * address starting fd counts as the home network.
 */
package org.zalvotix.admin.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WayKindTest {
    @Test
    fun `a domain starting with fd or fc is a domain, an fd IPv6 address is the home network`() {
        assertEquals(WayKind.DOMAIN, WayKind.of("https://fdroid.example.org/"))
        assertEquals(WayKind.DOMAIN, WayKind.of("https://fcloud.example.org:8443"))
        assertEquals(WayKind.HOME, WayKind.of("https://[fd12:3456::1]:443/"))
    }
}
