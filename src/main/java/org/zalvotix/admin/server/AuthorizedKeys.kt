package org.zalvotix.admin.server

object AuthorizedKeys {

    /** comment marker for a deliberately half-open key */
    const val STATUS_MARK = "libreadmin-status"

    /** comment marker for the forced-command backup key */
    const val MANAGED_MARK = "libreadmin-key"

    private val TYPES = Regex(
        "(ssh-ed25519|ssh-rsa|ssh-dss|ecdsa-sha2-nistp(256|384|521)|"
            + "sk-ssh-ed25519@openssh.com|sk-ecdsa-sha2-nistp256@openssh.com)",
    )

    fun lines(text: String): List<String> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()

    fun sameKey(line: String, pub: String): Boolean {
        val want = Encrypt.keyLine(pub) ?: return false
        val b = body(line) ?: return false
        // Options and comment are ignored; only the type and base64 body must match.
        return want == "${type(line)} $b"
    }

    /**
     * Builds a shell command that deletes every line this app put here for
     * [host], except the one for [keepBody], keeping a backup when anything
     * changed. Nothing else is touched: hand written keys and keys added for
     * another host pass through untouched.
     */
    fun removeOldManaged(host: String, keepBody: String): String {
        // Both values are pasted inside single quotes in a shell and awk command, so only
        // characters that cannot close a quote or split a word pass.
        require(host.matches(Regex("[A-Za-z0-9-]{1,40}")) && keepBody.matches(Regex("[A-Za-z0-9+/=]+"))) {
            "not a host or key body"
        }
        // A line is dropped only when its last two words are the marker and the host and it does
        // not contain keepBody. The file is rewritten only when cmp sees a change, after a
        // timestamped backup, and cat into it keeps its owner and mode.
        return (
            "set -e; ak=\"\$HOME/.ssh/authorized_keys\"; " +
                "[ -f \"\$ak\" ] || { echo LIBREADMIN_OK; exit 0; }; " +
                "awk -v m='$MANAGED_MARK' -v h='$host' -v k='$keepBody' " +
                "'NF >= 2 && \$(NF-1) == m && \$NF == h && index(\$0, k) == 0 { next } { print }' " +
                "\"\$ak\" > \"\$ak.libreadmin\"; " +
                "if ! cmp -s \"\$ak\" \"\$ak.libreadmin\"; then " +
                "cp -p \"\$ak\" \"\$ak.libreadmin-bak.\$(date +%Y%m%d%H%M%S)\"; " +
                "cat \"\$ak.libreadmin\" > \"\$ak\"; fi; rm -f \"\$ak.libreadmin\"; echo LIBREADMIN_OK"
            )
    }

    /** true when the line carries a forced command, so it restricts what it can do */
    fun isForcedCommand(line: String): Boolean {
        val t = line.trim()
        // The options must come before the first type name and include command= at their start or
        // after a comma.
        val i = TYPES.find(t)?.range?.first ?: return false
        return i > 0 && t.substring(0, i).contains(Regex("(^|,)command="))
    }

    fun isStatusKey(line: String): Boolean = line.contains(STATUS_MARK)

    /**
     * Splits a line into its options, its base64 body and its comment. A null
     * result means "this is not a key line"; the body is null when the word
     * after the type is not base64.
     *
     * The type may be first or second, and the options in front of it are
     * kept, so a line can be taken apart, put back together, and compared.
     */
    private fun split(line: String): Triple<List<String>, String?, List<String>>? {
        val t = words(line)
        val i = when {
            t.isNotEmpty() && t[0].matches(TYPES) -> 0
            t.size > 1 && t[1].matches(TYPES) -> 1
            else -> return null
        }
        // A type with no word after it is not a key line.
        if (i + 1 >= t.size) return null
        val body = t[i + 1].takeIf { it.matches(Regex("[A-Za-z0-9+/=]+")) }
        return Triple(t.take(i), body, t.drop(i + 2))
    }

    /** the base64 body, wherever the options put it; null when there is no key */
    fun body(line: String): String? = split(line)?.second

    /** the key type, without any options in front of it */
    fun type(line: String): String? = split(line)?.let { words(line)[it.first.size] }

    /** the comment, option values quoted like "10.1.0.0/16" stay in one piece */
    fun comment(line: String): String = split(line)?.third?.joinToString(" ").orEmpty()

    /** the options in front of the key type, joined by single spaces */
    fun options(line: String): String = split(line)?.first?.joinToString(" ").orEmpty()

    private fun words(line: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var q = false
        var i = 0
        val t = line.trim()
        while (i < t.length) {
            val c = t[i]
            when {
                // Inside quotes an escaped character is kept with its backslash, so an escaped
                // quote never closes the quoted run.
                c == '\\' && q && i + 1 < t.length -> { cur.append(c).append(t[i + 1]); i += 1 }
                c == '"' -> { q = !q; cur.append(c) }
                (c == ' ' || c == '\t') && !q -> if (cur.isNotEmpty()) { out += cur.toString(); cur.setLength(0) }
                else -> cur.append(c)
            }
            i += 1
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }
}
