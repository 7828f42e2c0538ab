package org.zalvotix.admin.transfer

import kotlinx.serialization.Serializable

/**
 * IMPORT/EXPORT (portability) — backup-file format.
 *
 * The optional seal: passphrase → PBKDF2-SHA256 (200k) → AES-256-GCM. The servers/accounts
 * themselves are plaintext JSON; only the secrets map is sealed.
 */

/**
 * The optional sealed blob of an export file: the secrets map, encrypted as a whole with
 * AES-GCM under a passphrase-derived key.
 */
@Serializable
data class SealedSecrets(
    val kdf: String = "pbkdf2-sha256",
    val iterations: Int = 200_000,
    val salt: String,   // base64
    val iv: String,     // base64
    val data: String,   // ctB64 (ciphertext || GCM tag)
)
