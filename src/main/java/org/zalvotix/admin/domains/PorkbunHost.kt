/*
 * Talks to Porkbun's JSON API for DNS hosting, DS handover and domain purchase. Every request goes
 * through call, which adds both keys to a JSON body, POSTs it, and turns any reply that is not a
 * SUCCESS into a DnsException with a readable message. read maps Porkbun's records into zone
 * entries and splits them into editable and read-only sets. write applies each Change as
 * one-record deletes, edits and creates. domains pages through the account listing, and createZone
 * succeeds only for a domain found in that listing.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.zalvotix.admin.platform.Http

/**
 * Porkbun, as DNS host and as registrar, through its JSON API.
 *
 * Every request is a POST that carries both keys in its body.
 */
class PorkbunHost(
    private val http: Http,
    private val apiKey: String,
    private val secretKey: String,
    base: String = "https://api.porkbun.com/api/json/v3",
) : DnsHost, DsRegistrar {
    /**
     * Every path used below starts with "/", so trimming trailing slashes keeps base + path free
     * of a double slash.
     */
    private val base = base.trimEnd('/')
    override val id = "porkbun"
    override val name = "Porkbun"
    override fun supports(type: String) = type in SUPPORTED

    /**
     * The caller's extra fields are added after the two keys. The parsed object is returned only
     * when the body is a JSON object whose status is SUCCESS and r.ok() holds. Every other outcome
     * throws a DnsException that carries r.code.
     */
    internal fun call(path: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject {
        val payload = buildJsonObject {
            put("apikey", apiKey)
            put("secretapikey", secretKey)
            extra()
        }.toString()
        // Any transport exception becomes the same connection message, and its original cause is
        // not kept.
        val r = try {
            http.request("POST", base + path,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"), payload)
        } catch (e: Exception) {
            throw DnsException("Couldn't reach Porkbun. Check your internet connection.")
        }
        // A body that is not JSON, or is JSON but not an object, becomes null instead of throwing,
        // so the error mapping below still runs.
        val obj = try {
            Json.parseToJsonElement(r.body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        if (obj != null && obj["status"]?.jsonPrimitive?.contentOrNull == "SUCCESS" && r.ok())
            return obj
        val msg = obj?.get("message")?.jsonPrimitive?.contentOrNull.orEmpty()
        val low = msg.lowercase()
        // The first matching branch wins. A 200 reply saying "Rate limit exceeded" gives the rate
        // message, not the quoted one. "Invalid APIKey" matches the key branch because spaces are
        // removed before the check.
        throw DnsException(when {
            r.code == 429 || low.contains("rate") && low.contains("limit") ->
                "Porkbun says too many requests. Wait a minute and try again."
            "api key" in low || "apikey" in low.replace(" ", "") || r.code == 401 ->
                "Porkbun does not accept the keys. Check them in Providers."
            "opted in" in low || "api access" in low ->
                "API access is switched off for this domain. Open the domain's details at Porkbun and switch on API access."
            // Any other message is quoted, cut to 160 characters.
            msg.isNotBlank() -> "Porkbun said: ${msg.take(160)}"
            // The final else covers an object with a non-SUCCESS status and no message, or an
            // unparsable body with an ok code.
            obj == null && !r.ok() -> "Porkbun answered with an error (${r.code})."
            else -> "Porkbun gave an answer this app does not understand."
        }, r.code)
    }

    /**
     * A missing or non-array "records" gives an empty list, and entries that are not objects are
     * skipped.
     */
    private fun records(o: JsonObject) =
        (o["records"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    /**
     * A missing key or a JSON null gives "". A nested object or array here makes jsonPrimitive
     * throw.
     */
    private fun str(o: JsonObject, k: String) =
        o[k]?.jsonPrimitive?.contentOrNull ?: ""

    /**
     * runCatching swallows every failure, DnsException included. An empty or missing list falls
     * back to DEFAULT_NS, and trailing dots are trimmed.
     */
    override fun nameservers(domain: String): List<String> {
        val ns = runCatching {
            val o = call("/domain/getNs/${domain.lowercase()}")
            (o["ns"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd('.') }
        }.getOrNull().orEmpty()
        return ns.ifEmpty { DEFAULT_NS }
    }

    override fun createZone(domain: String): ZoneMake {
        // The domain is either registered here or it cannot be used.
        return if (domains().any { it.name == domain.lowercase() }) {
            ZoneMake.Made(nameservers(domain), true)
        } else ZoneMake.Unavailable(
            "Porkbun only answers DNS for domains registered with it, and " +
            "it has no way to add another company's domain.", null)
    }

    /**
     * Requests pages of 1000 from offset 0, capped below 20000, so at most 20 requests are made.
     */
    override fun domains(): List<HostDomain> {
        val out = ArrayList<HostDomain>()
        // Page on and stop when a page comes back short.
        var start = 0
        while (start < 20000) {
            val o = call("/domain/listAll") {
                put("start", start.toString())
                put("includeLabels", "no")
            }
            // A missing or non-array "domains" counts as an empty page and ends the loop.
            val rows = (o["domains"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
            // notLocal that is missing or false counts as registered. expires keeps the first ten
            // characters, or null when blank.
            out += rows.map { d ->
                HostDomain(
                    name = str(d, "domain").lowercase(),
                    registered = flag(d["notLocal"]) != true,
                    hostsDns = true,
                    expires = str(d, "expireDate").take(10).ifBlank { null },
                    autoRenew = flag(d["autoRenew"]),
                    privacy = flag(d["whoisPrivacy"]),
                )
            }
            // A page of 340 rows ends paging. An account with exactly 1000 domains costs one more
            // request that returns no rows.
            if (rows.size < 1000) break
            start += 1000
        }
        return out.sortedBy { it.name }
    }

    /**
     * Returns null when the field is absent. "1", "true" and "yes" in any case give true, and
     * anything else, such as "0", gives false.
     */
    private fun flag(e: JsonElement?): Boolean? =
        e?.jsonPrimitive?.contentOrNull?.let {
            it == "1" || it.equals("true", true) || it.equals("yes", true)
        }

    /**
     * MX with prio "10" and content "mail.example.com" gives "10 mail.example.com". A blank prio
     * becomes "0".
     */
    private fun valueOf(type: String, content: String, prio: String) =
        // Porkbun puts the MX and SRV priority in a field of its own; the
        // zone value has it in front of the rest.
        if (type == "MX" || type == "SRV") "${prio.ifBlank { "0" }} $content" else content

    /**
     * Names are made relative with Zone.rel and types are uppercased. A missing or non-numeric TTL
     * reads as 600.
     */
    override fun read(domain: String): HostZone {
        val d = domain.lowercase()
        val all = Zone.group(records(call("/dns/retrieve/$d"))
            .map { Triple(Zone.rel(str(it, "name"), domain), str(it, "type").uppercase(),
                (str(it, "ttl").toIntOrNull() ?: 600) to
                    valueOf(str(it, "type").uppercase(), str(it, "content"), str(it, "prio"))) })
        // Unsupported types, types the app manages itself and the apex NS set
        // are shown but not edited.
        val readOnly = all.filter { r ->
            !(r.type in SUPPORTED && r.type !in Zone.managedTypes &&
                !(r.name == "@" && r.type == "NS"))
        }
        // The editable set is everything that did not land in readOnly.
        return HostZone(all - readOnly.toSet(), readOnly)
    }

    // Porkbun works on one record at a time.
    private class Have(val id: String, val value: String, val ttl: Int)

    /**
     * The apex is fetched with no name segment. Values pass through Zone.norm so write can compare
     * them with the wanted values.
     */
    private fun have(domain: String, sub: String, type: String): List<Have> {
        val d = domain.lowercase()
        val path = "/dns/retrieveByNameType/$d/$type" +
            if (sub == "@") "" else "/$sub"
        return records(call(path)).map {
            Have(str(it, "id"),
                Zone.norm(type, valueOf(type, str(it, "content"), str(it, "prio"))),
                str(it, "ttl").toIntOrNull() ?: 600)
        }
    }

    /**
     * This undoes valueOf: "10 mail.example.com." gives content "mail.example.com" and prio "10".
     * A value with no space gives empty content and the whole value as prio.
     */
    private fun content(type: String, v: String): Pair<String, String?> = when (type) {
        "MX", "SRV" -> {
            val parts = v.trim().split(Regex("\\s+"), limit = 2)
            parts.getOrElse(1) { "" }.trimEnd('.') to parts[0]
        }
        "NS", "CNAME" -> v.trimEnd('.') to null
        else -> v to null
    }

    /**
     * For each change, the current records are deleted, edited or created one by one. A null after
     * leaves want empty, so every current record is deleted and nothing is created.
     */
    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val d = domain.lowercase()
        for (c in changes) {
            // Porkbun is sent an empty name for the apex.
            val sub = if (c.name == "@") "" else c.name
            // When before is null, nothing is fetched, so records already there are neither
            // deleted nor counted as kept.
            val before = if (c.before != null) have(d, c.name, c.type) else emptyList()
            val want = c.after?.values.orEmpty()
            // TTLs below 600 seconds are raised to 600.
            val ttl = (c.after?.ttl ?: 600).coerceAtLeast(600)
            for (h in before) if (h.value !in want)
                call("/dns/delete/$d/${h.id}")
            val kept = before.filter { it.value in want }
            // A record that came back is only rewritten when its TTL is not
            // what is asked for.
            for (h in kept) if (c.after != null && h.ttl != ttl) {
                val (v, prio) = content(c.type, h.value)
                call("/dns/edit/$d/${h.id}") {
                    put("name", sub); put("type", c.type); put("content", v)
                    put("ttl", ttl.toString()); prio?.let { put("prio", it) }
                }
            }
            // Each wanted value with no kept record behind it is created with the current ttl.
            for (value in want) if (kept.none { it.value == value }) {
                val (v, prio) = content(c.type, value)
                call("/dns/create/$d") {
                    put("name", sub); put("type", c.type); put("content", v)
                    put("ttl", ttl.toString()); prio?.let { put("prio", it) }
                }
            }
        }
    }

    override fun addDs(domain: String, info: DnssecInfo): String {
        // Only info.main is sent.
        val ds = info.main ?: throw DnsException("There is no fingerprint to hand over yet.")
        call("/dns/createDnssecRecord/${domain.lowercase()}") {
            put("keyTag", ds.tag.toString()); put("alg", ds.algorithm.toString())
            put("digestType", ds.digestType.toString()); put("digest", ds.digest)
        }
        return "Porkbun has the fingerprint. It can take a few minutes before " +
            "DNSSEC shows as on."
    }

    /** Asks Porkbun whether the domain can be registered and at what price. */
    fun checkDomain(domain: String): Check {
        val o = call("/domain/checkDomain/${domain.lowercase()}")
        // A reply without a response object is treated as not understood.
        val r = o["response"] as? JsonObject
            ?: throw DnsException("Porkbun gave an answer this app does not understand.")
        // avail and premium are true only for "yes" in any case. A price that is not a number
        // becomes null.
        return Check(
            available = str(r, "avail").equals("yes", true),
            premium = str(r, "premium").equals("yes", true),
            price = str(r, "price").toDoubleOrNull(),
            renewal = // The renewal rides in a nested object in Porkbun's reply.
                ((r["additional"] as? JsonObject)?.get("renewal") as? JsonObject)
                    ?.get("price")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull())
    }

    /**
     * price and renewal are null when Porkbun leaves them out or sends something that is not a
     * number.
     */
    class Check(val available: Boolean, val premium: Boolean,
                val price: Double?, val renewal: Double?)

    /** Registers the domain at the given cost in pennies and returns the
     * order id, if Porkbun sends one. */
    fun register(domain: String, costPennies: Int): String? {
        val o = call("/domain/create/${domain.lowercase()}") {
            // cost is sent as a JSON number, unlike the string fields used elsewhere.
            put("cost", costPennies)
            put("agreeToTerms", "yes")
        }
        /**
         * Null when the reply has no orderId.
         */
        return o["orderId"]?.jsonPrimitive?.contentOrNull
    }

    companion object {
        /**
         * Drives supports() and decides which types read can mark editable.
         */
        val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "SRV", "CAA", "NS")
        /**
         * Returned by nameservers when getNs fails or lists none.
         */
        val DEFAULT_NS = listOf("curitiba.ns.porkbun.com", "fortaleza.ns.porkbun.com",
            "maceio.ns.porkbun.com", "salvador.ns.porkbun.com")
    }

}
