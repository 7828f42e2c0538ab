package org.zalvotix.admin.bank

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.server.AuthorizedKeys

/**
 * Facts about SSH keys, worked out from the key text itself.
 */
object KeyFacts {

    /** Banner of PEM-armoured private key material, plain or OpenSSH. */
    private val pem = Regex("-----BEGIN ([A-Z ]*)PRIVATE KEY-----")

    /**
     * Only the first 200 characters are searched, so the banner must appear near the start.
     */
    fun isPrivate(text: String): Boolean = pem.containsMatchIn(text.take(200))

    fun fingerprint(blob: ByteArray, crypto: Crypto): String =
        "SHA256:" + Base64.encode(crypto.sha256(blob)).trimEnd('=')

    /** Parse one public-key line, or null when it isn't one. */
    fun parsePub(line: String, crypto: Crypto): PubKey? {
        val l = line.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            ?: return null
        val type = AuthorizedKeys.type(l) ?: return null
        val body = AuthorizedKeys.body(l) ?: return null
        val blob = try { Base64.decode(body) } catch (_: IllegalArgumentException) { return null }
        return PubKey(
            type = type,
            body = body,
            comment = AuthorizedKeys.comment(l),
            fp = fingerprint(blob, crypto),
            bits = bits(type, blob),
            raw = l,
        )
    }

    /** Key size in bits: fixed for Ed25519, from the type name for ECDSA, from the blob for RSA and DSA. */
    fun bits(type: String, blob: ByteArray): Int? = when {
        type == "ssh-ed25519" || type.startsWith("sk-ssh-ed25519") -> 256
        // For example, "nistp384" gives 384, and a non-numeric suffix gives null.
        type.startsWith("ecdsa-sha2-nistp") -> type.removePrefix("ecdsa-sha2-nistp").toIntOrNull()
        type.startsWith("sk-ecdsa") -> 256
        type == "ssh-rsa" || type == "ssh-dss" -> try {
            // Skip the algorithm name (and for RSA the exponent); the size is that of the next
            // mpint, the RSA modulus or the DSA p.
            val r = Reader(blob)
            r.string() // algorithm
            if (type == "ssh-rsa") r.string() // exponent
            mpintBits(r.string())
        } catch (_: Exception) {
            null
        }
        else -> null
    }

    private fun mpintBits(b: ByteArray): Int {
        var i = 0
        while (i < b.size && b[i].toInt() == 0) i++ // leading zero bytes
        if (i == b.size) return 0
        // Bits = whole bytes after the first nonzero one, plus that byte's bit length. Example: a
        // 2048-bit modulus is stored as 257 bytes with a leading 00, so (257-1-1)*8 + 8 = 2048.
        return (b.size - i - 1) * 8 + (32 - Integer.numberOfLeadingZeros(b[i].toInt() and 0xff))
    }

    /**
     * Whether a private key is encrypted and, for OpenSSH keys, its first public key blob;
     * null when the text holds no private key banner.
     */
    fun parsePrivate(text: String): PrivKey? {
        val m = pem.find(text) ?: return null
        val kind = m.groupValues[1].trim()
        // PKCS#8 marks encryption in the banner, while older PEM keys use a Proc-Type header.
        // Neither carries a public blob here.
        if (kind != "OPENSSH") return PrivKey(kind.contains("ENCRYPTED") || text.contains("Proc-Type: 4,ENCRYPTED"), null)
        // OpenSSH container: magic string, then cipher name.
        val body = text.substringAfter(m.value).substringBefore("-----END").filter { !it.isWhitespace() }
        val raw = try { Base64.decode(body) } catch (_: IllegalArgumentException) { return PrivKey(null, null) }
        val magic = "openssh-key-v1".encodeToByteArray() + byteArrayOf(0)
        // PrivKey(null, null) means the banner was found but the container was unreadable, so
        // encryption is unknown.
        if (raw.size < magic.size || !raw.copyOfRange(0, magic.size).contentEquals(magic)) return PrivKey(null, null)
        return try {
            val r = Reader(raw.copyOfRange(magic.size, raw.size))
            val cipher = r.string().decodeToString()
            r.string(); r.string() // kdf, kdf options
            val nkeys = r.int()
            // In the OpenSSH layout the public key blobs follow the key count unencrypted, so the
            // blob can be read even when the cipher isn't "none".
            PrivKey(cipher != "none", if (nkeys >= 1) r.string() else null)
        } catch (_: Exception) {
            PrivKey(null, null)
        }
    }

    private class Reader(val b: ByteArray) {
        var p = 0
        fun int(): Int { require(p + 4 <= b.size); val v = ((b[p].toInt() and 0xff) shl 24) or ((b[p + 1].toInt() and 0xff) shl 16) or ((b[p + 2].toInt() and 0xff) shl 8) or (b[p + 3].toInt() and 0xff); p += 4; return v }
        /**
         * A length of 2^31 or more reads as negative and fails the range check. A failed require
         * throws IllegalArgumentException, which the callers catch.
         */
        fun string(): ByteArray { val n = int(); require(n in 0..(b.size - p)); return b.copyOfRange(p, p + n).also { p += n } }
    }

    /** Something worth saying about a key's strength, or null. */
    fun weakness(type: String, bits: Int?): Pair<Boolean, String>? = when {
        type == "ssh-dss" -> true to "DSA keys are no longer accepted by current SSH"
        // The under-2048 check must stay before the under-3072 one. When bits is null, no RSA
        // warning is given.
        type == "ssh-rsa" && bits != null && bits < 2048 -> true to "RSA $bits bits is too short"
        type == "ssh-rsa" && bits != null && bits < 3072 -> false to "RSA $bits bits is below the recommended 3072"
        else -> null
    }

    fun typeName(type: String, bits: Int?): String = when {
        type == "ssh-ed25519" -> "Ed25519"
        type.startsWith("sk-ssh-ed25519") -> "Ed25519 security key"
        type.startsWith("sk-ecdsa") -> "ECDSA security key"
        type.startsWith("ecdsa") -> "ECDSA ${bits ?: ""}".trim()
        type == "ssh-rsa" -> "RSA ${bits ?: ""}".trim()
        type == "ssh-dss" -> "DSA"
        else -> type
    }
}
