package org.zalvotix.admin.server

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto

/**
 * Checks a minisign signature file against a public key.
 *
 * Public minisign keys sign Ed25519; this reads the two formats (legacy "Ed" signs the
 * file, prehashed "ED" signs its BLAKE2b-512) and verifies both the signature and the
 * signed trusted comment.
 */
object Minisign {
    /** ZalvoTix's public key. */
    const val ZALVOTIX_KEY = "RWRBf8o+a1KSvF08fA3oKrVz/71D60YeF4GO66ntVeJvzAkI57sjgM1S"
    const val ZALVOTIX_KEY_ID = "BC92526B3ECA7F41"

    sealed class Result {
        /** The signature is valid. [keyId] identifies the signing key; [trustedComment] is the
         *  signed line minisign shows. */
        class Good(val keyId: String, val trustedComment: String) : Result()

        class Bad(val why: String) : Result()
    }

    /**
     * Key IDs are stored little-endian, so the bytes are reversed to print the most significant
     * first: bytes 01 02 give "0102" reversed as "0201".
     */
    private fun hexId(b: ByteArray): String = b.reversed().joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0').uppercase() }

    fun verify(
        crypto: Crypto,
        file: ByteArray,
        signature: String,
        pubKey: String = ZALVOTIX_KEY,
    ): Result {
        val pk = try {
            Base64.decode(pubKey.trim())
        } catch (_: Exception) {
            return Result.Bad("The public key is not valid.")
        }
        // A public key is 42 bytes: a 2-byte "Ed" tag, an 8-byte key ID, and the 32-byte Ed25519
        // key.
        if (pk.size != 42 || pk[0].toInt() != 'E'.code || pk[1].toInt() != 'd'.code) {
            return Result.Bad("The public key is not valid.")
        }

        // Lines are read as untrusted comment, signature, trusted comment, and global signature.
        // The first line is never checked, and dropping '\r' lets CRLF files parse.
        val lines = signature.lines().map { it.trimEnd('\r') }
        if (lines.size < 4) return Result.Bad("The signature file is incomplete.")
        val sigBytes = try {
            Base64.decode(lines[1].trim())
        } catch (_: Exception) {
            return Result.Bad("The signature file is damaged.")
        }
        // The signature line must be 74 bytes: a 2-byte algorithm, an 8-byte key ID, and a 64-byte
        // signature.
        if (sigBytes.size != 74) return Result.Bad("The signature file is damaged.")

        val alg = sigBytes.copyOfRange(0, 2).decodeToString()
        if (alg != "Ed" && alg != "ED") return Result.Bad("The signature uses a method this app does not know.")
        if (!sigBytes.copyOfRange(2, 10).contentEquals(pk.copyOfRange(2, 10))) {
            return Result.Bad("The file was signed with a different key than ZalvoTix's release key.")
        }
        val sig = sigBytes.copyOfRange(10, 74)
        val key = pk.copyOfRange(10, 42)

        val message = if (alg == "ED") crypto.blake2b512(file) else file
        if (!crypto.ed25519Verify(key, message, sig)) {
            return Result.Bad("The signature does not match the file. It may have been changed.")
        }

        // The trusted comment is signed too, together with the signature.
        val tcLine = lines[2]
        if (!tcLine.startsWith("trusted comment: ")) return Result.Bad("The signature file is damaged.")
        val tc = tcLine.removePrefix("trusted comment: ")
        val global = try {
            Base64.decode(lines[3].trim())
        } catch (_: Exception) {
            return Result.Bad("The signature file is damaged.")
        }
        // The global signature covers the file signature followed by the comment text, so a
        // comment cannot be moved onto another signature.
        if (!crypto.ed25519Verify(key, sig + tc.encodeToByteArray(), global)) {
            return Result.Bad("The signature's comment was changed.")
        }
        return Result.Good(hexId(pk.copyOfRange(2, 10)), tc)
    }
}
