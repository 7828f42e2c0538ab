/*
 * Talks to the Contabo REST API through the injected Http, covering server listing, power actions,
 * ordering, reinstalling, Debian image choice and SSH-key secrets. token() trades the four login
 * codes for a bearer token and caches it in token and tokenUntil. Every API method goes through
 * call(), which builds the URL, sends that token and retries once with a fresh token on a 401.
 * need() turns any non-2xx Reply into a ContaboFailure. dataOf() pulls the result objects out of
 * the reply's `data` array.
 */
package org.zalvotix.admin.contabo

import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * The Contabo API, spoken plainly: HTTP, bearer tokens and JSON.
 *
 * Each call sends a fresh `x-request-id`.
 */
class ContaboApi(
    private val http: Http,
    private val keys: ContaboKeys,
    private val clock: () -> Long,
    val base: String = API,
    private val authUrl: String = AUTH,
    private val requestId: () -> String = ::randomRequestId,
) {

    /**
     * The cached bearer token; null before the first login and after forget().
     */
    private var token: String? = null
    /**
     * Time from clock() after which the cached token is refreshed, in the same milliseconds
     * clock() returns, since token() adds seconds times 1000.
     */
    private var tokenUntil: Long = 0L

    /**
     * Percent-encoding for the login form and for query strings: every
     * byte outside the unreserved set is escaped.
     */
    private fun enc(v: String): String {
        val out = StringBuilder()
        // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes: "é" is bytes C3
        // A9 and comes out as "%C3%A9". A space becomes "%20", never "+".
        for (b in v.encodeToByteArray()) {
            // Kotlin bytes are signed; without the mask a byte of 0x80 or more would be negative,
            // and `c shr 4` would index the hex string out of range.
            val c = b.toInt() and 0xFF
            // Only bytes below 0x80 can match the ASCII ranges below, so every byte of a
            // multi-byte character takes the escape branch.
            val ch = c.toChar()
            when {
                ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-_.~" -> out.append(ch)
                else -> out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xF])
            }
        }
        return out.toString()
    }

    /**
     * The four codes, traded for a bearer token. Kept until 30 seconds
     * before it expires, unless [force] asks for a new one.
     */
    private fun token(force: Boolean = false): String {
        // The cached token is reused only while clock() is still before tokenUntil; force skips
        // this check.
        if (!force) token?.let { if (clock() < tokenUntil) return it }
        // Only the values are encoded; the keys are fixed ASCII names.
        val form = listOf(
            "client_id" to keys.clientId,
            "client_secret" to keys.clientSecret,
            "username" to keys.user,
            "password" to keys.password,
            "grant_type" to "password",
        ).joinToString("&") { (k, v) -> k + "=" + enc(v) }

        val r = http.request(
            "POST", authUrl,
            mapOf(
                "Content-Type" to "application/x-www-form-urlencoded",
                "Accept" to "application/json",
            ),
            form,
        )
        // A failed login is reported by status: 400, 401 and 403 mean the codes were refused, and
        // any message Contabo gave is added in brackets.
        if (!r.ok()) {
            val said = Reply(r.code, r.body).message()
            val why = when (r.code) {
                401, 400, 403 -> "Contabo does not accept these logins" +
                    (if (said != null) " ($said)" else "") + ". Check all four codes."
                429 -> "Contabo says too many requests. Wait a minute and try again."
                else -> "Contabo's login answered ${r.code}."
            }
            throw ContaboFailure(r.code, why)
        }
        // A body that is not JSON, or not a JSON object, gives null here and is reported below as
        // failure code 0.
        val o = try {
            Json.parseToJsonElement(r.body).obj()
        } catch (_: Exception) {
            null
        }
        val t = o?.str("access_token") ?: throw ContaboFailure(0, "Contabo gave an answer this app does not understand")
        // 300 seconds when Contabo gives no lifetime.
        val ttl = o.int("expires_in") ?: 300
        token = t
        // A 30-second margin is taken off, but never more than leaves 5 seconds: expires_in 300
        // keeps the token for 270000 ms, and expires_in 20 gives max(-10, 5), so 5000 ms.
        tokenUntil = clock() + (maxOf(ttl - 30, 5) * 1000L)
        return t
    }

    /**
     * True for any 2xx status; used only on the raw login result.
     */
    private fun HttpResult.ok() = code in 200..299

    /** Drop the token, so the next call logs in again. */
    fun forget() {
        token = null
        tokenUntil = 0L
    }

    /**
     * One call out. A held token is tried once, and only if Contabo
     * rejects that token is it re-fetched and the call repeated.
     */
    fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap(),
    ): Reply {
        // Only the values are encoded; the keys are fixed names. For example page 2, size 100
        // gives "?page=2&size=100".
        val qs = if (query.isEmpty()) ""
        else "?" + query.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        // Paths start with '/', so a trailing slash on base is trimmed to avoid "//".
        val url = base.trimEnd('/') + path + qs
        // Calls without a body still send an empty string.
        val text = body?.toString() ?: ""

        var t = token()
        val first = callOnce(method, url, text, t, body)
        // Only a 401 triggers a new login and one repeat, and the second reply is returned
        // whatever its status. Other errors, including 403, are returned at once.
        if (first.code == 401) {
            t = token(force = true)
            return callOnce(method, url, text, t, body)
        }
        return first
    }

    private fun callOnce(method: String, url: String, text: String, t: String, body: JsonElement?): Reply {
        // requestId() runs on each attempt, so the repeat after a 401 carries a new id.
        val headers = linkedMapOf(
            "Authorization" to "Bearer $t",
            "x-request-id" to requestId(),
            "Accept" to "application/json",
        )
        // Content-Type is set only when there is a JSON body.
        if (body != null) headers["Content-Type"] = "application/json"
        val r = http.request(method, url, headers, text)
        return Reply(r.code, r.body)
    }

    /** A failed reply turned into a [ContaboFailure], a good one passed through. */
    private fun need(r: Reply, what: String): Reply {
        // `what` says which action failed, and Contabo's own message is preferred over the bare
        // status.
        if (!r.ok) throw ContaboFailure(r.code, what + ": " + (r.message() ?: "Contabo answered ${r.code}"))
        return r
    }

    /** Every Contabo answer puts its things in `data`. */
    private fun dataOf(r: Reply): List<JsonObject> =
        r.json()?.obj()?.get("data")?.arr()
            ?.mapNotNull { it.obj() }
            ?: emptyList()

    // ------------------------------------------------------------------
    // Reading.
    // ------------------------------------------------------------------

    /** The number of servers on the account. */
    fun check(): Int {
        // size=1 asks for a single item, so the count is meant to come from
        // `_pagination.totalElements`. Without it, the fallback counts only what this page
        // returned.
        val r = need(call("GET", "/v1/compute/instances", query = mapOf("size" to "1")), "Contabo would not list your servers")
        return r.json()?.obj()?.get("_pagination")?.obj()?.get("totalElements")?.num()?.toInt()
            ?: dataOf(r).size
    }

    /** Contabo sizes disks and memory in MB; these are kept in GB. */
    private fun instanceOf(o: JsonObject): ContaboInstance {
        // MB to GB, rounded with Math.rint, which rounds halves to even: 2048 gives 2, 1536 (1.5)
        // gives 2, and 2560 (2.5) also gives 2.
        val mb = { n: Double? -> n?.let { Math.rint(it / 1024.0).toInt() } }
        // A numeric instanceId goes through Long, so 12345 becomes "12345" and not "12345.0"; a
        // string id is taken as it is. A blank IPv4 address becomes null.
        return ContaboInstance(
            id = o["instanceId"]?.num()?.toLong()?.toString() ?: o.str("instanceId").orEmpty(),
            name = o.str("name").orEmpty(),
            displayName = o.str("displayName").orEmpty(),
            status = o.str("status") ?: "unknown",
            ip = o["ipConfig"]?.obj()?.get("v4")?.obj()?.str("ip")?.takeIf { it.isNotBlank() },
            productId = o.str("productId").orEmpty(),
            productName = o.str("productName"),
            cpu = o.int("cpuCores"),
            ramGb = mb(o["ramMb"]?.num()),
            diskGb = mb(o["diskMb"]?.num()),
            regionName = o.str("regionName"),
            region = o.str("region"),
            // Only the date part of the timestamp.
            cancelDate = o.str("cancelDate")?.take(10),
            error = o.str("errorMessage"),
        )
    }

    fun instances(): List<ContaboInstance> {
        val all = mutableListOf<ContaboInstance>()
        // Pages of 100 up to page 20, so at most 2000 servers are collected.
        for (page in 1..20) {
            val r = need(
                call("GET", "/v1/compute/instances", query = mapOf("page" to page.toString(), "size" to "100")),
                "Contabo would not list your servers",
            )
            all.addAll(dataOf(r).map { instanceOf(it) })
            // A reply without `totalPages` counts as a single page and ends the loop.
            val pages = r.json()?.obj()?.get("_pagination")?.obj()?.get("totalPages")?.num()?.toInt() ?: 1
            if (page >= pages) break
        }
        return all
    }

    fun instance(id: String): ContaboInstance {
        val r = need(call("GET", "/v1/compute/instances/$id"), "Contabo would not describe the server")
        // Reads the first object in `data`; an empty or unreadable `data` raises a ContaboFailure
        // with code 0.
        return dataOf(r).firstOrNull()?.let { instanceOf(it) }
            ?: throw ContaboFailure(0, "Contabo gave an answer this app does not understand")
    }

    // ------------------------------------------------------------------
    // Power.
    // ------------------------------------------------------------------

    fun start(id: String) {
        // The power actions return nothing; any 2xx counts as success, and need() throws
        // otherwise.
        need(call("POST", "/v1/compute/instances/$id/actions/start"), "Contabo would not start the server")
    }

    fun stop(id: String) {
        need(call("POST", "/v1/compute/instances/$id/actions/stop"), "Contabo would not stop the server")
    }

    fun restart(id: String) {
        need(call("POST", "/v1/compute/instances/$id/actions/restart"), "Contabo would not restart the server")
    }

    fun rescue(id: String, sshSecretId: Long) {
        // Rescue boots with the one SSH secret given, sent as a one-element `sshKeys` array of its
        // numeric id.
        need(
            call(
                "POST", "/v1/compute/instances/$id/actions/rescue",
                body = buildJsonObject { putJsonArray("sshKeys") { add(sshSecretId) } },
            ),
            "Contabo would not start the rescue system",
        )
    }

    // ------------------------------------------------------------------
    // Install. A Debian release is chosen out of Contabo's own list by id.
    // ------------------------------------------------------------------

    /**
     * Their standard Debian images, newest version first. The name is
     * checked here as well as in the query.
     */
    fun debianImages(): List<ContaboImage> {
        val r = need(
            call("GET", "/v1/compute/images", query = mapOf("standardImage" to "true", "search" to "debian", "size" to "100")),
            "Contabo would not list the systems it can install",
        )
        // Entries without a name or imageId are dropped. Sorting uses versionKey, the first number
        // in the version, or in the name when version is null: "12" gives 12.0, a name "Debian 11"
        // gives 11.0, and no digits gives 0.0, which sorts last.
        return dataOf(r).mapNotNull { o ->
            val name = o.str("name") ?: return@mapNotNull null
            // The search query may also match names without "debian", so the name is checked again
            // here.
            if (!name.contains("debian", ignoreCase = true)) return@mapNotNull null
            ContaboImage(o.str("imageId") ?: return@mapNotNull null, name, o.str("version"))
        }.sortedByDescending { versionKey(it) }
    }

    /** The first number in the version, or in the name when there is none. */
    private fun versionKey(i: ContaboImage): Double =
        Regex("\\d+(\\.\\d+)?").find(i.version ?: i.name)?.value?.toDoubleOrNull() ?: 0.0

    // ------------------------------------------------------------------
    // SSH keys are secrets of type `ssh`, referenced by numeric id. An
    // existing one holding the same key is reused.
    // ------------------------------------------------------------------

    /** The numeric id for this public key, creating it if it is not there. */
    fun sshSecret(publicKey: String): Long {
        val key = publicKey.trim()
        // Splits the key on single spaces; the first field must start with "ssh-", "ecdsa-" or
        // "sk-", and the second field is the encoded key itself.
        val parts = key.split(' ').takeIf {
            it.size >= 2 && (it[0].startsWith("ssh-") || it[0].startsWith("ecdsa-") || it[0].startsWith("sk-"))
        } ?: throw ContaboFailure(0, "That does not look like an SSH public key")
        val body = parts[1]
        // The secret name is built from the key's last 12 characters, so the same key always gives
        // the same name, and that name narrows the listing below.
        val name = "ZalvoTix " + body.takeLast(12)

        val listed = need(
            call("GET", "/v1/secrets", query = mapOf("type" to "ssh", "name" to name, "size" to "100")),
            "Contabo would not list your SSH keys",
        )
        for (o in dataOf(listed)) {
            val id = o["secretId"]?.num()?.toLong() ?: continue
            // Any secret that cannot be fetched or read is skipped rather than failing the search.
            val value = runCatching {
                dataOf(need(call("GET", "/v1/secrets/$id"), "Contabo would not show an SSH key"))
                    .firstOrNull()
            }.getOrNull()?.str("value")?.trim()?.split(' ')?.getOrNull(1)
            // Only the key body is compared, so a matching key with a different comment is still
            // reused.
            if (value == body) return id
        }

        val made = need(
            call("POST", "/v1/secrets", body = buildJsonObject {
                put("name", name)
                put("value", key)
                put("type", "ssh")
            }),
            "Contabo would not save the SSH key",
        )
        // No matching secret was found, so the id comes from the newly created one, and a reply
        // without an id fails.
        return dataOf(made).firstOrNull()?.get("secretId")?.num()?.toLong()
            ?: throw ContaboFailure(0, "Contabo gave no id for the SSH key")
    }

    // ------------------------------------------------------------------
    // Provisioning.
    // ------------------------------------------------------------------

    fun create(
        productId: String,
        region: String,
        imageId: String,
        sshSecretId: Long,
        period: Int,
        displayName: String,
    ): String {
        // The order sends one SSH secret id, a root default user and the billing period as given.
        // The new server's id comes back as a string, read the same way as in instanceOf.
        val r = need(
            call("POST", "/v1/compute/instances", body = buildJsonObject {
                put("productId", productId)
                put("region", region)
                put("imageId", imageId)
                put("period", period)
                putJsonArray("sshKeys") { add(sshSecretId) }
                put("defaultUser", "root")
                put("displayName", displayName)
            }),
            "Contabo would not take the order",
        )
        val o = dataOf(r).firstOrNull() ?: throw ContaboFailure(0, "Contabo gave no server for the order")
        return o["instanceId"]?.num()?.toLong()?.toString()
            ?: throw ContaboFailure(0, "Contabo gave no id for the new server")
    }

    fun reinstall(id: String, imageId: String, sshSecretId: Long) {
        // A reinstall uses PUT on the server itself with the new image, one SSH secret and root as
        // default user.
        need(
            call("PUT", "/v1/compute/instances/$id", body = buildJsonObject {
                put("imageId", imageId)
                putJsonArray("sshKeys") { add(sshSecretId) }
                put("defaultUser", "root")
            }),
            "Contabo would not reinstall the server",
        )
    }

    /** One answer from Contabo; [ok] is decided by the HTTP status. */
    class Reply(val code: Int, val body: String) {
        /**
         * The same 2xx rule as HttpResult.ok, applied to a parsed reply.
         */
        val ok get() = code in 200..299
        /**
         * Parsing is done on each call and not cached; a body that is not JSON gives null.
         */
        fun json() = try { Json.parseToJsonElement(body) } catch (_: Exception) { null }

        /** Contabo's `message`, a string or a list, else the login's error fields. */
        fun message(): String? {
            val o = json()?.obj() ?: return null
            val m = o["message"]
            // A list message has its readable items joined with "; ", and an all-blank result
            // becomes null.
            if (m is JsonArray) return m.mapNotNull { it.text() }.joinToString("; ").ifBlank { null }
            if (m != null) m.text()?.let { return it }
            // Fields of the OAuth login error shape, used when no `message` text is present.
            return o.str("error_description") ?: o.str("error")
        }
    }

    companion object {
        const val API = "https://api.contabo.com"
        const val AUTH = "https://auth.contabo.com/auth/realms/contabo/protocol/openid-connect/token"

        /**
         * The live Contabo endpoints, or a stand-in host serving both the
         * API and the login.
         */
        fun at(http: Http, keys: ContaboKeys, clock: () -> Long, standIn: String?): ContaboApi =
            if (standIn.isNullOrBlank()) ContaboApi(http, keys, clock)
            else standIn.trimEnd('/').let { base ->
                ContaboApi(http, keys, clock, base, "$base/auth/realms/contabo/protocol/openid-connect/token")
            }

        /** A random UUIDv4, sent as `x-request-id`. */
        fun randomRequestId(): String {
            val r = Random.Default
            val hex = "0123456789abcdef"
            val s = StringBuilder()
            // 32 hex digits with a dash before digits 8, 12, 16 and 20 give the 8-4-4-4-12 layout.
            for (i in 0 until 32) {
                if (i == 8 || i == 12 || i == 16 || i == 20) s.append('-')
                val c = when (i) {
                    // Digit 12 is fixed at '4', the UUID version.
                    12 -> '4'
                    // Digit 16 is one of 8, 9, a or b, the RFC 4122 variant bits.
                    16 -> hex[8 + r.nextInt(4)]
                    else -> hex[r.nextInt(16)]
                }
                s.append(c)
            }
            return s.toString()
        }
    }
}
