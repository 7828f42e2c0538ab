package org.zalvotix.admin.transfer

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Crypto

@OptIn(ExperimentalEncodingApi::class)
object Transfer {

    /**
     * Build the export file. [secrets] null/empty ⇒ export carries no sealed blob
     * (and [passphrase] may then be null). Secrets without a usable passphrase is an error,
     * never a silent plaintext dump.
     */
    fun export(
        crypto: Crypto,
        lib: Library,
        secrets: Map<String, String>?,
        passphrase: String?,
    ): String {
        val sealed = if (!secrets.isNullOrEmpty()) {
            require(!passphrase.isNullOrEmpty()) { "A passphrase is needed to include secrets" }
            // A fresh random salt and 12-byte IV per export mean a reused passphrase never repeats
            // a key/IV pair under GCM.
            val salt = crypto.randomBytes(16)
            val iv = crypto.randomBytes(12)
            // SealedSecrets below keeps its default iterations, so this 200_000 must equal that
            // default or the file records a count it wasn't sealed with. 32 bytes gives an AES-256
            // key.
            val key = crypto.pbkdf2Sha256(passphrase, salt, 200_000, 32)
            val ct = crypto.aesGcmEncrypt(
                key, iv,
                appJson.encodeToString(secretMap, secrets).encodeToByteArray(),
            )
            SealedSecrets(
                salt = Base64.encode(salt),
                iv = Base64.encode(iv),
                data = Base64.encode(ct),
            )
        } else null
        return appJson.encodeToString(
            ExportFile.serializer(),
            ExportFile(servers = lib.servers, accounts = lib.accounts, secrets = sealed),
        )
    }

    /** Parsed import, before any decryption — secrets stay sealed until a passphrase is tried. */
    class Parsed(val file: ExportFile) {
        val hasSecrets: Boolean get() = file.secrets != null
    }

    fun parse(text: String): Parsed {
        // Every decode failure collapses to one message, so malformed JSON and foreign files look
        // alike.
        val f = try {
            appJson.decodeFromString(ExportFile.serializer(), text)
        } catch (e: Exception) {
            throw IllegalArgumentException("This is not a ${Brand.name} file")
        }
        require(f.format == "libreadmin") { "This is not a ${Brand.name} file" }
        // Versions up to 1 are accepted.
        require(f.version <= 1) { "This file is from a newer ${Brand.name}" }
        return Parsed(f)
    }

    /** Decrypt the file's sealed blob with [passphrase]. Empty map when the file has none. */
    fun openSecrets(crypto: Crypto, p: Parsed, passphrase: String): Map<String, String> {
        val sealed = p.file.secrets ?: return emptyMap()
        // The iteration count is read from the file rather than the export constant, so the
        // derived key matches whatever count the file records.
        val key = crypto.pbkdf2Sha256(
            passphrase, Base64.decode(sealed.salt), sealed.iterations, 32,
        )
        // Any failure in here, including malformed base64 in iv or data, is reported as a wrong
        // passphrase.
        val plain = try {
            crypto.aesGcmDecrypt(key, Base64.decode(sealed.iv), Base64.decode(sealed.data))
        } catch (e: Exception) {
            // GCM tag mismatch — wrong passphrase (or a tampered file)
            throw IllegalArgumentException("Wrong passphrase")
        }
        return appJson.decodeFromString(secretMap, plain.decodeToString())
    }

    /**
     * Merge by id: same id ⇒ replaced in place, new ids ⇒ appended, local
     * rows the file doesn't mention survive untouched.
     */
    fun merge(lib: Library, f: ExportFile): Library = lib.copy(
        servers = lib.servers.map { old -> f.servers.find { it.id == old.id } ?: old } +
            f.servers.filter { n -> lib.servers.none { it.id == n.id } },
        accounts = lib.accounts.map { old -> f.accounts.find { it.id == old.id } ?: old } +
            f.accounts.filter { n -> lib.accounts.none { it.id == n.id } },
    )

    private val secretMap: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())
}
