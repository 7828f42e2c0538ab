/*
 * Reads and writes one text file; load gives null when the file does not exist.
 */
package org.zalvotix.admin.platform

import java.io.File

/** The file on disk. */
public class FileStorage(private val file: File) : Storage {

    override val location: String get() = file.parent ?: ""

    override fun load(): String? = if (file.isFile) file.readText() else null

    override fun save(text: String) {
        file.parentFile!!.mkdirs()
        // The text goes to a sibling .tmp file first and is then renamed onto the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        tmp.renameTo(file)
    }
}
