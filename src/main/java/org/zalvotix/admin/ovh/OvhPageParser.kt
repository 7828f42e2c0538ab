package org.zalvotix.admin.ovh

import org.zalvotix.admin.app.OvhCodes

/**
 * Parser HTML a regex della pagina di creazione delle chiavi API:
 * divide la pagina in token di testo visibile e valori degli <input>.
 */
object OvhPageParser {

    private class Tok(val text: String, val isValue: Boolean)

    private val labels = listOf("application key", "application secret", "consumer key")

    // Tokenizzazione: salta <script>/<style>;
    // per i tag tiene il `value` degli <input> come "valore" logico.
    private fun tokens(html: String): List<Tok> {
        /**
         * Script and style bodies are removed first so their code never becomes tokens; the
         * backreference requires a matching closing tag name.
         */
        val src = html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
        val out = ArrayList<Tok>()
        Regex("(?s)<[^>]*>|[^<]+").findAll(src).forEach { mt ->
            val s = mt.value
            if (s.startsWith("<")) {
                if (s.startsWith("<input", ignoreCase = true)) {
                    // The value may be double-quoted, single-quoted or bare, landing in groups 2,
                    // 3 or 4; blank values are dropped.
                    val v = Regex("(?i)\\bvalue\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
                        .find(s)?.let { it.groups[2] ?: it.groups[3] ?: it.groups[4] }?.value ?: ""
                    if (v.isNotBlank()) out.add(Tok(unescape(v).trim(), isValue = true))
                }
            } else {
                val clean = unescape(s).replace(Regex("\\s+"), " ").trim()
                if (clean.isNotEmpty()) out.add(Tok(clean, isValue = false))
            }
        }
        return out
    }

    private fun unescape(s: String) =
        s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")

    /** Solo testo visibile (niente `value` degli input). */
    fun text(html: String): String =
        tokens(html).filter { !it.isValue }.joinToString(" ") { it.text }

    /**
     * Tipo di pagina:
     *  - "result": il testo contiene "api keys created";
     *  - "form": il testo contiene "create api keys" e la pagina ha campi input/textarea;
     *  - "other": tutto il resto.
     */
    fun kind(html: String): String {
        val t = text(html).lowercase()
        return when {
            "api keys created" in t -> "result"
            "create api keys" in t && Regex("(?i)<(input|textarea)\\b").containsMatchIn(html) -> "form"
            else -> "other"
        }
    }

    /**
     * Valori delle chiavi estratti: per ogni etichetta testuale prende il primo dei
     * token successivi accettato dal relativo validatore.
     */
    fun keysFromHtml(html: String): OvhCodes.CodeSet {
        val toks = tokens(html)
        return OvhCodes.CodeSet(
            valueAfter(toks, "Application key") { OvhCodes.keyOk(it) },
            valueAfter(toks, "Application secret") { OvhCodes.secretOk(it) },
            valueAfter(toks, "Consumer key") { OvhCodes.consumerOk(it) },
        )
    }

    // Cerca il valore nei 4 token dopo l'etichetta `lab`, fermandosi alla successiva
    // etichetta; null se l'etichetta o un valore valido mancano.
    private fun valueAfter(toks: List<Tok>, lab: String, ok: (String) -> Boolean): String? {
        val i = toks.indexOfFirst {
            // Trailing colons and spaces are ignored, so "Application key:" matches.
            !it.isValue && it.text.trimEnd(':', ' ').equals(lab, ignoreCase = true)
        }
        if (i < 0) return null
        // At most four following tokens, clipped to the list end; a label as the last token gives
        // an empty range.
        for (j in (i + 1)..minOf(i + 4, toks.size - 1)) {
            val t = toks[j]
            // Stops at another label so one key never takes the next section's value.
            if (!t.isValue && t.text.trimEnd(':', ' ').lowercase() in labels) break // fine sezione
            if (ok(t.text)) return OvhCodes.clean(t.text)
        }
        return null
    }
}
