package org.zalvotix.admin.platform

/** The crypto primitives the app needs, implemented per platform. */
interface Crypto {
    /** Lowercase-hex SHA-1 of [s]. */
    fun sha1Hex(s: String): String

    /** `n` random bytes. */
    fun randomBytes(n: Int): ByteArray

    /** PBKDF2-HMAC-SHA256 → [bytes] derived bytes. */
    fun pbkdf2Sha256(pass: String, salt: ByteArray, iterations: Int, bytes: Int): ByteArray

    /** Argon2id → [bytes] derived bytes: m=[memKiB] KiB, t=[iterations] passes,
     *  p=[parallelism] lanes. */
    fun argon2id(password: ByteArray, salt: ByteArray, memKiB: Int, iterations: Int,
                 parallelism: Int, bytes: Int): ByteArray

    /** AES-GCM encrypt / decrypt. */
    fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray
    /**
     * Takes the output of [aesGcmEncrypt] with the same key and IV.
     */
    fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray

    /** BLAKE2b-512 digest of [data]. */
    fun blake2b512(data: ByteArray): ByteArray

    /** X25519 public key for [priv]. */
    fun x25519Public(priv: ByteArray): ByteArray

    /** X25519 shared secret of [priv] and [pub]. Unsupported by default. */
    fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray = throw UnsupportedOperationException("x25519Shared")

    /** Ed25519 verify [sig] over [msg] with [pub]. */
    fun ed25519Verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean

    /** A fresh Ed25519 keypair. Unsupported by default. */
    fun ed25519Generate(): Pair<ByteArray, ByteArray> = throw UnsupportedOperationException("ed25519Generate")

    /** Ed25519 keypair for a given [seed]. Unsupported by default. */
    fun ed25519FromSeed(seed: ByteArray): Pair<ByteArray, ByteArray> = throw UnsupportedOperationException("ed25519FromSeed")

    /**
     * Raw 32-byte digest, unlike the hex form of [sha1Hex].
     */
    fun sha256(data: ByteArray): ByteArray
    /** HMAC-SHA256(key, data). */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray
    /**
     * Optional like the other defaulted members: throws unless the impl overrides it.
     */
    fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = throw UnsupportedOperationException("hmacSha1")
    /**
     * Same as [pbkdf2Sha256], but the password is given as bytes, so the caller picks its
     * encoding.
     */
    fun pbkdf2Sha256Raw(pass: ByteArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray
    /**
     * Unlike the GCM pair, CBC output carries no authentication tag; decrypt needs the same key
     * and IV.
     */
    fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray
    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray
}
