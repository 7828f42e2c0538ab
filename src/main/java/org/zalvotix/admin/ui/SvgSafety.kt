package org.zalvotix.admin.ui

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** An app icon a server hands over as SVG is drawn only when it is plain drawing: no script, no
 *  embedded page, no event handler and no reference outside the file. Null refuses it. */
object SvgSafety {
    /** A url(...) that names anything but a part of this same file. */
    private val outside = Regex("""url\(\s*['"]?\s*[^#'"\s]""")
    private val refused = setOf("script", "foreignobject", "iframe", "embed", "object", "audio", "video", "animate", "set")

    fun check(bytes: ByteArray): ByteArray? = try {
        val f = DocumentBuilderFactory.newInstance().apply {
            // A DOCTYPE could pull in entities from elsewhere, so a file with one is refused.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            isNamespaceAware = true
        }
        val root = f.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
        if (root.localName?.lowercase() == "svg" && clean(root)) bytes else null
    } catch (_: Exception) { null }

    private fun clean(e: Element): Boolean {
        if ((e.localName ?: e.tagName).lowercase() in refused) return false
        val attrs = e.attributes
        for (i in 0 until attrs.length) {
            val a = attrs.item(i)
            val name = (a.localName ?: a.nodeName).lowercase()
            val value = a.nodeValue.trim().lowercase()
            if (name.startsWith("on")) return false
            if (name == "href" && !value.startsWith("#") && !value.startsWith("data:image/")) return false
            if (outside.containsMatchIn(value)) return false
        }
        val kids = e.childNodes
        for (i in 0 until kids.length) {
            val k = kids.item(i)
            if (k.nodeType == Node.ELEMENT_NODE && !clean(k as Element)) return false
            if ((e.localName ?: e.tagName).lowercase() == "style" &&
                (k.nodeType == Node.TEXT_NODE || k.nodeType == Node.CDATA_SECTION_NODE) &&
                k.nodeValue.lowercase().let { outside.containsMatchIn(it) || "@import" in it }) return false
        }
        return true
    }
}
