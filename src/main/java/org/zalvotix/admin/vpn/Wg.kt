/*
 * Creates and checks WireGuard keys and device names; randomness and X25519 math come from the
 * passed-in Crypto, while the key and name checks are pure string work.
 */
package org.zalvotix.admin.vpn

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto

/**
 * WireGuard key material (crypto through the [Crypto] seam) plus pure validators.
 */
object Wg {
    fun generate(crypto: Crypto): WgKeys {
        val k = crypto.randomBytes(32)
        // Curve25519 private key clamping
        k[0] = (k[0].toInt() and 248).toByte()
        // Clears the top bit of the last byte and sets its second-highest bit; the line above
        // clears the low three bits of the first byte.
        k[31] = ((k[31].toInt() and 127) or 64).toByte()
        return WgKeys(
            Base64.encode(k),
            Base64.encode(crypto.x25519Public(k)),
        )
    }

    fun publicOf(crypto: Crypto, privateKey: String): String? = try {
        val k = Base64.decode(privateKey)
        if (k.size == 32) Base64.encode(crypto.x25519Public(k)) else null
    } catch (_: Exception) {
        null
    }

    /**
     * A 32-byte key encodes to 44 Base64 characters ending in one '=' pad.
     */
    fun validKey(k: String): Boolean =
        k.length == 44 && k.endsWith("=") &&
            try { Base64.decode(k).size == 32 } catch (_: Exception) { false }

    fun validName(n: String): Boolean =
        Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,31}").matches(n)

    fun nameFrom(text: String): String {
        // Apostrophes are dropped rather than turned into dashes, so "Bob’s iPhone!" becomes
        // "bobs-iphone"; the second trim removes a separator left at the end by the 32-character
        // cut.
        val cleaned = text.lowercase()
            .replace("'", "")
            .replace("’", "")
            .map { if (it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_') it else '-' }
            .joinToString("")
            .replace(Regex("-+"), "-")
            .trim('-', '.', '_')
            .take(32)
            .trim('-', '.', '_')
        return cleaned.ifEmpty { "device" }
    }
}
