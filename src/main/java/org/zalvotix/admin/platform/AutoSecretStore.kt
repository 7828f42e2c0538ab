package org.zalvotix.admin.platform

import java.io.File

/** The store the app actually uses. On first use it probes the PATH helpers
 *  in order and picks the first that works:
 *    1. `secret-tool`
 *    2. `kwallet-query`
 *    3. [EncryptedFileStore] (fallback when neither helper works)
 *  Windows has no helper and goes straight to the file store. Everything
 *  delegates to the chosen impl. */
class AutoSecretStore(private val dir: File) : SecretStore {
    /**
     * Lazy because probing starts helper processes; it runs once, on first access, and never at
     * construction.
     */
    private val chosen: SecretStore by lazy {
        val probe = "probe"
        val candidates = if (isWindows()) emptyList() else listOfNotNull(
            onPath("secret-tool")?.let { SecretToolStore(it) },
            onPath("kwallet-query")?.let { KWalletStore(it) },
        )
        candidates.firstOrNull { s ->
            try {
                // A full round trip shows the helper both stores and returns values; the probe key
                // is deleted afterwards.
                s.put(probe, "ok"); val r = s.get(probe); s.delete(probe); r == "ok"
            } catch (e: Exception) {
                // Any failure moves on to the next candidate, or to the file store.
                false
            }
        } ?: EncryptedFileStore(dir)
    }

    override val description: String get() = chosen.description
    override fun get(key: String): String? = chosen.get(key)
    override fun put(key: String, value: String) = chosen.put(key, value)
    override fun delete(key: String) = chosen.delete(key)
}
