package org.zalvotix.admin.platform

import java.io.File

/** Reads the OpenSSH config and the files its `Include` lines name from [sshDir]. */
class SshConfigFiles(private val sshDir: File = File(userHome(), ".ssh")) : SshConfigReader {

    override fun main(): String? {
        val f = File(sshDir, "config")
        return if (f.isFile) f.readText() else null
    }

    override fun include(pattern: String): List<String> {
        val expanded = when {
            pattern.startsWith("~/") -> userHome() + pattern.substring(1)
            else -> pattern
        }
        // Relative patterns resolve against [sshDir], as OpenSSH does for Include in the user
        // config.
        val target = if (expanded.startsWith("/")) File(expanded) else File(sshDir, expanded)
        // Wildcards count only in the last path component; a directory part is taken literally.
        val dir = target.parentFile ?: return emptyList()
        if (!dir.isDirectory) return emptyList()
        // Turn the file name glob into a regex: '*' and '?' are wildcards, the rest is literal.
        val glob = target.name
                .map {
                    when (it) {
                        '*' -> ".*"
                        '?' -> "."
                        else -> Regex.escape(it.toString())
                    }
                }
                .joinToString("")
        val rx = Regex(glob)
        // listFiles gives no order, so sorting by name fixes the order of the included files.
        return (dir.listFiles { f -> f.isFile && rx.matches(f.name) } ?: emptyArray())
                .sortedBy { it.name }
                .mapNotNull { f -> runCatching { f.readText() }.getOrNull() }
    }
}
