/*
 * Maps domain, zone, record, DNSSEC and reverse-DNS operations onto OVH API requests, and turns
 * every failed or unreachable request into a DnsException with a message for the user. All remote
 * traffic goes through call, which takes the client from the api supplier on each request, so a
 * disconnected client causes an error only when something is asked. Zone creation fills and prices
 * an order cart, then returns a confirmation step that checks the cart out later. Record writes
 * stage creations, TTL updates and deletions, then publish them with a zone refresh, undoing the
 * staged steps if one of them fails.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi

/**
 * DNS host and DS registrar backed by the OVH API.
 */
class OvhDnsHost(
    /** The OVH subsidiary to order a zone under. */
    private val subsidiary: () -> String = { "GB" },
    private val api: () -> OvhApi?,
) : DnsHost, DsRegistrar {

    override val id = "ovh"
    override val name = "OVH"

    // The supplier is asked on every request, so connecting or disconnecting OVH takes effect
    // without rebuilding this host; a null client becomes a DnsException.
    private fun requireApi(): OvhApi = api()
        ?: throw DnsException("OVH is not connected.")

    // Matching is case-sensitive, so "a" is not supported while "A" is.
    override fun supports(type: String) =
        type in setOf("A", "AAAA", "CNAME", "MX", "TXT", "SRV", "CAA", "NS", "PTR")

    /** OVH errors are caught and said in ours. */
    private fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap(),
    ): OvhApi.Reply {
        // An Ovh.Failure is rethrown with its code, a DnsException such as the one from requireApi
        // passes through unchanged, and any other exception is reported as a connection problem
        // with no code given.
        val r = try {
            requireApi().call(method, path, body, query = query)
        } catch (e: Ovh.Failure) {
            throw DnsException(e.message ?: "OVH would not answer.", code = e.code)
        } catch (e: DnsException) {
            throw e
        } catch (e: Exception) {
            throw DnsException("Couldn't reach OVH. Check your internet connection.")
        }
        // A reply that arrived but is not ok is mapped by status: 403, 401 and 404 get fixed
        // advice, and any other status quotes the reply's message or, without one, the number,
        // e.g. "OVH said: error 500".
        if (!r.ok) throw when (r.code) {
            403 -> DnsException(
                "Your OVH key was made before DNS was added, or does not include it. " +
                    "Open Providers, disconnect OVH and connect it again to allow DNS.", code = 403)
            401 -> DnsException("OVH no longer accepts the key. Reconnect it in Providers.", code = 401)
            404 -> DnsException("OVH does not have that.", code = 404)
            else -> DnsException("OVH said: " + (r.message() ?: "error " + r.code), code = r.code)
        }
        return r
    }

    // A reply that is not an array gives an empty list and non-string items are dropped, while
    // HTTP failures still throw from call.
    private fun names(path: String): List<String> =
        (call("GET", path).json() as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    // Registered domains and hosted zones are lowercased, merged, made distinct and sorted; a
    // failing listing counts as empty, so one refused request does not hide the other list.
    override fun domains(): List<HostDomain> {
        val registered = runCatching { names("/domain") }.getOrDefault(emptyList()).map { it.lowercase() }
        val zones = runCatching { names("/domain/zone") }.getOrDefault(emptyList()).map { it.lowercase() }
        return (registered + zones).distinct().sorted().map { d ->
            val inOvh = d in registered
            // Service info is fetched only for registered domains, and any failure leaves expiry
            // and auto-renew null instead of failing the whole list.
            val info = if (inOvh) runCatching { call("GET", "/domain/$d/serviceInfos").json() as? JsonObject }.getOrNull() else null
            val hosted = d in zones
            // DNSSEC is read from the zone, so only for hosted zones; "enabled"
            // and "enableInProgress" count as on.
            val dnssec = if (!hosted) null else runCatching {
                (call("GET", "/domain/zone/$d/dnssec").json() as? JsonObject)?.get("status")?.jsonPrimitive?.contentOrNull
            }.getOrNull()?.let { it == "enabled" || it == "enableInProgress" }
            // The expiration is cut to its first ten characters, the date part of an ISO
            // timestamp; autoRenew comes from renew.automatic and is null when renew is not an
            // object.
            HostDomain(
                name = d, registered = inOvh, hostsDns = hosted,
                expires = info?.get("expiration")?.jsonPrimitive?.contentOrNull?.take(10),
                autoRenew = info?.get("renew")?.let { (it as? JsonObject)?.get("automatic")?.jsonPrimitive?.booleanOrNull },
                dnssec = dnssec,
            )
        }
    }

    // The result is Made when the zone is already hosted, Unavailable with advice and the manual
    // link, or NeedsConfirm, whose action checks out a free cart prepared here. Once a cart
    // exists, each path that does not end in NeedsConfirm deletes it.
    override fun createZone(domain: String): ZoneMake {
        // Already there is not a failure.
        val hosted = runCatching { names("/domain/zone") }.getOrDefault(emptyList()).map { it.lowercase() }
        // The check ignores case, and a failed listing is treated as no zones, so the order flow
        // is then tried.
        if (domain.lowercase() in hosted) return ZoneMake.Made(nameservers(domain), already = true)

        val link = "https://manager.eu.ovhcloud.com/web/#/zone"
        val why = "Open OVH's zone page, add $domain there, then come back."
        // When OVH is not connected, requireApi throws here, before any cart exists, and this
        // method does not catch it.
        val api = requireApi()
        // Opening a cart that fails needs no cleanup, so the method returns at once.
        val cart = try {
            api.createCart(subsidiary())
        } catch (e: Exception) {
            return ZoneMake.Unavailable("OVH would not start the order for the zone. " + why, link)
        }
        try {
            // From here on, any exception reaches the catch blocks below, and each of them deletes
            // the cart.
            api.assignCart(cart)
            val offers = (call("GET", "/order/cart/$cart/dns").json() as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
            // The "zone" plan if listed, else the first offer.
            val offer = offers.firstOrNull { it["planCode"]?.jsonPrimitive?.contentOrNull == "zone" }
                ?: offers.firstOrNull()
                ?: throw DnsException("OVH lists no DNS zone offer.")
            // A missing planCode falls back to "zone".
            val plan = offer["planCode"]?.jsonPrimitive?.contentOrNull ?: "zone"
            // Duration and pricing mode come from the offer's first price.
            val prices = (offer["prices"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            val price = prices.firstOrNull()
            val item = (call("POST", "/order/cart/$cart/dns", buildJsonObject {
                put("planCode", plan)
                // Without a price entry, the ISO-8601 duration P1Y and the "default" pricing mode
                // are sent.
                put("duration", price?.get("duration")?.jsonPrimitive?.contentOrNull ?: "P1Y")
                put("pricingMode", price?.get("pricingMode")?.jsonPrimitive?.contentOrNull ?: "default")
                put("quantity", 1)
            }).json() as? JsonObject)?.get("itemId")?.jsonPrimitive?.contentOrNull
                ?: throw DnsException("OVH gave no order item.")
            // The item is bound to the lowercased domain under the "zone" label.
            call("POST", "/order/cart/$cart/item/$item/configuration", buildJsonObject {
                put("label", "zone"); put("value", domain.lowercase())
            })
            // The taxed total is preferred. When neither total is known, the order counts as not
            // free. Only exactly 0.0 passes, so a total of 0.01 deletes the cart and returns
            // Unavailable.
            val total = api.previewCheckout(cart).let { it.withTax ?: it.withoutTax }
            if (total == null || total != 0.0) {
                api.deleteCart(cart)
                return ZoneMake.Unavailable(
                    "OVH wants a payment for this zone, and " + Brand.name +
                        " only creates free ones. " + why, link)
            }
            // Nothing is bought until the caller runs this action. On success Made carries an
            // empty nameserver list, and a failed checkout deletes the cart.
            return ZoneMake.NeedsConfirm("Create the DNS zone for $domain at OVH (free)") {
                try {
                    api.checkout(cart)
                    ZoneMake.Made(emptyList())
                } catch (e: Exception) {
                    api.deleteCart(cart)
                    ZoneMake.Unavailable("OVH did not take the order for the zone. $why", link)
                }
            }
        } catch (e: DnsException) {
            api.deleteCart(cart)
            // A 403 from any cart step means the key cannot order, so that case gets its own
            // advice; other DnsExceptions include their message.
            val why2 = if (e.code == 403)
                "Your OVH key does not include ordering a DNS zone. " +
                    "Disconnect OVH and connect it again to allow it, or open OVH's zone page and add $domain there."
            else "OVH would not set up the zone (${e.message}). $why"
            return ZoneMake.Unavailable(why2, link)
        } catch (e: Exception) {
            api.deleteCart(cart)
            return ZoneMake.Unavailable("OVH would not set up the zone. " + why, link)
        }
    }

    // Any failure, including a zone that does not exist, gives an empty list; the names are
    // returned without trailing dots.
    override fun nameservers(domain: String): List<String> = runCatching {
        ((call("GET", "/domain/zone/$domain").json() as? JsonObject)
            ?.get("nameServers") as? JsonArray).orEmpty()
            .mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd('.') }
    }.getOrDefault(emptyList())

    /**
     * Makes a hostname type's target absolute: a last field without a
     * trailing dot gets the zone and a dot appended. Other types are kept
     * as written.
     */
    private fun absolute(zone: String, type: String, target: String): String {
        // Only hostname-bearing types are rewritten; others, such as TXT, come back untouched and
        // untrimmed.
        if (type !in setOf("CNAME", "NS", "PTR", "MX", "SRV")) return target
        // MX and SRV carry the hostname in their last field.
        val parts = target.trim().split(Regex("\\s+")).toMutableList()
        val i = parts.lastIndex
        // Example: MX "10 mail" in zone example.com becomes "10 mail.example.com.", while "10
        // mail.other.org." stays as it is; runs of whitespace become single spaces.
        if (i >= 0 && !parts[i].endsWith(".")) parts[i] = parts[i] + "." + zone + "."
        return parts.joinToString(" ")
    }

    override fun read(domain: String): HostZone {
        // Each record costs one extra GET, so n records take n+1 requests; a record whose body is
        // not an object or that lacks a fieldType is skipped.
        val ids = (call("GET", "/domain/zone/$domain/record").json() as? JsonArray).orEmpty()
        val rows = ids.mapNotNull { it.jsonPrimitive.longOrNull }.mapNotNull { id ->
            val o = call("GET", "/domain/zone/$domain/record/$id").json() as? JsonObject
                ?: return@mapNotNull null
            val type = o["fieldType"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val sub = o["subDomain"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // An empty subDomain is the apex and becomes "@"; a missing ttl counts as 3600.
            Triple(sub.ifEmpty { "@" }, type,
                Pair(o["ttl"]?.jsonPrimitive?.intOrNull ?: 3600,
                    absolute(domain, type, o["target"]?.jsonPrimitive?.contentOrNull.orEmpty())))
        }
        val all = Zone.group(rows)
        // Managed types and the apex NS are read-only.
        val ro = all.filter { it.type in Zone.managedTypes || (it.name == "@" && it.type == "NS") }
        // Editable groups are every group minus the read-only ones, and HostZone receives them
        // first and the read-only ones second.
        return HostZone(all - ro.toSet(), ro)
    }

    // Values over 255 characters, the limit of one TXT character-string, go through Zone.quoteTxt;
    // shorter values are sent as given.
    private fun target(type: String, v: String): String = when {
        // Long TXT values are quoted.
        type == "TXT" && v.length > 255 -> Zone.quoteTxt(v)
        else -> v
    }

    /** The record IDs of this group, with their normalised values. */
    private fun ids(domain: String, sub: String, type: String): List<Pair<Long, String>> {
        // The apex is queried as an empty subDomain, the same form read treats as "@".
        val s = if (sub == "@") "" else sub
        val listed = call("GET", "/domain/zone/$domain/record",
            query = mapOf("fieldType" to type, "subDomain" to s)).json() as? JsonArray
            ?: return emptyList()
        // Each listed record is fetched again and must match the subDomain and type exactly; its
        // value goes through absolute and Zone.norm before write compares it with the wanted
        // values.
        return listed.mapNotNull { it.jsonPrimitive.longOrNull }.mapNotNull { id ->
            val o = call("GET", "/domain/zone/$domain/record/$id").json() as JsonObject
            if ((o["subDomain"]?.jsonPrimitive?.contentOrNull.orEmpty()) != s) return@mapNotNull null
            if (o["fieldType"]?.jsonPrimitive?.contentOrNull != type) return@mapNotNull null
            Pair(id, Zone.norm(type, absolute(domain, type,
                o["target"]?.jsonPrimitive?.contentOrNull.orEmpty())))
        }
    }

    // Each change is applied by comparing current values with wanted ones. Missing values are
    // created, values that stay keep their record IDs, and dropped values are deleted. The refresh
    // after the loop publishes only when every change went through.
    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val created = mutableListOf<Long>()
        val removed = mutableListOf<Triple<String, String, Pair<Int, String>>>()
        val ttlBack = mutableListOf<Pair<Long, Int>>()
        try {
            for (c in changes) {
                val sub = if (c.name == "@") "" else c.name
                // A group with no before state is new, so no lookup is made; a change whose after
                // is null deletes every current value.
                val have = if (c.before != null) ids(domain, c.name, c.type) else emptyList()
                val want = c.after?.values.orEmpty()
                // Records whose value stays are kept; their TTL is only put
                // when the group's TTL changed.
                val ttl = c.after?.ttl
                // Example: with a and b present and b and c wanted, b is kept, c is created and a
                // is deleted.
                val kept = have.filter { it.second in want }
                for (v in want) if (kept.none { it.second == v }) {
                    val id = (call("POST", "/domain/zone/$domain/record", buildJsonObject {
                        put("fieldType", c.type); put("subDomain", sub)
                        // New records take the group's new TTL, with 3600 as the fallback.
                        put("target", target(c.type, v)); put("ttl", ttl ?: 3600)
                    }).json() as? JsonObject)?.get("id")?.jsonPrimitive?.longOrNull
                    // Only creations whose reply carries an id are tracked, so only those can be
                    // deleted in the rollback.
                    if (id != null) created.add(id)
                }
                if (ttl != null) for ((id, _) in kept) {
                    // A kept record gets a PUT only when the TTL differs from before, and its old
                    // TTL (3600 if unknown) is saved for the rollback.
                    if (c.before?.ttl != ttl) {
                        call("PUT", "/domain/zone/$domain/record/$id",
                            buildJsonObject { put("ttl", ttl) })
                        ttlBack.add(id to (c.before?.ttl ?: 3600))
                    }
                }
                for ((id, v) in have) if (v !in want) {
                    // Subdomain, type, old TTL and value are saved before the delete so the record
                    // can be recreated on failure.
                    removed.add(Triple(sub, c.type, Pair(c.before?.ttl ?: 3600, v)))
                    call("DELETE", "/domain/zone/$domain/record/$id")
                }
            }
        } catch (e: Exception) {
            // Undo what was staged: delete what was created, recreate what
            // was removed, put the TTLs back.
            var stuck = 0
            // Each rollback step runs in its own runCatching, so one failure does not stop the
            // rest; stuck counts the steps that failed.
            for (id in created) runCatching { call("DELETE", "/domain/zone/$domain/record/$id") }
                .onFailure { stuck++ }
            for ((sub, type, old) in removed) runCatching {
                call("POST", "/domain/zone/$domain/record", buildJsonObject {
                    put("fieldType", type); put("subDomain", sub)
                    // Recreated records get new IDs, and their values pass through target again so
                    // long TXT values are quoted as before.
                    put("target", target(type, old.second)); put("ttl", old.first)
                })
            }.onFailure { stuck++ }
            for ((id, ttl) in ttlBack) runCatching {
                call("PUT", "/domain/zone/$domain/record/$id", buildJsonObject { put("ttl", ttl) })
            }.onFailure { stuck++ }
            val why = e.message ?: "an error"
            // The message says whether everything was undone; a DnsException's code is kept, and
            // other errors get 0.
            throw DnsException(
                if (stuck == 0) "$why Nothing was published; the changes that had been staged were undone."
                else "$why $stuck staged changes could NOT be undone and are not published yet: check " +
                    "the zone at OVH before changing anything else.",
                code = (e as? DnsException)?.code ?: 0)
        }
        // Publish.
        call("POST", "/domain/zone/$domain/refresh")
    }

    /**
     * Hands the signing keys to OVH through the registered domain's
     * dsRecord endpoint.
     */
    override fun addDs(domain: String, info: DnssecInfo): String {
        val keys = info.keys
        // An empty key list is refused before any request.
        if (keys.isEmpty()) throw DnsException("There is no signing key to hand over yet.")
        return try {
            // All keys go in one POST to the lowercased registered domain; the returned string is
            // the message to show.
            call("POST", "/domain/${domain.lowercase()}/dsRecord", buildJsonObject {
                putJsonArray("keys") {
                    for (k in keys) addJsonObject {
                        put("flags", k.flags); put("protocol", k.protocol)
                        put("algorithm", k.algorithm); put("publicKey", k.publicKey)
                    }
                }
            })
            "OVH has the key. It can take a few minutes before DNSSEC shows as on."
        } catch (e: DnsException) {
            // A 403 is reworded as missing rights on the domain's security settings; other errors
            // pass through unchanged.
            if (e.code == 403) throw DnsException(
                "OVH's key may not change this domain's security settings. " +
                    "Disconnect OVH and connect it again to allow it, or add the key on OVH's website.",
                code = 403)
            throw e
        }
    }

    /** The reverse name of an address without its trailing dot, or null when none is set. */
    fun reverseOf(ip: String): String? = try {
        // Only a listed entry equal to ip is used as the ID; no match or a non-array reply returns
        // null, a 404 also gives null, and other errors are rethrown.
        val id = (call("GET", "/ip/$ip/reverse").json() as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }?.firstOrNull { it == ip }
            ?: return null
        (call("GET", "/ip/$ip/reverse/$id").json() as? JsonObject)
            ?.get("reverse")?.jsonPrimitive?.contentOrNull?.trimEnd('.')
    } catch (e: DnsException) {
        if (e.code == 404) null else throw e
    }

    /** Sets the reverse name, always with one trailing dot. */
    fun setReverse(ip: String, hostname: String) {
        // The address is also sent as ipReverse; "host.example.com" and "host.example.com." both
        // become "host.example.com.".
        call("POST", "/ip/$ip/reverse", buildJsonObject {
            put("ipReverse", ip); put("reverse", hostname.trimEnd('.') + ".")
        })
    }

    // Both overrides only delegate to the interface's own implementations.
    override fun protectedKeys(zone: HostZone): Set<String> = super.protectedKeys(zone)
    override fun conflicts(zone: HostZone, changes: List<Change>): List<String> =
        super.conflicts(zone, changes)
}
