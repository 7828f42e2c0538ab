package org.zalvotix.admin.ssh

import java.io.ByteArrayOutputStream
import kotlin.io.encoding.Base64

import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.server.AuthorizedKeys

/**
 * Ed25519 SSH keys made in the app, in the forms OpenSSH reads: the private key as an
 * unencrypted "OPENSSH PRIVATE KEY" block, the public one as an authorized_keys line.
 *
 * The seed and its public key come from the platform's [Crypto].
 */
object SshKeys {

    private const val TYPE = "ssh-ed25519"

    /** A new key with [comment] on both halves. */
    fun generate(crypto: Crypto, comment: String): NewSshKey =
        fromSeed(crypto, crypto.randomBytes(32), comment)

    /** A new key whose comment is made from its own fingerprint ("SHA256:..."). */
    fun generateLabelled(crypto: Crypto, label: (String) -> String): NewSshKey {
        val seed = crypto.randomBytes(32)
        val pub = crypto.ed25519FromSeed(seed).first
        return build(crypto, seed, pub, label(fingerprint(crypto, blob(pub))))
    }

    /** The key for a given 32-byte [seed]; the same seed always gives the same key. */
    fun fromSeed(crypto: Crypto, seed: ByteArray, comment: String): NewSshKey {
        require(seed.size == 32) { "An Ed25519 seed is 32 bytes." }
        return build(crypto, seed, crypto.ed25519FromSeed(seed).first, comment)
    }

    /** The key type and decoded key blob of an authorized_keys line, or null when it is not one. */
    fun blobOf(authorizedKeysLine: String): Pair<String, ByteArray>? {
        val line = authorizedKeysLine.trim()
        val type = AuthorizedKeys.type(line) ?: return null
        val body = AuthorizedKeys.body(line) ?: return null
        val blob = try { Base64.decode(body) } catch (_: IllegalArgumentException) { return null }
        return type to blob
    }

    /** The "SHA256:..." fingerprint of a key blob, as ssh-keygen -l shows it. */
    fun fingerprint(crypto: Crypto, blob: ByteArray): String = KeyFacts.fingerprint(blob, crypto)

    // ── the OpenSSH forms ───────────────────────────────────────────────────────

    private fun build(crypto: Crypto, seed: ByteArray, pub: ByteArray, comment: String): NewSshKey {
        val b64 = Base64.encode(blob(pub))
        val line = if (comment.isBlank()) "$TYPE $b64" else "$TYPE $b64 ${comment.trim()}"
        return NewSshKey(privatePem(crypto, seed, pub, comment.trim()), line)
    }

    /** The public key blob: string "ssh-ed25519", string key. */
    private fun blob(pub: ByteArray): ByteArray = Wire().str(TYPE).bytes(pub).done()

    /** The openssh-key-v1 container, unencrypted, with one key. */
    private fun privatePem(crypto: Crypto, seed: ByteArray, pub: ByteArray, comment: String): String {
        val check = crypto.randomBytes(4)
        val inner = Wire().raw(check).raw(check).str(TYPE).bytes(pub).bytes(seed + pub).str(comment)
        // Padding 1, 2, 3, ... up to the cipher block size, which is 8 for "none".
        var pad = 1
        while (inner.size % 8 != 0) inner.raw(byteArrayOf(pad++.toByte()))
        val body = Wire()
            .raw("openssh-key-v1".encodeToByteArray() + byteArrayOf(0))
            .str("none").str("none").str("")
            .int(1)
            .bytes(blob(pub))
            .bytes(inner.done())
            .done()
        val b64 = Base64.encode(body).chunked(70).joinToString("\n")
        return "-----BEGIN OPENSSH PRIVATE KEY-----\n$b64\n-----END OPENSSH PRIVATE KEY-----\n"
    }

    /** SSH wire encoding: big-endian uint32 lengths in front of byte strings. */
    private class Wire {
        private val out = ByteArrayOutputStream()
        val size: Int get() = out.size()
        fun int(v: Int) = apply { out.write(byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())) }
        fun raw(b: ByteArray) = apply { out.write(b) }
        fun bytes(b: ByteArray) = apply { int(b.size); out.write(b) }
        fun str(s: String) = bytes(s.encodeToByteArray())
        fun done(): ByteArray = out.toByteArray()
    }
}

/** Scans the unlock address [target] (host, port) for its host key lines. */
fun learnKey(c: org.zalvotix.admin.app.Controller, target: Pair<String, Int>): String =
    c.ssh.scanHostKeys(target.first, target.second)

/** ssh-keygen -l output for the key [lines] a scan returned: bits, fingerprint, comment and type. */
fun learnKeyFingerprint(c: org.zalvotix.admin.app.Controller, lines: String): String =
    c.ssh.fingerprints(lines)
