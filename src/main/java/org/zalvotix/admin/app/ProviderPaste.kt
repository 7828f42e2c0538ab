package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.SecretField

/**
 * Pull a provider's login details out of pasted text WITHOUT asking the user which box each
 * value goes in. The user copies whatever their provider shows (a whole page or block of info) and
 * taps paste; [parse] works out which value belongs to which field from the labels and shapes in
 * the text.
 */
object ProviderPaste {

    class Result(val values: Map<String, String>, val missing: List<SecretField>) {
        val complete get() = missing.isEmpty()

        /** A friendly, non-technical hint for what to do when not every field was found. */
        fun problem(found: Int, total: Int): String? {
            if (complete) return null
            if (found == 0) {
                return "No ${missing.joinToString(" or ") { it.label }} was found in what you copied. " +
                    "Copy everything the page shows and tap Paste again, or type it in."
            }
            return "Found $found of $total. Missing: ${missing.joinToString(", ") { it.label }}. " +
                "Copy the rest, or type it in."
        }
    }

    /** Human words from a field key, so "apiToken" also reads as "api token". */
    private fun words(key: String): String =
        key.replace(Regex("([a-z])([A-Z])"), "$1 $2").lowercase()

    /** Names a field's value can appear under (its label, its key, and its aliases), longest first. */
    internal fun names(f: SecretField, all: List<SecretField>): List<String> {
        // For example, the key "apiToken" adds "api token" alongside the label and the aliases.
        val base = listOf(f.label.lowercase(), words(f.key)) + f.aliases.map { it.lowercase() }

        // When a provider has only ONE credential, that value is just "the" token, so a bare
        // "Token" label should still catch it even if the page calls it something else.
        val withGeneric = if (all.size == 1) {
            val l = f.label.lowercase()
            // A label "API Token" also yields "token", so a bare "Token:" line still matches.
            base + listOf(l.removePrefix("api ").removePrefix("application "), "token", "key", "secret")
        } else base

        return withGeneric
            .filter { it.isNotBlank() }
            .distinct()
            .sortedByDescending { it.length }
    }

    private fun clean(v: String): String =
        v.trim().trim('"', '\'', '`', ',', ';', '<', '>', '(', ')').trim()

    fun parse(fields: List<SecretField>, text: String): Result {
        val found = mutableMapOf<String, String>()
        val used = mutableSetOf<String>()

        // 1) Label-anchored: "<name> : <value>" / "<name> = <value>", or the value on the next
        //    line. [\s_-]* lets the words of a name be joined by spaces, underscores or hyphens;
        //    the name must not be glued to a preceding letter/digit.
        for (f in fields) {
            for (n in names(f, fields)) {
                val pattern = Regex(
                    "(?i)(?<![A-Za-z0-9])" + n.split(" ")
                        .joinToString("[\\s_-]*") { Regex.escape(it) } +
                        "[ \\t]*[:=\\-]?[ \\t]*(?:\\r?\\n[ \\t]*)?[\"'`]?([^\\s\"'`,;<>]{3,})"
                )
                val v = pattern.findAll(text)
                    .map { clean(it.groupValues[1]) }
                    .firstOrNull { c ->
                        c !in used &&
                            c.length >= (if (f.secret) 8 else 3) &&
                            // Don't let a label glue onto ANOTHER field's label ("Name: API token").
                            c.lowercase() !in fields.flatMap { g -> names(g, fields) }
                    }
                if (v != null) {
                    // The field's remaining, shorter names are skipped once one of them yields a
                    // value.
                    found[f.key] = v; used.add(v); break
                }
            }
        }

        // 2) Shape-based: a field with a known shape is recognised by what it looks like even
        //    with no label nearby.
        for (f in fields) {
            val shape = f.shape ?: continue
            if (f.key in found) continue
            // Shape matches are stored as matched, without clean().
            Regex(shape).findAll(text).map { it.value }.firstOrNull { it !in used }
                ?.let { found[f.key] = it; used.add(it) }
        }

        // 3) Unlabelled fallback: bare leftover tokens fill the remaining fields.
        val left = fields.filter { it.key !in found }
        if (left.isNotEmpty()) {
            val labelWords = fields.flatMap { names(it, fields) }.toSet()
            val tokens = Regex("[^\\s\"'`,;<>]+").findAll(text)
                .map { clean(it.value) }
                .filter { t ->
                    t.isNotEmpty() && t !in used && t.lowercase().trimEnd(':', '=') !in labelWords &&
                        t.length >= 3
                }
                .toList()
            val secretTokens = tokens.filter { it.length >= 8 }
            when {
                // A provider with a single field: take the longest long-enough token for a
                // secret, otherwise the first token.
                left.size == 1 && fields.size == 1 -> {
                    val f = left.first()
                    val best = if (f.secret) secretTokens.maxByOrNull { it.length } else tokens.firstOrNull()
                    if (best != null) found[f.key] = best
                }
                // Otherwise pair tokens with fields in order, but only if the counts match.
                else -> {
                    val candidates = if (left.all { it.secret }) secretTokens else tokens
                    // Pairing happens only when the counts match. Two fields left with three
                    // tokens fill neither field.
                    if (candidates.size == left.size)
                        left.forEachIndexed { i, f -> found[f.key] = candidates[i] }
                }
            }
        }

        return Result(
            values = fields.filter { it.key in found }.associate { it.key to found.getValue(it.key) },
            missing = fields.filter { it.key !in found }
        )
    }

    fun parse(info: ProviderInfo, text: String): Result = parse(info.fields, text)
}
