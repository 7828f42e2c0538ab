/*
 * Builds POSIX shell scripts that run the zalvotix command with a fixed PATH and C locale, going
 * through non-interactive sudo when not root, and parses what the command prints. Output is
 * scanned line by line for JSON objects. Objects whose event is "progress" map to Progress
 * records. The result is the last object with no event field, or else the outermost brace span.
 * Typed accessors fall back to empty, zero, false or empty lists.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object MoveCli {

    /**
     * Each embedded ' becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'.
     */
    fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    fun script(args: List<String>, timeoutSec: Int, input: String? = null): String {
        // The command is emitted as one script line, so each argument must be non-empty and
        // contain no newline.
        require(args.isNotEmpty() && args.all { it.isNotEmpty() && '\n' !in it }) { "bad move arguments" }
        // Arguments made only of these characters stay bare; any other, such as "a b", is
        // single-quoted.
        val line = args.joinToString(" ") { if (it.matches(Regex("[A-Za-z0-9._:=/+@,-]+"))) it else quote(it) }
        // Input reaches stdin as a single newline-terminated line through printf.
        val feed = if (input != null) "printf '%s\\n' ${quote(input)} | " else ""
        // Without input, stdin is /dev/null so the command reads end-of-file rather than
        // inheriting the caller's stdin.
        val close = if (input == null) " </dev/null" else ""
        return buildString {
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            // S becomes "sudo -n" only for a non-root user with passwordless sudo; otherwise the
            // command runs as the current user.
            append("""if [ "$(id -u)" = 0 ]; then S=""; elif sudo -n true 2>/dev/null; then S="sudo -n"; else S=""; fi""").append('\n')
            // A missing CLI prints lp-no-cli and exits 127.
            append("command -v zalvotix >/dev/null 2>&1 || { echo lp-no-cli; exit 127; }\n")
            append(feed)
            // $S is escaped so the shell, not Kotlin, expands it; timeout limits the run to
            // timeoutSec seconds.
            append("timeout ").append(timeoutSec).append(" \$S env LP_NO_BANNER=1 zalvotix ").append(line).append(close).append('\n')
        }
    }

    class Progress(val step: String, val app: String, val bytesDone: Long, val bytesTotal: Long, val message: String)

    /**
     * Same prelude as script, so body may use $S.
     */
    fun plain(body: String): String =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            """if [ "$(id -u)" = 0 ]; then S=""; elif sudo -n true 2>/dev/null; then S="sudo -n"; else S=""; fi""" + "\n" +
            body + "\n"

    /**
     * Lines not starting with { or failing to parse are dropped.
     */
    fun objects(out: String): List<JsonObject> =
        out.lineSequence().map { it.trim() }.filter { it.startsWith("{") }
            .mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            .toList()

    fun progress(o: JsonObject): Progress? =
        if (o["event"]?.jsonPrimitive?.contentOrNull != "progress") null
        else Progress(str(o, "step"), str(o, "app"), long(o, "bytesDone"), long(o, "bytesTotal"), str(o, "message"))

    /**
     * Falls back to whole when no line-level object lacks an event field.
     */
    fun result(out: String): JsonObject? = objects(out).lastOrNull { it["event"] == null } ?: whole(out)

    fun whole(out: String): JsonObject? {
        // "x {\"a\":1} y" yields {"a":1}; no brace pair or bad JSON gives null.
        val a = out.indexOf('{'); val b = out.lastIndexOf('}')
        if (a >= 0 && b > a) return runCatching { Json.parseToJsonElement(out.substring(a, b + 1)).jsonObject }.getOrNull()
        return null
    }

    fun str(o: JsonObject?, k: String): String = o?.get(k)?.jsonPrimitive?.contentOrNull ?: ""
    fun long(o: JsonObject?, k: String): Long = o?.get(k)?.jsonPrimitive?.longOrNull ?: 0L
    /**
     * True only for a JSON true; strings and missing keys give false.
     */
    fun bool(o: JsonObject?, k: String): Boolean = o?.get(k)?.jsonPrimitive?.booleanOrNull == true
    fun list(o: JsonObject?, k: String): List<JsonObject> = (o?.get(k) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    fun strings(o: JsonObject?, k: String): List<String> = (o?.get(k) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    fun obj(o: JsonObject?, k: String): JsonObject? = o?.get(k) as? JsonObject
    /**
     * A blank or missing error field yields fallback.
     */
    fun error(o: JsonObject?, fallback: String): String = str(o, "error").ifBlank { fallback }
}
