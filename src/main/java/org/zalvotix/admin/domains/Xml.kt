package org.zalvotix.admin.domains

/**
 * The small part of XML the APIs answer with.
 *
 * Only double-quoted attributes are read. Attributes come back as a map, so
 * a name given twice keeps its last value.
 */
object Xml {

    private val attrs = Regex("""([A-Za-z_:][\w:.-]*)\s*=\s*"([^"]*)"""")

    /**
     * The tag name must be followed by whitespace, "/" or ">", so "Domain" does not match
     * "DomainCheck".
     */
    fun tags(body: String, tag: String): List<Map<String, String>> =
        Regex("""<$tag(\s[^>]*?)?/?>""").findAll(body).map { m ->
            attrs.findAll(m.groupValues[1]).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        }.toList()

    /**
     * Only Error elements holding plain text are read.
     */
    fun errors(body: String): List<String> =
        Regex("""<Error[^>]*>([^<]*)</Error>""").findAll(body).map { unescape(it.groupValues[1]) }.toList()

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    fun unescape(s: String) = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")
}
