package org.zalvotix.admin.platform

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.EdECPoint
import java.security.spec.EdECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * [Crypto] on the JDK (JCA/JCE). Argon2id, BLAKE2b, the byte-password PBKDF2 and the Ed25519
 * public key of a seed come from BouncyCastle, which the JDK lacks.
 *
 * Curve25519 keys are the raw 32-byte strings of RFC 7748 and RFC 8032, little-endian.
 */
object JvmCrypto : Crypto {
    private val random = SecureRandom()

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    override fun sha1Hex(s: String): String =
        hex(MessageDigest.getInstance("SHA-1").digest(s.encodeToByteArray()))

    override fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** The JDK's PBKDF2 encodes the password as UTF-8. */
    override fun pbkdf2Sha256(pass: String, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        val spec = PBEKeySpec(pass.toCharArray(), salt, iterations, bytes * 8)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    override fun pbkdf2Sha256Raw(pass: ByteArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA256Digest())
        gen.init(pass, salt, iterations)
        return (gen.generateDerivedMacParameters(bytes * 8) as KeyParameter).key
    }

    override fun argon2id(
        password: ByteArray, salt: ByteArray, memKiB: Int, iterations: Int,
        parallelism: Int, bytes: Int,
    ): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memKiB)
            .withIterations(iterations)
            .withParallelism(parallelism)
            .build()
        val out = ByteArray(bytes)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password, out)
        return out
    }

    /** AES-GCM with a 128-bit tag appended to the cipher text. */
    override fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(plain)
        }

    /** Throws when the tag does not match. */
    override fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(cipher)
        }

    /** AES-CBC with PKCS#7 padding. */
    override fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(plain)
        }

    override fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(cipher)
        }

    override fun blake2b512(data: ByteArray): ByteArray {
        val d = Blake2bDigest(512)
        d.update(data, 0, data.size)
        return ByteArray(64).also { d.doFinal(it, 0) }
    }

    // X25519 ---------------------------------------------------------------

    private fun xPrivate(k: ByteArray) =
        KeyFactory.getInstance("XDH").generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, k.copyOf()))

    /** A u-coordinate as RFC 7748 reads it: little-endian, with the top bit of the last byte masked. */
    private fun xPublic(u: ByteArray): PublicKey {
        require(u.size == 32) { "An X25519 public key is 32 bytes." }
        val be = u.reversedArray()
        be[0] = (be[0].toInt() and 0x7f).toByte()
        return KeyFactory.getInstance("XDH")
            .generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, be)))
    }

    private fun x25519(priv: ByteArray, pub: ByteArray): ByteArray =
        KeyAgreement.getInstance("XDH").run {
            init(xPrivate(priv))
            doPhase(xPublic(pub), true)
            generateSecret()
        }

    /** The public key is the private scalar times the base point u = 9. */
    override fun x25519Public(priv: ByteArray): ByteArray =
        x25519(priv, ByteArray(32).also { it[0] = 9 })

    override fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray = x25519(priv, pub)

    // Ed25519 --------------------------------------------------------------

    /** False for a malformed key or signature as well as for a wrong one. */
    override fun ed25519Verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = try {
        require(pub.size == 32)
        // RFC 8032: y little-endian, the top bit of the last byte is the sign of x.
        val b = pub.copyOf()
        val xOdd = (b[31].toInt() and 0x80) != 0
        b[31] = (b[31].toInt() and 0x7f).toByte()
        val key = KeyFactory.getInstance("Ed25519").generatePublic(
            EdECPublicKeySpec(NamedParameterSpec.ED25519, EdECPoint(xOdd, BigInteger(1, b.reversedArray()))),
        )
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(msg)
            verify(sig)
        }
    } catch (_: Exception) {
        false
    }

    /** (public key, private seed), 32 bytes each. */
    override fun ed25519Generate(): Pair<ByteArray, ByteArray> = ed25519FromSeed(randomBytes(32))

    /** (public key, private seed) for [seed], 32 bytes each. */
    override fun ed25519FromSeed(seed: ByteArray): Pair<ByteArray, ByteArray> {
        val pub = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
        return pub to seed.copyOf()
    }

    // Digests and MACs -----------------------------------------------------

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA256", key, data)

    override fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA1", key, data)

    /**
     * SecretKeySpec refuses an empty key. HMAC pads a short key with zero bytes, so a single
     * zero byte is the same key as an empty one.
     */
    private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(alg).run {
            init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key, alg))
            doFinal(data)
        }
}
