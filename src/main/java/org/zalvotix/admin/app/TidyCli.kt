/*
 * Turns tidy requests into commands and turns their JSON replies back into typed results. Core
 * requests are argument lists, while backup-server requests are short shell scripts that run
 * librebackup tidy under a timeout. Every builder checks its inputs against the keep allowlist,
 * the source pattern or the epoch range first and throws on a mismatch, so no unchecked text
 * reaches a command. Each reply string is parsed through MoveCli.result, then read by a function
 * that looks for its expected fields and returns null when they are missing.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.app.MoveCli.bool
import org.zalvotix.admin.app.MoveCli.list
import org.zalvotix.admin.app.MoveCli.long
import org.zalvotix.admin.app.MoveCli.obj
import org.zalvotix.admin.app.MoveCli.str
import org.zalvotix.admin.app.MoveCli.strings

/** The keep rules offered for `--keep`. */
object TidyCli {
    /**
     * The allowlist that keepOk checks; keepWords and keepHint have a case for each entry.
     */
    val KEEPS = listOf("newest", "7d", "30d")

    /**
     * The first character must be a letter or digit, so a source can't start with a dash, and
     * quotes, spaces and shell characters are all excluded, so the single quotes in the scripts
     * hold it as one word; length is 1 to 64.
     */
    private val SOURCE = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")
    private val EPOCH = Regex("[0-9]{1,12}")

    fun keepOk(k: String) = k in KEEPS
    fun sourceOk(s: String) = SOURCE.matches(s)
    /**
     * Accepts 1 up to 999,999,999,999 (at most twelve digits); zero and negatives fail.
     */
    fun epochOk(t: Long) = t in 1..999_999_999_999L

    /** Plain-speech name of a keep rule. */
    fun keepWords(k: String): String = when (k) {
        "newest" -> "Newest only"
        "7d" -> "Last 7 days"
        "30d" -> "Last 30 days"
        else -> "Your own rule"
    }

    /**
     * Gives an empty string for any rule outside KEEPS.
     */
    fun keepHint(k: String): String = when (k) {
        "newest" -> "Only the latest backup stays"
        "7d" -> "A week of backups stays"
        "30d" -> "A month of backups stays"
        else -> ""
    }

    // — argv builders. Every value is validated before it is used. —

    fun coreCheckArgs(): List<String> = listOf("backup", "tidy", "check", "--json")

    /**
     * require throws IllegalArgumentException for a keep outside KEEPS, so no unknown word reaches
     * the argument list.
     */
    fun corePlanArgs(keep: String): List<String> {
        require(keepOk(keep))
        return listOf("backup", "tidy", "plan", "--keep", keep, "--json")
    }

    fun coreApplyArgs(keep: String): List<String> {
        require(keepOk(keep))
        return listOf("backup", "tidy", "apply", "--keep", keep, "--json")
    }

    /** Shell script running `librebackup tidy <words>` (through sudo when not root) under a timeout. */
    private fun bs(timeoutSec: Int, words: String): String = buildString {
        // A fixed PATH and the C locale mean the same binaries are found and output is not
        // localized.
        append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
        // As root the command runs directly; otherwise sudo -n fails instead of waiting for a
        // password.
        append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n")
        // Input comes from /dev/null so nothing waits on stdin, and stderr is merged so error text
        // reaches the reply readers.
        append("timeout $timeoutSec \$S librebackup tidy $words --json </dev/null 2>&1\n")
    }

    fun bsCheck(source: String, newerThan: Long): String {
        require(sourceOk(source) && epochOk(newerThan))
        // Limits are 120 seconds for check and plan, 1800 for apply, 60 for match.
        return bs(120, "check '$source' --newer-than $newerThan")
    }

    fun bsPlan(source: String, keep: String): String {
        require(sourceOk(source) && keepOk(keep))
        return bs(120, "plan '$source' --keep $keep")
    }

    fun bsApply(source: String, keep: String, newerThan: Long): String {
        require(sourceOk(source) && keepOk(keep) && epochOk(newerThan))
        return bs(1800, "apply '$source' --keep $keep --newer-than $newerThan")
    }

    /** A null `keep` is sent as `off`. */
    fun bsMatch(source: String, keep: String?): String {
        require(sourceOk(source) && (keep == null || keepOk(keep)))
        return bs(60, "match '$source' --keep ${keep ?: "off"}")
    }

    // — reply readers. Each returns null when the reply doesn't have the expected shape. —

    private fun answer(out: String): JsonObject? = MoveCli.result(out)

    /** The error text of a reply that isn't ok; null when it is ok or unreadable. */
    fun refused(out: String): String? {
        // An unreadable reply gives null here, not an error text.
        val o = answer(out) ?: return null
        return if (bool(o, "ok")) null else MoveCli.error(o, "It couldn't be checked.")
    }

    fun answered(out: String): Boolean = answer(out) != null

    fun core(out: String): TidyCore? {
        val o = answer(out)?.takeIf {
            // A reply counts only when ok is true and it has either the schema prefix or a pass
            // field.
            bool(it, "ok") && (str(it, "schema").startsWith("zalvotix.backup-tidy/") || it["pass"] != null)
        } ?: return null
        val n = obj(o, "newest"); val r = obj(o, "restore"); val k = obj(o, "keep")
        // A newest time of zero or less becomes null, a blank keep name becomes custom, and
        // servers with a blank id are dropped.
        return TidyCore(
            bool(o, "pass"), str(o, "why").ifBlank { null },
            n?.let { long(it, "time").takeIf { t -> t > 0 } }, long(n, "apps").toInt(), bool(n, "read"),
            r?.let { bool(it, "pass") }, long(r, "apps").toInt(), strings(r, "failed"),
            long(o, "copies").toInt(), long(o, "bytes"),
            str(k, "current").ifBlank { "custom" }, str(k, "text"),
            list(o, "backupServers").map { str(it, "id") to str(it, "name") }.filter { it.first.isNotBlank() }
        )
    }

    fun bsCheckOf(out: String): TidyBs? {
        val o = answer(out)?.takeIf { bool(it, "ok") && it["pass"] != null } ?: return null
        val n = obj(o, "newest"); val k = obj(o, "keep")
        return TidyBs(
            bool(o, "pass"), str(o, "why").ifBlank { null },
            n?.let { long(it, "time").takeIf { t -> t > 0 } }, bool(n, "read"),
            long(o, "copies").toInt(), long(o, "bytes"),
            str(k, "current"), bool(k, "matched")
        )
    }

    fun plan(out: String): TidyPlan? {
        val o = answer(out)?.takeIf { bool(it, "ok") && it["after"] != null } ?: return null
        return TidyPlan(long(o, "copies").toInt(), long(o, "after").toInt(),
            long(o, "freesBytes"), long(o, "keptFrom"), bool(o, "estimate"))
    }

    fun applied(out: String): TidyDone? {
        val o = answer(out) ?: return null
        // A failed apply with only an error field still yields a receipt; pass is true only when
        // both pass and ok are.
        if (o["pass"] == null && o["removed"] == null && o["error"] == null) return null
        return TidyDone(
            bool(o, "pass") && bool(o, "ok"),
            str(o, "why").ifBlank { str(o, "error").ifBlank { null } },
            long(o, "removed").toInt(), long(o, "after").toInt(), long(o, "freedBytes"))
    }

    fun matched(out: String): TidyMatch? {
        val o = answer(out)?.takeIf { bool(it, "ok") && it["matched"] != null } ?: return null
        return TidyMatch(bool(o, "matched"), str(o, "keep"))
    }

    /** Byte count in words; gigabytes get one decimal. */
    fun words(b: Long): String =
        if (b >= 1_000_000_000L) "%.1f GB".format(b / 1e9) else bytesWords(b.coerceAtLeast(0))

    /**
     * For example 1 gives "1 copy" and 0 gives "0 copies".
     */
    fun copies(n: Int) = if (n == 1) "1 copy" else "$n copies"
}
