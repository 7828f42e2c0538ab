package org.zalvotix.admin.hetzner

import kotlinx.serialization.json.*
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http

/**
 * A client for Hetzner's cloud API, carrying one token.
 */
class HetznerApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    companion object {
        const val API = "https://api.hetzner.cloud/v1"

        /** Hetzner's terms and conditions. */
        const val TERMS_URL = "https://www.hetzner.com/legal/terms-and-conditions"

        /** Hetzner's cloud price page. */
        const val PRICES_URL = "https://www.hetzner.com/cloud"
    }

    /** Percent-encoding for a query value, byte by byte of its UTF-8 form. */
    private fun enc(v: String): String = buildString {
        for (b in v.encodeToByteArray()) {
            // A Kotlin Byte is signed, so masking keeps bytes from 0x80 up from turning negative
            // and indexing past the hex table. For example, "é" is C3 A9 in UTF-8 and goes out as
            // "%C3%A9".
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-_.~") {
                append(ch)
            } else {
                append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xF])
            }
        }
    }

    /** What one call to Hetzner gave back: a code, and the words. */
    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        fun json(): JsonObject? = try { Json.parseToJsonElement(body).obj() } catch (e: Exception) { null }
        fun message(): String? = json()?.get("error").obj()?.let { it.str("message") }
        /** Hetzner's own name for what kind of failure this is. */
        fun errorCode(): String? = json()?.get("error").obj()?.let { it.str("code") }
    }

    /**
     * One call, carrying the token as a bearer authorisation.
     *
     * Query values are percent-encoded; a body, when there is one, is sent as JSON.
     */
    fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String> = emptyMap()): Reply {
        // Only values are encoded. Keys go in as they are, so they must need no encoding.
        val q = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val headers = mutableMapOf("Authorization" to "Bearer $token", "Accept" to "application/json")
        if (body != null) headers["Content-Type"] = "application/json"
        // Trailing slashes on the base are trimmed so it joins cleanly with a path that begins
        // with "/".
        val r = http.request(method, base.trimEnd('/') + path + q, headers, body?.toString() ?: "")
        return Reply(r.code, r.body)
    }

    /**
     * An answer that did not come back fine, turned into a failure a person can read.
     *
     * The two ways an order fails for lack of that size in that place are named here.
     */
    private fun need(r: Reply, what: String): Reply {
        if (!r.ok) {
            // Status codes are tried first, so a 401, 403 or 429 is reported as such whatever
            // error code the body names.
            val why = when {
                r.code == 401 -> "Hetzner does not accept this token"
                r.code == 403 -> "this token may not do that (it needs Read & Write)"
                r.code == 429 -> "too many requests, wait a minute and try again"
                r.errorCode() == "resource_unavailable" ->
                    "Hetzner has none of this size left in that place right now. Pick another place or size; nothing was ordered"
                r.errorCode() == "invalid_input" && (r.message() ?: "").contains("unsupported location") ->
                    "Hetzner no longer sells this size in that place. Pick another place or size; nothing was ordered"
                else -> r.message() ?: "Hetzner answered ${r.code}"
            }
            throw HetznerFailure(r.code, "$what: $why")
        }
        return r
    }

    /** Every page behind a list, up to page 40, following the page number Hetzner says comes next. */
    private fun listAll(path: String, key: String, query: Map<String, String> = emptyMap(), what: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        var page = 1
        // At 50 per page and at most 40 pages, no list returns more than 2000 entries.
        while (page <= 40) {
            // With map "+", the page and per_page given here replace any the caller passed under
            // the same keys.
            val r = need(call("GET", path, null, query + mapOf("page" to page.toString(), "per_page" to "50")), what)
            val j = r.json()
            out += (j?.get(key).arr() ?: emptyList()).mapNotNull { it.obj() }
            val meta = j?.get("meta").obj()
            val next = meta?.get("pagination").obj()?.get("next_page")
            if (next == null || next is JsonNull) break
            // A next page that cannot be read as a whole number ends the loop, as a missing or
            // null one does.
            page = (next.text() ?: break).toIntOrNull() ?: break
        }
        return out
    }

    /**
     * Check that the token reaches the account at all.
     *
     * Reading a single server type is a cheap call that exercises the authorisation.
     */
    fun check() {
        need(call("GET", "/server_types", null, mapOf("per_page" to "1")), "Hetzner would not answer")
    }

    /** The places it is possible to put a machine. */
    fun locations(): List<HetznerLocation> =
        listAll("/locations", "locations", what = "Hetzner would not list its places").mapNotNull { o ->
            HetznerLocation(
                o.str("name") ?: return@mapNotNull null,
                o.str("city") ?: "",
                o.str("country") ?: "",
                o.str("description") ?: "",
            )
        }

    /**
     * The sizes Hetzner sells, and what each costs where.
     *
     * Only sizes that are not deprecated and are x86 (or name no architecture) are kept, each
     * with its monthly price in the places where that size is not marked for deprecation.
     * Sizes with no such price are left out; the cheapest come first.
     */
    fun serverTypes(): List<HetznerType> {
        val out = mutableListOf<HetznerType>()
        for (o in listAll("/server_types", "server_types", what = "Hetzner would not list its server types")) {
            // A size is skipped only when deprecated is exactly true. A missing or null flag keeps
            // it.
            if ((o["deprecated"] as? JsonPrimitive)?.booleanOrNull == true) continue
            val arch = o.str("architecture")
            if (arch != null && arch != "x86") continue
            val name = o.str("name") ?: continue
            val retired = (o["locations"].arr() ?: emptyList()).mapNotNull { it.obj() }
                .filter { it["deprecation"] != null && it["deprecation"] !is JsonNull }
                .mapNotNull { it.str("name") }.toSet()
            val prices = linkedMapOf<String, HetznerPrice>()
            for (p in (o["prices"].arr() ?: emptyList()).mapNotNull { it.obj() }) {
                val loc = p.str("location") ?: continue
                if (loc in retired) continue
                val (net, gross) = price(p, "price_monthly") ?: continue
                prices[loc] = HetznerPrice(net, gross)
            }
            // This skip is needed so the sort below never calls minOf on an empty price map, which
            // would throw.
            if (prices.isEmpty()) continue
            out += HetznerType(
                name,
                o.str("description") ?: "",
                o.int("cores") ?: 0,
                o["memory"].num() ?: 0.0,
                o["disk"].num()?.toInt() ?: 0,
                prices,
            )
        }
        // The sort key is the cheapest net price in any place. A size at 4.5 in one place and 5.0
        // in another sorts as 4.5.
        return out.sortedBy { it.prices.values.minOf { p -> p.net } }
    }

    /** The net and gross figures of one price; gross falls back to net when it is missing. */
    private fun price(p: JsonObject?, f: String): Pair<Double, Double>? {
        val m = p?.get(f).obj() ?: return null
        val net = priceV(m, "net") ?: return null
        // With gross missing, both figures are the same net value.
        return net to (priceV(m, "gross") ?: net)
    }

    /** One number of a price, read from the text of its JSON primitive. */
    private fun priceV(p: JsonObject, f: String): Double? {
        val pr = p[f] as? JsonPrimitive ?: return null
        // Content reads the primitive's text, so a price sent as a quoted string or a bare number
        // parses the same way.
        return pr.content.toDoubleOrNull()
    }

    /** The Debian systems Hetzner can install on an x86 machine, newest first. */
    fun debianImages(): List<HetznerImage> {
        val found = listAll("/images", "images", mapOf("type" to "system", "os_flavor" to "debian", "architecture" to "x86", "status" to "available"), "Hetzner would not list the systems it can install")
        return found.mapNotNull { o ->
            val name = o.str("name") ?: return@mapNotNull null
            // Names are filtered again here in addition to the os_flavor filter in the query.
            if (!name.contains("debian", ignoreCase = true)) return@mapNotNull null
            // Images marked deprecated are left out.
            if (o["deprecated"] != null && o["deprecated"] !is JsonNull) return@mapNotNull null
            HetznerImage(o["id"].num()?.toLong() ?: return@mapNotNull null, name, o.str("os_version"))
        }.sortedByDescending { versionKey(it) }
    }

    /** The number inside the version, so the larger one sorts as the larger one. */
    private fun versionKey(i: HetznerImage): Double =
        ("${i.osVersion ?: i.name}".let { Regex("""\d+(\.\d+)?""").find(it)?.value }?.toDoubleOrNull()) ?: 0.0

    /**
     * Give the public half of the SSH key an id Hetzner can refer to, keeping one already saved.
     *
     * A key is matched on its contents and not on its name. One it did not know is saved
     * under a name which carries the last part of the key.
     */
    fun sshKey(publicKey: String): Long {
        // Only a line that begins like an OpenSSH public key is taken.
        val pk = publicKey.trim()
        val parts = pk.split(' ')
        val key = parts.takeIf { it.size >= 2 && (it[0].startsWith("ssh-") || it[0].startsWith("ecdsa-") || it[0].startsWith("sk-")) }
            ?: throw HetznerFailure(0, "That does not look like an SSH public key")
        val body = key[1]
        for (o in listAll("/ssh_keys", "ssh_keys", what = "Hetzner would not list your SSH keys")) {
            // Keys are compared only on their second field, the key data, so a differing type
            // label or trailing comment still matches.
            if (o.str("public_key")?.trim()?.split(' ')?.getOrNull(1) != body) continue
            // A matching entry without a numeric id is passed over and the search goes on.
            o["id"].num()?.let { return it.toLong() }
        }
        val body2 = buildJsonObject {
            // The last 12 characters of the key data make the saved name traceable to the key.
            put("name", "ZalvoTix " + body.takeLast(12))
            put("public_key", pk)
        }
        val r = need(call("POST", "/ssh_keys", body = body2), "Hetzner would not save the SSH key")
        return r.json()?.get("ssh_key").obj()?.get("id").num()?.toLong()
            ?: throw HetznerFailure(0, "Hetzner gave no id for the SSH key")
    }

    private fun serverOf(o: JsonObject): HetznerServer {
        // The place is read from the top-level location, or failing that from the datacenter's
        // location.
        val loc = o["location"].obj() ?: o["datacenter"].obj()?.get("location").obj()
        val t = o["server_type"].obj()
        return HetznerServer(
            o["id"].num()?.toLong()?.toString() ?: o.str("id") ?: "",
            o.str("name") ?: "",
            o.str("status") ?: "unknown",
            o["public_net"].obj()?.get("ipv4").obj()?.let { it.str("ip") }?.takeIf { it.isNotBlank() },
            t?.let { it.str("name") } ?: "",
            t?.let { it.str("description") },
            intOf(t, "cores"),
            t?.get("memory").num(),
            t?.get("disk").num()?.toInt(),
            loc?.let { it.str("name") },
            loc?.let { it.str("city") },
            loc?.let { it.str("country") },
            (o["rescue_enabled"] as? JsonPrimitive)?.booleanOrNull == true,
            o.str("created"),
        )
    }

    private fun intOf(o: JsonObject?, k: String): Int? = o?.get(k).num()?.toInt()

    /** Every machine this account has. */
    fun servers(): List<HetznerServer> =
        listAll("/servers", "servers", what = "Hetzner would not list your servers").map { serverOf(it) }

    /** One machine, as Hetzner describes it now. */
    fun server(id: String): HetznerServer {
        val r = need(call("GET", "/servers/$id"), "Hetzner would not describe the server")
        return serverOf(r.json()?.get("server").obj() ?: throw HetznerFailure(0, "Hetzner gave an answer this app does not understand"))
    }

    /**
     * Order one, starting it straight away, and give back the new server's id.
     */
    fun create(name: String, type: String, location: String, image: String, sshKeyId: Long): String {
        val body = buildJsonObject {
            put("name", name)
            put("server_type", type)
            put("location", location)
            put("image", image)
            put("ssh_keys", buildJsonArray { add(sshKeyId) })
            put("start_after_create", true)
        }
        val r = need(call("POST", "/servers", body = body), "Hetzner would not take the order")
        return r.json()?.get("server").obj()?.get("id").num()?.toLong()?.toString()
            ?: throw HetznerFailure(0, "Hetzner gave no id for the new server")
    }

    private fun actionOf(o: JsonObject?): HetznerAction? {
        if (o == null) return null
        // An action without a numeric id gives null, and wait then returns at once without
        // polling.
        val rawId = o["id"] ?: return null
        return HetznerAction(
            rawId.num()?.toLong() ?: return null,
            o.str("status") ?: "running",
            o["error"].obj()?.let { it.str("message") },
        )
    }

    /** Start what a command asked for, handing back the record the next step waits on. */
    private fun act(id: String, what: String, name: String, body: JsonElement? = null): HetznerAction? {
        // With no body given, an empty JSON object is still sent, so every action goes out with a
        // JSON content type.
        val r = need(call("POST", "/servers/$id/actions/$name", body = body ?: buildJsonObject { }), what)
        return actionOf(r.json()?.get("action").obj())
    }

    /** One action, as Hetzner describes it now. */
    fun action(id: Long): HetznerAction {
        val r = need(call("GET", "/actions/$id"), "Hetzner would not describe the action")
        return actionOf(r.json()?.get("action").obj()) ?: throw HetznerFailure(0, "Hetzner gave an answer this app does not understand")
    }

    /** Ask until done, and fail into an answer a person can read rather than one left running. */
    fun wait(a: HetznerAction?, waitMs: Long, pollMs: Long) {
        if (a == null) return
        var cur: HetznerAction = a
        var waited = 0L
        while (cur.status == "running") {
            // The limit is checked before each sleep and only once the time waited is past it.
            // With waitMs 1000 and pollMs 400, polls happen at 400, 800 and 1200, and the failure
            // comes on the next turn.
            if (waited > waitMs) throw HetznerFailure(0, "Hetzner has not finished yet: it is taking longer than expected. Check the server in its console.")
            // Counting at least 1 ms per poll makes a poll interval of 0 still use up the wait, so
            // the loop always ends.
            sleep(pollMs); waited += maxOf(pollMs, 1)
            // Each poll asks by the first action's id, so the record being waited on never
            // changes.
            cur = action(a.id)
        }
        // Any status other than "running" or "error" counts as finished.
        if (cur.status == "error") throw HetznerFailure(0, "Hetzner could not finish that: ${cur.error ?: "no reason given"}")
    }

    // The returned action is dropped, so this returns once Hetzner has accepted the command and
    // not once the server is on.
    fun powerOn(id: String) {
        act(id, "Hetzner would not start the server", "poweron")
    }

    fun powerOff(id: String) {
        act(id, "Hetzner would not switch the server off", "poweroff")
    }

    fun reboot(id: String) {
        act(id, "Hetzner would not restart the server", "reboot")
    }

    /**
     * Lay another operating system over the disks; whatever was on them is lost.
     */
    fun rebuild(id: String, image: String): HetznerAction? =
        act(id, "Hetzner would not reinstall the server", "rebuild", buildJsonObject { put("image", image) })

    /**
     * Arm the linux64 rescue system with the given key for the next boot.
     */
    fun enableRescue(id: String, sshKeyId: Long) {
        act(id, "Hetzner would not start the rescue system", "enable_rescue", buildJsonObject {
            put("type", "linux64"); put("ssh_keys", buildJsonArray { add(sshKeyId) })
        })
    }

    /** Take the rescue system away again. */
    fun disableRescue(id: String) {
        act(id, "Hetzner would not turn the rescue system off", "disable_rescue")
    }
}
