/*
 * Caches each name as one text file in dir; a failed read gives null and a failed write does
 * nothing.
 */
package org.zalvotix.admin.platform

import java.io.File
import kotlin.text.Regex

/** A [Cache] on disk, one small file per name. */
public class FileCache(private val dir: File) : Cache {
    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, so "a/b c" maps to "a_b_c".
     */
    private fun file(name: String): File =
        File(dir, name.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    override fun read(name: String): String? = runCatching {
        val f = file(name)
        if (f.isFile) f.readText() else null
    }.getOrNull()

    override fun write(name: String, text: String): Unit = runCatching {
        dir.mkdirs()
        val f = file(name)
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeText(text)
        tmp.renameTo(f)
    }.let {}
}
