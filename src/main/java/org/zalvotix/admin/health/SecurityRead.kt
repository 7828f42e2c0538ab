package org.zalvotix.admin.health

sealed class SecurityRead {
    class Ok(val doc: SecurityDoc) : SecurityRead()
    class NeedsUpgrade(val installed: Boolean) : SecurityRead()
    class Failed(val why: String) : SecurityRead()

    companion object {
        /**
         * Classify a security reading. If the server's [knownVersion] is
         * known to be new enough, an answer that can't be parsed counts as
         * a failure rather than a prompt to upgrade.
         */
        fun of(exit: Int, out: String, now: Long, knownVersion: String? = null): SecurityRead = when {
            // The missing-CLI marker is checked before parsing, so it wins over any exit code.
            out.contains("lp-no-cli") -> NeedsUpgrade(installed = false)
            else -> SecurityDoc.parse(out, now)?.let { Ok(it) }
                ?: when {
                    // ssh exits with 255 on its own errors.
                    exit == 255 -> Failed("Couldn't reach the server over SSH.")
                    // Otherwise, unreadable output from an older or unknown version asks for an
                    // upgrade.
                    knownVersion != null && LpCli.atLeast(knownVersion) ->
                        Failed("The server's answer wasn't understood.")
                    else -> NeedsUpgrade(installed = true)
                }
        }
    }
}
