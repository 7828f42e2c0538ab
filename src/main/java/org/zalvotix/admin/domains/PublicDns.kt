package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.zalvotix.admin.platform.Http

/**
 * Reads what the DNS actually serves, by asking public resolvers over DNS-over-HTTPS (JSON API).
 */
class PublicDns(
    private val http: Http,
    private val timeoutMs: Int = 5_000,
) {
    /** The public resolvers to ask, in order. JSON over HTTPS. */
    var servers: List<String> = listOf(
        "https://unfiltered.adguard-dns.com/resolve",
        "https://dns.quad9.net:5053/dns-query",
    )

    /**
     * Ask the servers in turn; the first answer that can be read is returned.
     */
    fun ask(name: String, type: String): Answer? {
        // Leading and trailing dots are dropped, so "example.com." and "example.com" send the same
        // query.
        val n = name.trim('.')
        for (url in servers) {
            val r = try {
                val q = "$url?name=$n&type=$type"
                http.request("GET", q, mapOf("Accept" to "application/dns-json"), "", timeoutMs)
            } catch (e: Exception) {
                continue // this one did not answer; another would
            }
            if (r.code !in 200..299) continue
            // A body that does not parse, or a status other than NOERROR or NXDOMAIN, moves on to
            // the next server. Null means no server gave a usable answer.
            return parse(r.body) ?: continue // an answer we could not read is an answer we do not have
        }
        return null
    }

    companion object {
        /**
         * Read a JSON DNS answer. Only NOERROR and NXDOMAIN count as answers; anything
         * unreadable gives null.
         */
        fun parse(body: String): Answer? = try {
            val o = Json.parseToJsonElement(body).jsonObject
            // Without a Status field the body is not a DNS answer. A non-integer Status throws and
            // ends as null.
            val rc = (o["Status"] ?: return null).jsonPrimitive.int
            if (rc != 0 && rc != 3) return null
            val recs = ((o["Answer"] as? JsonArray) ?: JsonArray(emptyList())).mapNotNull { e ->
                val a = e.jsonObject
                // Records whose type is not in DnsWire.codes, or that have no data, are dropped.
                val type = a["type"]?.jsonPrimitive?.int
                    ?.let { t -> DnsWire.codes.entries.firstOrNull { it.value == t }?.key }
                    ?: return@mapNotNull null
                val data = a["data"]?.jsonPrimitive?.content ?: return@mapNotNull null
                DnsRecord(
                    name = (a["name"]?.jsonPrimitive?.content ?: "").lowercase(),
                    type = type,
                    ttl = (a["TTL"]?.jsonPrimitive?.intOrNull ?: 0),
                    data = clean(type, data),
                )
            }
            // reached is true whenever a resolver answered, even for NXDOMAIN. The rcode
            // field tells the two apart.
            Answer(reached = true, rcode = rc, records = recs)
        } catch (e: Exception) {
            null
        }

        /**
         * Normalise record data so it reads like the thing the owner typed, which is what
         * comparing against it needs.
         */
        private fun clean(type: String, data: String): String = when (type) {
            "TXT" -> {
                // Each piece of a TXT is wrapped in quotes, and a quote or a slash inside it is
                // escaped. Undo that, so the string matches what the owner typed.
                val pat = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")
                // Pieces are joined with nothing between them, so "v=spf1 " "a" reads as v=spf1 a.
                val s = pat.findAll(data).joinToString("") {
                    it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\")
                }
                // If no quoted piece is found, the raw data is kept.
                s.ifEmpty { data }
            }
            "CNAME", "NS", "PTR" -> data.lowercase()
            "MX" -> {
                // "10 mail.example" -> lowercase the name
                val p = data.split(' ')
                if (p.size >= 2) "${p[0]} ${p[1].lowercase()}" else data
            }
            "CAA" -> if (data.startsWith("\\#")) run {
                // "\# length hex..." is still hex-coded: flags, tag length, tag, value. Undo just that.
                val p = data.split(' ').drop(2)
                val hex = p.joinToString("")
                // Pairs that are not hex are skipped.
                val bytes = hex.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
                if (bytes.size < 2) data else {
                    val flags = bytes[0].toInt() and 0xff
                    val tlen = bytes[1].toInt() and 0xff
                    // For example, bytes 00 05 then "issue" then "ca.example" become 0 issue
                    // "ca.example".
                    val tag = bytes.decodeToString(2, 2 + tlen)
                    val value = bytes.decodeToString(2 + tlen, bytes.size)
                    "$flags $tag \"$value\""
                }
            } else data
            else -> data
        }

        /** Whether the address is loopback, private, link-local or shared (100.64/10) space. */
        fun isLocal(ip: String): Boolean {
            // Parts that are not numbers are dropped, so any text that is not a dotted quad goes
            // to the IPv6 prefix checks.
            val p = ip.split('.').mapNotNull { it.toIntOrNull() }
            if (p.size != 4) return "::1" == ip || ip.startsWith("fe80") || ip.startsWith("fc") || ip.startsWith("fd")
            return p[0] == 10 || p[0] == 127 || p[0] == 0 ||
                (p[0] == 172 && p[1] in 16..31) ||
                (p[0] == 192 && p[1] == 168) ||
                (p[0] == 169 && p[1] == 254) ||
                (p[0] == 100 && p[1] in 64..127)
        }
    }
}
