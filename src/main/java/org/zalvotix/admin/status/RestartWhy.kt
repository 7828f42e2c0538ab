package org.zalvotix.admin.status

/**
 * Turns the packages that triggered a reboot-required notice into plain words.
 */
object RestartWhy {
    /**
     * Renders the triggered packages into a phrase for the banner's why-line.
     * Null when [pkgs] is null, empty or whitespace-only. Any kernel package gives
     * "Kernel update", with the version added only when a `linux-image-<ver>`
     * package carries one.
     */
    fun of(pkgs: String?): String? {
        // Duplicates go but first-seen order stays, so the first two names shown are stable.
        val names = pkgs?.split(' ')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct() ?: emptyList()
        if (names.isEmpty()) return null
        if (names.any { it.startsWith("linux-image") || it.startsWith("linux-base") || it.startsWith("linux-generic") || it.startsWith("linux-virtual") || it.startsWith("kernel") }) {
            // For example, "linux-image-6.8.0-31-generic" yields "6.8.0".
            val ver = Regex("""linux-image-(\d+\.\d+(?:\.\d+)?)""")
                .find(names.firstOrNull { it.startsWith("linux-image") } ?: "")?.groupValues?.get(1)
            return ver?.let { "Kernel update (Linux $it)" } ?: "Kernel update"
        }
        val phrase = when (names.size) {
            1 -> names[0]
            2 -> "${names[0]} and ${names[1]}"
            else -> "${names[0]}, ${names[1]} and ${names.size - 2} more"
        }
        return "Update of $phrase"
    }
}
