/*
 * Builds minisign signatures with a fixed Ed25519 key and checks Minisign.verify against them.
 * minisig writes the four lines of a .minisig: untrusted comment, base64 of algorithm, key id and
 * signature, trusted comment, and a global signature. The refusal test changes one part at a time
 * and checks the reason given.
 */
package org.zalvotix.admin.server

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.JvmCrypto
import kotlin.io.encoding.Base64

class MinisignTest {
    /**
     * A fixed seed makes the key, and so every signature, the same on each run.
     */
    private val secret = Ed25519PrivateKeyParameters(ByteArray(32) { (it * 7 + 1).toByte() }, 0)
    private val keyId = byteArrayOf(0x41, 0x7f, 0xca.toByte(), 0x3e, 0x6b, 0x52, 0x92.toByte(), 0xbc.toByte())
    /**
     * The public key text is base64 of the "Ed" marker, the key id and the 32-byte public key.
     */
    private val pubKey = Base64.encode("Ed".encodeToByteArray() + keyId + secret.generatePublicKey().encoded)
    private val script = "#!/bin/sh\necho encrypt\n".encodeToByteArray()

    private fun sign(msg: ByteArray) = Ed25519Signer().run { init(true, secret); update(msg, 0, msg.size); generateSignature() }

    /** A .minisig as minisign writes it; "ED" signs the file's BLAKE2b-512, "Ed" the file itself. */
    private fun minisig(file: ByteArray, alg: String = "ED", id: ByteArray = keyId, comment: String = "timestamp:1700000000\tfile:encrypt_server.sh"): String {
        val sig = sign(if (alg == "ED") JvmCrypto.blake2b512(file) else file)
        // The global signature covers the file signature followed by the trusted comment, so
        // changing either breaks it.
        val global = sign(sig + comment.encodeToByteArray())
        return "untrusted comment: signature from minisign secret key\n" +
            Base64.encode(alg.encodeToByteArray() + id + sig) + "\n" +
            "trusted comment: $comment\n" + Base64.encode(global) + "\n"
    }

    private fun why(r: Minisign.Result) = (r as Minisign.Result.Bad).why

    @Test
    fun `a script signed with the key passes, in both minisign formats`() {
        for (alg in listOf("ED", "Ed")) {
            val r = Minisign.verify(JvmCrypto, script, minisig(script, alg), pubKey)
            assertTrue(r is Minisign.Result.Good, alg)
            // A Good result carries the key id as upper-case hex and the trusted comment as
            // written.
            assertEquals("BC92526B3ECA7F41", (r as Minisign.Result.Good).keyId)
            assertEquals("timestamp:1700000000\tfile:encrypt_server.sh", r.trustedComment)
        }
    }

    @Test
    fun `a changed script, a moved comment, another key or a cut file is refused`() {
        val good = minisig(script)
        val changed = script + " ".encodeToByteArray()
        assertTrue("changed" in why(Minisign.verify(JvmCrypto, changed, good, pubKey)))
        val lines = good.lines().toMutableList()
        // Replacing the trusted comment leaves the file signature valid, so the refusal comes from
        // the global signature.
        lines[2] = "trusted comment: timestamp:1800000000"
        assertEquals("The signature's comment was changed.", why(Minisign.verify(JvmCrypto, script, lines.joinToString("\n"), pubKey)))
        // A signature naming an id other than the key's is refused as from a different key.
        assertTrue("different key" in why(Minisign.verify(JvmCrypto, script, minisig(script, id = ByteArray(8)), pubKey)))
        // Our test key borrows the release key's id: only the release key itself may pass.
        assertTrue("does not match" in why(Minisign.verify(JvmCrypto, script, good)))
        // Keeping two lines drops the trusted comment and global signature.
        assertEquals("The signature file is incomplete.", why(Minisign.verify(JvmCrypto, script, good.lines().take(2).joinToString("\n"), pubKey)))
        // CRLF line endings still verify.
        assertTrue(Minisign.verify(JvmCrypto, script, good.replace("\n", "\r\n"), pubKey) is Minisign.Result.Good)
    }
}
