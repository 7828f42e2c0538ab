package org.zalvotix.admin.update

import java.io.File
import java.util.Properties

/**
 * The desktop store: one `updates.properties` in the app's own config dir.
 */
class FileUpdateStore(
    private val file: File,
) : UpdateStore {

    private val props = Properties().apply {
        // A missing or unreadable file starts the store empty.
        runCatching { if (file.isFile) file.inputStream().use { load(it) } }
    }

    @Synchronized
    override fun get(key: String): String? = props.getProperty(key)

    @Synchronized
    override fun put(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        // A failed write is ignored.
        runCatching {
            file.parentFile?.mkdirs()
            // Each put rewrites the whole file. The in-memory value stays even when the write
            // fails.
            file.outputStream().use { props.store(it, null) }
        }
    }
}
