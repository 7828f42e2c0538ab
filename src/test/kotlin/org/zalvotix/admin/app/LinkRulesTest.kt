/*
 * Tests that LinkRules.fromClipboard fills the one key field, in a company's catalogue entry,
 * whose pattern matches the whole trimmed clipboard text, and fills nothing for other text or for
 * null.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.provider.ProviderCatalogue

class LinkRulesTest {
    @Test
    fun `a copied key fills the field whose pattern it matches, anything else fills nothing`() {
        val porkbun = ProviderCatalogue.byId("porkbun")!!
        // Surrounding spaces and the newline are trimmed before matching.
        assertEquals(mapOf("apiKey" to "pk1_abc123"), LinkRules.fromClipboard(porkbun, "  pk1_abc123\n"))
        assertEquals(mapOf("secretKey" to "sk1_XYZ9"), LinkRules.fromClipboard(porkbun, "sk1_XYZ9"))
        // A key inside other words does not match, because the whole text must fit the pattern.
        assertEquals(emptyMap<String, String>(), LinkRules.fromClipboard(porkbun, "see pk1_abc123"))
        assertEquals(emptyMap<String, String>(), LinkRules.fromClipboard(porkbun, null))
    }
}
