/*
 * Checks SshKeys against Bouncy Castle's OpenSSH parsers. A key built from a seed must decode to
 * the same Ed25519 public and private key, come out the same twice, and report the OpenSSH SHA256
 * fingerprint. A second test covers labelled and generated keys and a refused line.
 */
package org.zalvotix.admin.ssh

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.JvmCrypto
import java.security.MessageDigest
import kotlin.io.encoding.Base64

class SshKeysTest {
    private val seed = ByteArray(32) { (it * 3 + 5).toByte() }

    @Test
    fun `a key made from a seed is the Ed25519 pair OpenSSH reads, in both halves`() {
        val k = SshKeys.fromSeed(JvmCrypto, seed, "admin@laptop")
        val (type, blob) = SshKeys.blobOf(k.publicLine)!!
        assertEquals("ssh-ed25519", type)
        // The public line is the type, base64 of the blob and the comment, separated by spaces.
        assertEquals(k.publicLine, "ssh-ed25519 ${Base64.encode(blob)} admin@laptop")
        val pub = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        assertArrayEquals(pub, (OpenSSHPublicKeyUtil.parsePublicKey(blob) as Ed25519PublicKeyParameters).encoded)
        // The armour lines are dropped and the rest decoded into the OpenSSH private key blob.
        val body = Base64.decode(k.privatePem.lines().filter { it.isNotBlank() && !it.startsWith("-----") }.joinToString(""))
        val priv = OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(body) as Ed25519PrivateKeyParameters
        // The Ed25519 private key's encoding is its 32-byte seed, so it must equal the seed used.
        assertArrayEquals(seed, priv.encoded)
        assertEquals(k.publicLine, SshKeys.fromSeed(JvmCrypto, seed, "admin@laptop").publicLine)
        // The fingerprint is unpadded base64 of SHA-256 over the blob, after a SHA256: prefix.
        val sha = Base64.encode(MessageDigest.getInstance("SHA-256").digest(blob)).trimEnd('=')
        assertEquals("SHA256:$sha", SshKeys.fingerprint(JvmCrypto, blob))
    }

    @Test
    fun `a labelled key carries its own fingerprint, and a fresh key differs each time`() {
        // The label function is handed the fingerprint, so the comment can include it.
        val k = SshKeys.generateLabelled(JvmCrypto) { fp -> "zalvotix $fp" }
        val blob = SshKeys.blobOf(k.publicLine)!!.second
        assertEquals("zalvotix " + SshKeys.fingerprint(JvmCrypto, blob), k.publicLine.substringAfter(' ').substringAfter(' '))
        // Two generate calls give different keys.
        assertNotEquals(SshKeys.generate(JvmCrypto, "").publicLine, SshKeys.generate(JvmCrypto, "").publicLine)
        assertNull(SshKeys.blobOf("not a key"))
    }
}
