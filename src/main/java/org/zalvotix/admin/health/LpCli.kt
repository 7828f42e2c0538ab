/*
 * Produces POSIX shell scripts that find the zalvotix command, switch to the manager user named
 * in it and run it under a time limit, then parses what it printed. Each script builder first
 * checks its words against the shapes okWord allows, joins them with spaces and writes the same
 * preamble. Input text and setting values are kept out of the command words and travel as
 * single-quoted shell variables instead. After a run, json pulls the object out of the captured
 * output, schemaOf reads its schema id and atLeast compares a reported core version with NEEDS.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.model.appJson

/**
 * Builds the shell scripts that run the `zalvotix` CLI on a host and reads its `--json`
 * output. [NEEDS] is the lowest host core version the `--json` reads are expected from;
 * [atLeast] compares versions leniently.
 */
object LpCli {
    /** One quoted text value: letters/digits/space/dot/comma/_/- only (no quotes at all),
     *  so it needs no shell escaping. Weakening this re-opens injection. */
    fun quoted(text: String, max: Int = 60): String {
        // Characters are filtered first, then trimmed, then cut to max, so "it's a test!" becomes
        // its a test and the result is 'its a test'.
        val clean = text.filter { it.isLetterOrDigit() || it in " .,_-" }.trim().take(max)
        return "'$clean'"
    }
    /**
     * With a lowercase flag name the result matches FLAG_TEXT, e.g. flagText("reason", "ok") gives
     * --reason='ok'; any other flag name makes script refuse the word.
     */
    fun flagText(flag: String, text: String, max: Int = 60): String = "--$flag=${quoted(text, max)}"
    /**
     * This is the default need for atLeast, and NEEDS_TEXT is built from it at compile time, so
     * the two change together.
     */
    const val NEEDS = "0.10.58"
    const val NEEDS_TEXT = "Needs ZalvoTix $NEEDS"

    /** The stdout atom the script prints when the `zalvotix` command is absent. */
    const val NO_CLI = "lp-no-cli"

    /**
     * A single non-flag value: one word of `[A-Za-z0-9._:=/+@-]` that doesn't itself
     * start with `-`, so it cannot pass as a flag.
     */
    fun plainValue(word: String): Boolean =
        PLAIN.matches(word) && !word.startsWith("-")

    /**
     * Only this character class may reach the shell as a bare word. A word is a bare token,
     * a flag of one of the shapes below, or a single-quoted value whose interior is text
     * (letters/digits/space/dot/comma/_/-). Anything else is refused.
     */
    private val PLAIN = Regex("[A-Za-z0-9._:=/+@-]+")
    /** A flag whose whole value is a comma-separated list (`--apply=tx1,tx2`): no spaces, no shell metachars. */
    private val FLAG_LIST = Regex("--[a-z-]+=[A-Za-z0-9._-]+(,[A-Za-z0-9._-]+)*")
    /** A flag whose value is one quoted text value (`--reason='text'`): safe interior only. */
    private val FLAG_TEXT = Regex("--[a-z-]+='[\\p{L}\\p{N} .,_-]*'")

    /**
     * A word passes if any one shape matches. A bare single-quoted value such as 'two words' is
     * accepted because its interior allows only the characters quoted keeps.
     */
    private fun okWord(w: String): Boolean =
        plain(w) || FLAG_LIST.matches(w) || FLAG_TEXT.matches(w) ||
            (w.length >= 2 && w.startsWith("'") && w.endsWith("'") &&
                w.substring(1, w.length - 1).all { it.isLetterOrDigit() || it in " .,_-" })

    /** A single plain word (no flag): only its shape matters. */
    fun plain(word: String): Boolean = PLAIN.matches(word)

    /**
     * The runner wrapper. Sets a fixed PATH and C locale, resolves `zalvotix`
     * (printing [NO_CLI] and exiting 127 when it is missing) and reads the manager user
     * from the first `CHECK_USER="<mgr>"` line of that script. When a manager is set and
     * differs from the current user, the command runs as the manager via `runuser`
     * (directly as root, else through one `sudo -n` hop); otherwise it runs as is.
     * The banner is suppressed with `LP_NO_BANNER`, the run is bounded by [timeoutSec] and
     * stdin is /dev/null so nothing waits for input. There is no `set -e`: a non-zero exit
     * of zalvotix is captured as data instead of aborting the script.
     */
    fun script(words: Array<String>, timeoutSec: Int = 60): String {
        // Every word is checked before any script text is built, so an empty array or one refused
        // word throws IllegalArgumentException and no script is returned.
        require(words.isNotEmpty() && words.all { okWord(it) }) { "not plain words" }
        // The shell splits this line again on its spaces, so a value with spaces stays one
        // argument only because of its single quotes.
        val line = words.joinToString(" ")
        return buildString {
            // The fixed PATH decides which zalvotix command -v finds, and the C locale keeps
            // tool output in one form whatever the host's language settings.
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            // When nothing is found the script prints NO_CLI and exits 127, the shell's usual code
            // for a missing command, so callers can tell this case apart from a failing run.
            append("lp=\$(command -v zalvotix) || { echo ").append(NO_CLI).append("; exit 127; }\n")
            // The manager user comes from the first CHECK_USER="<mgr>" line of the zalvotix script.
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            // An empty manager, or one equal to the current user, skips the switch; when logged in
            // as the manager itself, the command runs directly.
            append("if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n")
            // Root can call runuser directly, while anyone else goes through sudo -n, which fails
            // instead of prompting for a password. The script's exit status is that of timeout,
            // which reports 124 when the time limit ends the run.
            append("  if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append(" </dev/null; else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append(" </dev/null; fi\n")
            append("else LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append(" </dev/null; fi\n")
        }
    }

    /**
     * Like [script] but pipes [input] to the command's stdin instead of /dev/null, for
     * zalvotix commands that read text from stdin. The input never enters the argv;
     * it is single-quote escaped into a shell variable and printed into the pipe.
     */
    fun scriptWithInput(input: String, words: Array<String>, timeoutSec: Int = 60): String {
        // The word check is the same as in script, so input is the only part that may hold
        // arbitrary text.
        require(words.isNotEmpty() && words.all { okWord(it) }) { "not plain words" }
        val line = words.joinToString(" ")
        // Each single quote becomes '\'' (close the quote, add an escaped quote, reopen), e.g. a'b
        // becomes 'a'\''b'.
        val q = "'" + input.replace("'", "'\\''") + "'"
        return buildString {
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            append("lp=\$(command -v zalvotix) || { echo ").append(NO_CLI).append("; exit 127; }\n")
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            // Keeping the input in a variable and expanding it as "$in" stops the shell from
            // splitting or globbing it.
            append("in=").append(q).append("\n")
            append("if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n")
            // printf '%s' writes the input exactly, with no added newline and no escape
            // processing, and this pipe replaces /dev/null as the command's stdin.
            append("  if [ \"\$(id -u)\" = 0 ]; then printf '%s' \"\$in\" | runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append("; else printf '%s' \"\$in\" | sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append("; fi\n")
            append("else printf '%s' \"\$in\" | LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix ").append(line).append("; fi\n")
        }
    }

    // ── setting update ───────────────────────────────────────────────────────
    // A setting value is data: it travels as one single-quoted value in a
    // `zalvotix config update KEY=value` call, never as part of the command words.

    /** A CFG_* setting name shape only. */
    fun settingKey(key: String): Boolean = key.matches(Regex("CFG_[A-Z0-9_]{1,80}"))

    /**
     * Sets ONE setting on the host via `zalvotix config update <KEY>=<value>`, in the
     * same run shape as [script]. The value must be non-empty, at most 300 characters and
     * free of control characters; `%`/`|` are escaped (`%25`/`%7C`) and the result is
     * passed as one single-quoted shell value. No `set -e`, so a non-zero exit is captured.
     */
    fun scriptSetConfig(key: String, value: String, timeoutSec: Int = 90): String {
        // The key is written bare inside double quotes below, and this shape limits it to CFG_
        // followed by capitals, digits and underscores.
        require(settingKey(key)) { "not a setting name" }
        require(value.isNotEmpty() && value.length <= 300 &&
            value.none { it.isISOControl() }) { "not a plain value" }
        // Percent is escaped first so the % of a new %7C is not encoded again, e.g. 50%|x becomes
        // 50%25%7Cx.
        val enc = value.replace("%", "%25").replace("|", "%7C")
        val q = "'" + enc.replace("'", "'\\''") + "'"
        return buildString {
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            append("lp=\$(command -v zalvotix) || { echo ").append(NO_CLI).append("; exit 127; }\n")
            append("mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n")
            append("v=").append(q).append("\n")
            append("if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then\n")
            // "KEY=$v" in double quotes expands the variable but keeps the whole pair as one
            // argument even when the value contains spaces.
            append("  if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix config update \"").append(key).append("=\$v\" </dev/null; else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix config update \"").append(key).append("=\$v\" </dev/null; fi\n")
            append("else LP_NO_BANNER=1 timeout ").append(timeoutSec).append(" zalvotix config update \"").append(key).append("=\$v\" </dev/null; fi\n")
        }
    }

    /** The JSON object in captured [out], or null when there is none or it doesn't parse. */
    fun json(out: String): JsonObject? {
        // The span runs from the first { to the last }, so banner or log text around a single
        // object is skipped.
        val a = out.indexOf('{')
        val b = out.lastIndexOf('}')
        if (a < 0 || b <= a) return null
        // Two separate objects in the output make the span invalid JSON; that, a top-level value
        // that is not an object, or any parse error gives null instead of throwing.
        return runCatching { appJson.parseToJsonElement(out.substring(a, b + 1)) as? JsonObject }.getOrNull()
    }

    /** The `schema` id, or "" when absent. */
    fun schemaOf(o: JsonObject?): String = (o?.get("schema") as? JsonPrimitive)?.contentOrNull ?: ""

    /** True when host core [have] is at/above [need] (lenient numeric compare of the dotted parts). */
    fun atLeast(have: String?, need: String = NEEDS): Boolean {
        // An unknown version counts as too old.
        if (have == null) return false
        val h = parts(have)
        val n = parts(need)
        // The shorter list is padded with zeros, so 1.2 and 1.2.0 compare equal and the result is
        // true.
        for (i in 0 until maxOf(h.size, n.size)) {
            val hh = h.getOrElse(i) { 0 }
            val nn = n.getOrElse(i) { 0 }
            // The first differing part decides: v0.10.60-rc1 gives [0, 10, 60] against [0, 10,
            // 58], so the result is true at the third part.
            if (hh != nn) return hh > nn
        }
        // All parts equal means the versions match, which counts as at least.
        return true
    }

    /**
     * A leading v and everything from the first - on are dropped, and a part that is not a number
     * counts as 0, so 2.x.3 reads as [2, 0, 3].
     */
    private fun parts(v: String): List<Int> =
        v.trim().removePrefix("v").substringBefore('-').split(".").map { it.toIntOrNull() ?: 0 }
}
