package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.model.appJson

/** Reads the `zalvotix.dns-wanted/` document out of pasted text. Any other document reads
 *  as null and the paste is ignored. */
object DnsWantedDoc {
    fun domains(out: String): List<String>? {
        // Slicing from the first '{' to the last '}' lets the document sit inside other pasted
        // text. Two separate documents in one paste fail to parse and read as null.
        val i0 = out.indexOf('{'); val i1 = out.lastIndexOf('}')
        if (i0 < 0 || i1 <= i0) return null
        // Malformed JSON or a non-object top level reads as null rather than throwing.
        val o = runCatching {
            appJson.parseToJsonElement(out.substring(i0, i1 + 1)) as? JsonObject
        }.getOrNull() ?: return null
        if (!(o["schema"] as? JsonPrimitive)?.content.orEmpty()
                .startsWith("zalvotix.dns-wanted/")) return null
        // A missing domains array reads as an empty need rather than rejecting the document.
        val arr = o["domains"] as? JsonArray ?: return emptyList()
        // Entries that aren't objects or lack a string domain are dropped. Names are normalised
        // before the check, so " Example.COM. " becomes "example.com", and duplicates are removed
        // after that.
        return arr.mapNotNull {
            (((it as? JsonObject)?.get("domain")) as? JsonPrimitive)
                ?.takeIf { p -> p.isString }?.content?.trim()?.trim('.')?.lowercase()
        }.filter { it.length <= 253 && NAME.matches(it) }.distinct()
    }

    /** The server's local suffix, off the same document — `server.local_suffix`. Null when
     *  absent or malformed. */
    fun suffix(out: String): String? {
        val i0 = out.indexOf('{'); val i1 = out.lastIndexOf('}')
        if (i0 < 0 || i1 <= i0) return null
        val o = runCatching { appJson.parseToJsonElement(out.substring(i0, i1 + 1)) as? JsonObject }
            .getOrNull() ?: return null
        if (!(o["schema"] as? JsonPrimitive)?.content.orEmpty()
                .startsWith("zalvotix.dns-wanted/")) return null
        val s = ((o["server"] as? JsonObject)?.get("local_suffix") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content?.trim()?.trim('.')?.lowercase() ?: return null
        // Unlike domains, a single label such as "local" is accepted here.
        return s.takeIf { it.length <= 253 && SUFFIX.matches(it) }
    }

    // Dotted DNS names built from labels (≤63, `[a-z0-9]`, internal hyphens): NAME needs at
    // least two labels, SUFFIX one or more.
    private val NAME = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")
    private val SUFFIX = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*")
}
