package org.zalvotix.admin.app

/** What parse reads from a server's access, conf and lan sections. */
class AccessRead(
    val mode: String,
    val panel: String?,
    val setupDone: Boolean,
    val setupAddress: String?,
    val setupUntil: Long?,
    val lan: String?,
) {
    /** The words a person reads for how the panel can be reached. */
    val modeWords: String
        get() = when (mode) {
            "public" -> "From the internet"
            "vpn" -> "Only over its private network"
            "local" -> "On the home network"
            else -> "Not known"
        }

    companion object {
        /** Strict IPv4. */
        private val IPV4 = Regex("""(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}""")
        fun validAddress(a: String) = IPV4.matches(a.trim())

        /** Reads the @@access, @@conf and @@lan sections; null when there is no `access:` line. */
        fun parse(out: String): AccessRead? {
            val t = plainText(out)
            val acc = parseSect(t, "access")
            // Without an "access:" line at the start of a line, the whole read is null.
            val m = Regex("""(?m)^access:\s*(\w+)""").find(acc)?.groupValues?.get(1) ?: return null
            val f = HashMap<String, String>()
            // Conf lines come after access lines, so a key found in both takes the conf value.
            for (l in (acc + "\n" + parseSect(t, "conf")).lineSequence()) {
                val eq = l.indexOf('=') // key = "value"
                if (eq > 0) {
                    f[l.substring(0, eq).trim()] = l.substring(eq + 1).trim().trim('"', '\'')
                    continue
                }
                val c = l.indexOf(':') // KEY: value
                // Only keys made of upper-case letters and underscores are stored, so the
                // lower-case "access:" line is never kept as a field.
                if (c > 0 && l.substring(0, c).all { it.isUpperCase() || it == '_' })
                    f[l.substring(0, c)] = l.substring(c + 1).trim()
            }
            // Blank values become null, and setup counts as done only for the exact word true.
            return AccessRead(
                m,
                f["BIND_WEB"]?.takeIf { it.isNotBlank() },
                f["SETUP_COMPLETE"] == "true",
                f["SETUP_BIND_WEB"]?.takeIf { it.isNotBlank() },
                f["SETUP_EXPIRES"]?.toLongOrNull(),
                parseSect(t, "lan").trim().takeIf { validAddress(it) },
            )
        }

        private fun parseSect(t: String, name: String) = t.substringAfter("@@$name\n", "").substringBefore("@@")
    }
}
