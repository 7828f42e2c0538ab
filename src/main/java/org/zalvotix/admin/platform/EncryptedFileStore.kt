package org.zalvotix.admin.platform

import java.io.File
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.model.appJson

/** A secret map in one file, the whole map sealed together with AES-GCM. The key is random,
 * kept in the data directory and, where the platform allows, readable only by this user, so
 * the file on disk never holds a secret in plain text. */
public class EncryptedFileStore(
    private val dir: File,
    private val crypto: Crypto = JvmCrypto,
) : SecretStore {

    private val data = File(dir, "secrets.enc")
    /**
     * Resolved from dataDir(), not dir, so the key and the sealed map may live in different
     * directories.
     */
    private val key = File(dataDir(), "master.key")

    /**
     * Made on first use: 32 random bytes, an AES-256 key. Restricting permissions is best effort;
     * on a filesystem without POSIX permissions the failure is ignored and the key stays as
     * created.
     */
    private fun key(): ByteArray {
        if (!key.isFile) {
            key.parentFile.mkdirs()
            key.writeBytes(crypto.randomBytes(32))
            runCatching {
                java.nio.file.Files.setPosixFilePermissions(
                    key.toPath(),
                    PosixFilePermissions.fromString("rw-------"),
                )
            }
        }
        return key.readBytes()
    }

    private fun load(): MutableMap<String, String> {
        if (!data.isFile) return HashMap()
        val blob = data.readBytes()
        // Layout is a 12-byte IV followed by the sealed bytes. A file shorter than 12 bytes makes
        // copyOfRange throw.
        val plain = crypto.aesGcmDecrypt(
            key(), blob.copyOfRange(0, 12), blob.copyOfRange(12, blob.size),
        )
        return appJson.decodeFromString(serializer, plain.decodeToString()).toMutableMap()
    }

    private fun store(map: Map<String, String>) {
        dir.mkdirs()
        // A fresh IV on every write; GCM must never reuse an IV under the same key.
        val iv = crypto.randomBytes(12)
        data.writeBytes(iv + crypto.aesGcmEncrypt(
            key(), iv, appJson.encodeToString(serializer, map).encodeToByteArray(),
        ))
        runCatching {
            java.nio.file.Files.setPosixFilePermissions(data.toPath(), PosixFilePermissions.fromString("rw-------"))
        }
    }

    /**
     * Any failure, such as a corrupt file or the wrong key, reads as an absent value.
     */
    override fun get(key: String): String? = runCatching { load()[key] }.getOrNull()

    override fun put(key: String, value: String) {
        // Load errors propagate here instead of starting from an empty map, so an unreadable file
        // is not overwritten. Each change reseals the whole map.
        val map = load()
        map[key] = value
        store(map)
    }

    override fun delete(key: String) {
        val map = load()
        map.remove(key)
        store(map)
    }

    override val description: String get() = "Encrypted file"

    private companion object {
        val serializer = MapSerializer(String.serializer(), String.serializer())
    }
}
