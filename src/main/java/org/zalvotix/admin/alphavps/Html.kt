package org.zalvotix.admin.alphavps

/**
 * The small part of HTML the AlphaVPS pages need: opening tags with their
 * attributes and positions, the text between tags, and entities.
 * Not a full parser; like domains/Xml, it reads tags with regular expressions.
 */
object Html {

    /**
     * One opening tag. [start] is the index of its '<' and [end] the index just after
     * its '>', so the tag's content starts at [end].
     */
    class Tag(val name: String, val attrs: Map<String, String>, val start: Int, val end: Int)

    private val attr = Regex("""([A-Za-z_:][\w:.-]*)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'=<>`]+)))?""")

    /**
     * The opening tags named [names] (case-insensitive), in document order. Attribute names
     * are lowercased and values unescaped; a bare attribute has the value "". A name given
     * twice keeps its first value, as browsers do.
     */
    fun tags(html: String, vararg names: String): List<Tag> {
        if (names.isEmpty()) return emptyList()
        val alt = names.joinToString("|") { Regex.escape(it) }
        val rx = Regex("""<($alt)(?=[\s/>])((?:"[^"]*"|'[^']*'|[^'">])*)>""", RegexOption.IGNORE_CASE)
        return rx.findAll(html).map { m ->
            val map = LinkedHashMap<String, String>()
            for (a in attr.findAll(m.groupValues[2])) {
                val key = a.groupValues[1].lowercase()
                val raw = a.groups[2]?.value ?: a.groups[3]?.value ?: a.groups[4]?.value ?: ""
                map.putIfAbsent(key, unescape(raw))
            }
            Tag(m.groupValues[1].lowercase(), map, m.range.first, m.range.last + 1)
        }.toList()
    }

    private val scripts = Regex("""<script\b[^>]*>.*?</script\s*>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val comments = Regex("""<!--.*?-->""", RegexOption.DOT_MATCHES_ALL)
    private val anyTag = Regex("""<[^>]*>""")
    private val space = Regex("""\s+""")

    /** The page with its script blocks removed, so markup inside scripts is not read as tags. */
    fun withoutScripts(html: String): String = html.replace(scripts, " ")

    /** The visible text: tags and comments dropped, entities unescaped, whitespace collapsed. */
    fun text(html: String): String =
        unescape(withoutScripts(html).replace(comments, " ").replace(anyTag, " "))
            .replace('\u00A0', ' ').replace(space, " ").trim()

    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
        "euro" to "€", "pound" to "£", "hellip" to "…", "ndash" to "–", "mdash" to "—", "copy" to "©",
        "reg" to "®", "trade" to "™",
    )
    private val entity = Regex("""&(#[0-9]{1,7}|#[xX][0-9A-Fa-f]{1,6}|[A-Za-z]{2,8});""")

    /** Named and numeric character references; an unknown one is left as it is. In one pass, so "&amp;lt;" becomes "&lt;". */
    fun unescape(s: String): String {
        if ('&' !in s) return s
        return entity.replace(s) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("#x") || e.startsWith("#X") -> e.substring(2).toIntOrNull(16)
                e.startsWith("#") -> e.substring(1).toIntOrNull()
                else -> null
            }?.let { cp -> if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value }
                ?: named[e] ?: m.value
        }
    }
}
