/*
 * Checks partner-app downloads: it parses and validates a JSON manifest, compares URL hosts, and
 * matches signing certificates against a pinned value.
 */
package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EngineWire

object PartnerCheck {
    private val HEX = Regex("^[0-9a-fA-F]{64}$")

    fun manifest(text: String?): PartnerManifest? {
        if (text == null) return null
        val m = try { EngineWire.json.decodeFromString(PartnerManifest.serializer(), text) }
        catch (e: Exception) { return null }
        // A blank version, a sha256 that is not 64 hex digits, or a size of zero or less gives
        // null.
        return if (m.version.isNotBlank() && HEX.matches(m.sha256) && m.size > 0) m else null
    }

    private fun origin(u: String): String? =
        Regex("^https://([^/?#:@]+)(:443)?(?=[/?#]|$)", RegexOption.IGNORE_CASE)
            .find(u)?.groupValues?.get(1)?.lowercase()

    fun sameHost(a: String, b: String): Boolean {
        val oa = origin(a) ?: return false
        return oa == origin(b)
    }

    /**
     * Every signer must equal the pin, ignoring case; an empty set or a blank pin fails.
     */
    fun signedBy(signers: Set<String>, pinned: String): Boolean =
        pinned.isNotBlank() && signers.isNotEmpty() &&
            signers.all { it.lowercase() == pinned.lowercase() }
}
