package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * DNS host backed by deSEC's REST API.
 */
class DesecHost(
    private val http: Http,
    private val token: String,
    base: String = "https://desec.io/api/v1",
    /**
     * Keys limited to one domain, by lowercased domain name. A broad key stays
     * in [token].
     */
    private val scoped: Map<String, String> = emptyMap(),
) : DnsHost {

    override val id = "desec"
    override val name = "deSEC"

    /**
     * Trailing slashes are dropped so that base plus a path starting with "/" never has a double
     * slash.
     */
    private val base = base.trimEnd('/')

    /**
     * A call under /domains/<name>/ uses that domain's own key when there is
     * one. Otherwise the broad token is used, and without one the first
     * domain-limited key, or an empty string.
     */
    private fun tokenFor(path: String): String {
        // For "/domains/Example.org/rrsets/" this gives "example.org". For "/domains/" it is
        // empty, and for other paths the check below discards it.
        val d = path.removePrefix("/domains/").substringBefore('/').lowercase()
        val domain = if (path.startsWith("/domains/") && d.isNotEmpty()) d else null
        // This returns straight out of tokenFor when the domain has its own key, so the fallback
        // below is skipped.
        domain?.let { scoped[it]?.let { k -> return k } }
        return if (token.isNotEmpty()) token else scoped.values.firstOrNull().orEmpty()
    }

    private fun headers(path: String) = mapOf(
        "Authorization" to "Token ${tokenFor(path)}",
        "Accept" to "application/json",
        "Content-Type" to "application/json",
    )

    override fun supports(type: String) =
        type in setOf("A", "AAAA", "CNAME", "MX", "TXT", "SRV", "CAA", "NS", "PTR")

    private fun call(
        method: String,
        path: String,
        body: String = "",
        forbidden: String? = null,
    ): HttpResult {
        val r = try {
            http.request(method, "$base$path", headers(path), body)
        } catch (e: Exception) {
            throw DnsException("Couldn't reach deSEC. Check your internet connection.")
        }
        if (r.ok()) return r

        // A call that knows why it may be refused says so, and keeps deSEC's
        // own words unless they are empty or an HTML page.
        if (r.code == 403 && forbidden != null) {
            // This is null when deSEC's words are blank or look like an HTML page, so only
            // readable text is passed on.
            val said = detail(r.body).trim().ifBlank { null }?.takeUnless { it.startsWith("<") }
            throw DnsException(forbidden, 403, said = said)
        }
        // A 403 reaches this point only when the caller gave no forbidden message, so it is
        // treated as a rejected token.
        throw when (r.code) {
            401, 403 -> DnsException("deSEC does not accept the token. Check it in Providers.", r.code)
            404 -> DnsException("deSEC does not have that domain.", 404)
            429 -> DnsException("deSEC says too many requests. Wait a minute and try again.", 429)
            // deSEC's own words on what it refused
            400 -> DnsException("deSEC refused the change: ${detail(r.body)}", 400)
            else -> DnsException("deSEC answered with an error (${r.code}).", r.code)
        }
    }

    /**
     * Returns at most 200 characters. For [{"name":["bad"]}] it gives "bad", and for
     * {"detail":"x"} it gives "x". Text that is not JSON is returned raw.
     */
    private fun detail(body: String): String = try {
        val e = Json.parseToJsonElement(body)
        val msg = when (e) {
            is JsonArray -> e.mapNotNull {
                (it as? JsonObject)?.values
                    ?.joinToString(" ") { v -> v.toString().trim('"', '[', ']') }
                    ?.ifBlank { null }
            }.joinToString("; ")
            is JsonObject -> e["detail"]?.jsonPrimitive?.contentOrNull
                ?: e.values.joinToString("; ") { it.toString().trim('"', '[', ']') }
            else -> body
        }
        msg.take(200)
    } catch (e: Exception) {
        body.take(200)
    }

    /**
     * Parses an answer, turning a parse failure into a readable error.
     */
    private fun obj(body: String) = try {
        Json.parseToJsonElement(body)
    } catch (e: Exception) {
        throw DnsException("deSEC gave an answer this app does not understand.")
    }

    /**
     * Every domain deSEC lists for the account, with up to two of its DS
     * records.
     */
    override fun domains(): List<HostDomain> {
        // An answer that parses but is not an array counts as no domains.
        val arr = obj(call("GET", "/domains/").body) as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it as? JsonObject }.map {
            // DS strings from every key of the domain are pooled before the filter below.
            val ds = it["keys"]?.jsonArray.orEmpty()
                .flatMap { k -> k.jsonObject["ds"]?.jsonArray.orEmpty() }
                .map { v -> v.jsonPrimitive.contentOrNull }
                .filterNotNull()
            HostDomain(
                name = it["name"]!!.jsonPrimitive.content.lowercase(),
                registered = false,
                hostsDns = true,
                dnssec = true,
                // DS entries containing " 2 " or " 13 " come first; without any, all of them
                ds = ds.filter { d -> " 2 " in d || " 13 " in d }
                    .ifEmpty { ds }.take(2),
            )
        }
    }

    override fun read(domain: String): HostZone {
        val arr = obj(call("GET", "/domains/$domain/rrsets/").body) as? JsonArray
            ?: throw DnsException("deSEC gave an answer this app does not understand.")

        val ours = mutableListOf<RRset>()
        val untouched = mutableListOf<RRset>()

        for (el in arr) {
            val o = el.jsonObject
            // deSEC sends the apex as an empty subname; here it is "@"
            val name = o["subname"]?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { "@" }
            val type = o["type"]!!.jsonPrimitive.content.uppercase()
            // A missing or non-integer TTL becomes 3600.
            val ttl = o["ttl"]?.jsonPrimitive?.intOrNull ?: 3600
            val values = o["records"]!!.jsonArray.map { it.jsonPrimitive.content }
            val set = Zone.rrset(name, type, ttl, values)
            // Only types outside Zone.managedTypes are editable. NS at the apex always stays
            // untouched.
            if (type !in Zone.managedTypes && !(name == "@" && type == "NS")) ours += set
            else untouched += set
        }

        // The apex sorts as "", so it comes before every named subdomain, and entries with the
        // same name sort by type.
        return HostZone(
            rrsets = ours.sortedWith(compareBy({ if (it.name == "@") "" else it.name }, { it.type })),
            readOnly = untouched,
        )
    }

    /**
     * TXT values go to deSEC quoted.
     */
    private fun content(type: String, v: String) = if (type == "TXT") Zone.quoteTxt(v) else v

    /**
     * deSEC's two nameservers, the same for every zone.
     */
    override fun nameservers(domain: String) = listOf("ns1.desec.io", "ns2.desec.org")

    /**
     * The domain's DNSSEC details as deSEC reports them.
     */
    fun dnssec(domain: String): DnssecInfo {
        val d = domain.lowercase()
        return parseDnssec(obj(call("GET", "/domains/$d/").body) as? JsonObject
            ?: throw DnsException("deSEC gave an answer this app does not understand."))
    }

    /**
     * Deletes a deSEC key by its id.
     */
    fun deleteToken(id: String) {
        call("DELETE", "/auth/tokens/$id/")
    }

    fun hasScoped(domain: String) = domain.lowercase() in scoped

    /**
     * Makes a deSEC key that may only write records of [domain]. The key in
     * use must be allowed to manage keys; when deSEC refuses, the message
     * says what is needed.
     */
    fun makeScopedToken(domain: String): ScopedToken {
        val d = domain.lowercase()
        val needMove = "The key ${Brand.name} holds is not allowed to make other keys. " +
            "Make a new key at deSEC with \"Can manage tokens\" switched on, " +
            "replace this one, and try again."

        val h = obj(call(
            "POST", "/auth/tokens/",
            buildJsonObject {
                put("name", "ZalvoTix $d only")
                put("perm_create_domain", false)
                put("perm_delete_domain", false)
                put("perm_manage_tokens", false)
            }.toString(),
            forbidden = needMove,
        ).body) as? JsonObject ?: throw DnsException("deSEC gave an answer this app does not understand.")

        // After a successful POST the key exists at deSEC, so a missing id or secret leaves it
        // behind.
        val id = h["id"]?.jsonPrimitive?.contentOrNull
        val secret = h["token"]?.jsonPrimitive?.contentOrNull
        if (id == null || secret == null) {
            // the key exists on deSEC but its id or secret did not arrive
            throw DnsException(
                "deSEC made a key but did not hand it over. Delete the key named " +
                    "\"ZalvoTix $d only\" on deSEC's token page and try again."
            )
        }

        // a default policy that denies writes, then one that allows writes
        // to this domain only
        try {
            call(
                "POST", "/auth/tokens/$id/policies/rrsets/",
                buildJsonObject {
                    put("domain", JsonNull)
                    put("subname", JsonNull)
                    put("type", JsonNull)
                    put("perm_write", false)
                }.toString(),
            )
            // If this second policy fails, the catch deletes the key, so a key with only the
            // deny-all policy is never returned.
            call(
                "POST", "/auth/tokens/$id/policies/rrsets/",
                buildJsonObject {
                    put("domain", d)
                    put("subname", JsonNull)
                    put("type", JsonNull)
                    put("perm_write", true)
                }.toString(),
            )
        } catch (e: Exception) {
            // a key that could not be limited is deleted rather than handed over
            runCatching { call("DELETE", "/auth/tokens/$id/") }
            // Errors that are not DnsException are rethrown unchanged.
            throw if (e is DnsException)
                DnsException(
                    "deSEC would not limit the new key to $d, so it was deleted again. ${e.message}",
                    e.code,
                )
            else e
        }
        return ScopedToken(id, secret, d)
    }

    /**
     * Adds the domain at deSEC unless the account already lists it.
     */
    override fun createZone(domain: String): ZoneMake {
        // Names from domains() are already lowercased, so this comparison ignores case.
        if (domains().any { it.name == domain.lowercase() }) {
            return ZoneMake.Made(nameservers(domain), already = true)
        }
        try {
            call(
                "POST", "/domains/",
                buildJsonObject { put("name", domain.lowercase()) }.toString(),
                forbidden = "The key ${Brand.name} holds is limited to single " +
                    "domains, so it cannot add a new one. Add the domain on the " +
                    "company's website, or connect the account again with a key that may.",
            )
        } catch (e: DnsException) {
            // a 403 is either the account's domain limit or a key that may
            // not add domains; deSEC's words tell them apart
            if (e.code == 403) {
                val said = e.said.orEmpty()
                // The account limit is checked first, because deSEC answers 403 both for that
                // limit and for a key without the permission.
                if (isDomainLimit(said))
                    throw DnsException(
                        "deSEC says your account has reached its limit of " +
                            "domains, so ${domain.lowercase()} cannot be added yet. This is a " +
                            "limit on the account, not on the key. Remove a " +
                            "domain you no longer use at deSEC, or ask deSEC to " +
                            "raise the limit (support@desec.io), then try again.",
                        403, "https://desec.io/domains", said = said,
                    )
                // An empty broad token means every key held is limited to one domain.
                val scoped = if (token.isEmpty())
                    "${Brand.name} holds only keys limited to single domains " +
                        "for deSEC, so it cannot add a new one."
                else
                    "deSEC would not let the key ${Brand.name} holds add a new domain."
                throw DnsException(scoped, 403, said = e.said)
            }
            // an answer about uniqueness means the domain is there already
            if (e.code == 400 && e.message?.contains("unique") == true)
                return ZoneMake.Made(nameservers(domain), already = true)
            throw e
        }
        return ZoneMake.Made(nameservers(domain))
    }

    /**
     * Whether deSEC's words are about the account's limit of domains rather
     * than about what the key may do.
     */
    internal fun isDomainLimit(said: String): Boolean =
        said.contains("limit", ignoreCase = true) &&
            said.contains("domain", ignoreCase = true)

    /**
     * All changes go to deSEC in one PATCH.
     */
    override fun write(domain: String, changes: List<Change>) {
        // With no changes, no request is sent.
        if (changes.isEmpty()) return

        val body = buildJsonArray {
            for (c in changes) {
                addJsonObject {
                    // "@" goes back to the empty subname deSEC uses for the apex.
                    put("subname", if (c.name == "@") "" else c.name)
                    put("type", c.type)
                    // A deletion has no after, so the TTL comes from before. A change with neither
                    // throws.
                    put("ttl", c.after?.ttl ?: c.before!!.ttl)
                    // a change with no values left sends an empty list
                    putJsonArray("records") {
                        // TXT values are quoted here. Other types are sent as they are.
                        c.after?.values?.forEach { add(content(c.type, it)) }
                    }
                }
            }
        }
        call("PATCH", "/domains/$domain/rrsets/", body.toString())
    }
}
