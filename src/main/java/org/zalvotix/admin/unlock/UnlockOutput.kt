package org.zalvotix.admin.unlock

object UnlockOutput {

    fun classify(exit: Int, out: String, err: String, timedOut: Boolean = false): UnlockResult {
        // A timeout wins over whatever partial output arrived.
        if (timedOut) return UnlockResult(UnlockOutcome.TIMED_OUT)
        val all = (out + "\n" + err)
        // Matching is case-insensitive, while lastLine keeps the original casing for display.
        val t = all.lowercase()
        fun has(vararg w: String) = w.any { t.contains(it) }

        // The first matching branch wins, so more specific texts sit above broader ones.
        return when {
            has("set up successfully") ->
                UnlockResult(UnlockOutcome.UNLOCKED)

            // The server answered and took it: match the pause text itself.
            has("while waiting for pid") ->
                UnlockResult(UnlockOutcome.SENT, lastLine(all))

            // Host-key trouble first: it looks like everything else once it fails.
            has("remote host identification has changed",
                "has changed and you have requested strict checking",
                "offending ") -> UnlockResult(UnlockOutcome.HOST_KEY_CHANGED)

            // This comes after the changed-key check because a changed key also prints "host key
            // verification failed".
            has("host key is known", "host key verification failed") ->
                UnlockResult(UnlockOutcome.HOST_KEY_UNKNOWN)

            // Our key was refused, not the passphrase.
            has("permission denied",
                "no more authentication methods",
                "too many authentication failures") ->
                UnlockResult(UnlockOutcome.KEY_REFUSED)

            // The last wrong passphrase also prints the wrong-passphrase text, so this comes first.
            has("maximum number of tries exceeded") ->
                UnlockResult(UnlockOutcome.TOO_MANY_TRIES)

            // This comes after the refused-key branch, so an SSH login failure is never taken for
            // a wrong passphrase.
            has("bad password or options", "no key available with this passphrase") ->
                UnlockResult(UnlockOutcome.WRONG_PASSWORD)

            has("try again later", "waiting for askpass") ->
                UnlockResult(UnlockOutcome.NOT_READY)

            // Nothing answered at all, rather than the passphrase being wrong.
            has("could not resolve",
                "connection refused",
                "connection timed out",
                "timed out",
                "no route to host",
                "network is unreachable",
                "connection reset",
                "connection closed by",
                "kex_exchange_identification") ->
                UnlockResult(UnlockOutcome.NO_ANSWER, lastLine(all))

            // The server dropping the session after the passphrase counts as success.
            Regex("""connection to .* closed by remote host""").containsMatchIn(t) ->
                UnlockResult(UnlockOutcome.UNLOCKED, detail = "closed")

            // ssh exits with 255 on its own errors, so a closed session counts as success only
            // together with these texts.
            exit == 255 && has("closed by remote host", "broken pipe") ->
                UnlockResult(UnlockOutcome.UNLOCKED, detail = "closed")

            // Exit 0 with no recognised text still counts as unlocked.
            exit == 0 -> UnlockResult(UnlockOutcome.UNLOCKED)
            else -> UnlockResult(UnlockOutcome.OTHER, lastLine(all))
        }
    }

    /** The last non-empty line, trimmed and cut to 160 characters. */
    fun lastLine(text: String): String =
        text.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }?.take(160) ?: ""

    /** The fingerprint and type of each key in `ssh-keygen -l` output.
     * Each line is "<bits> <SHA256:...> <comment> (<type>)".
     */
    fun fingerprints(keygenOut: String): List<String> =
        keygenOut.lines().mapNotNull { l ->
            Regex("""^\d+\s+(SHA256:\S+)\s+.*\((\w+)\)\s*$""").find(l.trim())
                ?.let { "${it.groupValues[1]} (${it.groupValues[2]})" }
        }

    /** ssh-keyscan's output without its blank lines and '#' comment lines. */
    fun keyLines(scanOut: String): String =
        scanOut.lines().filter { it.isNotBlank() && !it.startsWith("#") }.joinToString("\n")
}
