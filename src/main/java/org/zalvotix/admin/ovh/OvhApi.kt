/*
 * Reads kotlinx JSON tolerantly and wraps the OVH endpoints for servers, bills, orders and resizes
 * in one client. Each endpoint method goes through call, which builds the URL with its query,
 * signs it and returns a raw Reply. need then turns a non-2xx reply into Ovh.Failure, carrying
 * OVH's message when it gave one. Secondary lookups are wrapped in runCatching and a 2xx check, so
 * a failed one leaves only its own fields empty. The clock offset is the only mutable state: the
 * first signed call fetches it and later calls reuse it. An order uses the cart id from createCart
 * in the later basket calls, and the item id from addVps in addOption and configure.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http

// Null-safe readers for kotlinx JSON elements.
fun JsonElement?.obj() = this as? JsonObject
fun JsonElement?.arr() = this as? JsonArray
/**
 * JsonNull is itself a JsonPrimitive whose content is the text null, so it is caught first and
 * gives Kotlin null. Numbers and booleans come back as their text.
 */
fun JsonElement?.text() = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }
/**
 * The primitive's content is parsed, so a quoted "12.5" counts as 12.5 as well. true, or any other
 * text that is not a number, gives null.
 */
fun JsonElement?.num() = (this as? JsonPrimitive)?.content?.toDoubleOrNull()
/**
 * Only the exact contents true and false count, and a quoted string "true" passes too. Anything
 * else, including 1, gives null.
 */
fun JsonElement?.flag() = (this as? JsonPrimitive)?.content?.let {
    when (it) { "true" -> true; "false" -> false; else -> null }
}
fun JsonObject.str(k: String): String? = this[k].text()
/**
 * Truncates toward zero, so 2.9 becomes 2. A missing key gives null.
 */
fun JsonObject.int(k: String): Int? = this[k].num()?.toInt()

/**
 * Client for the OVH API.
 *
 * Every authenticated request says which application is calling (the ak), which consumer key, when
 * it was made, and a signature made with the secret; the secret itself is never sent. The time in
 * the signature is OVH's: its offset from [clock] is read from OVH once and then kept.
 */

class OvhApi(
    private val crypto: Crypto,
    private val http: Http,
    val endpoint: String,
    private val keys: OvhKeys?,
    private val clock: () -> Long,
) {
    // Holds the raw status and body. Parsing waits until a caller asks for it.
    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        /**
         * A body that cannot be parsed gives null rather than an exception, so callers can chain
         * obj() or arr() and treat it like a missing field.
         */
        fun json(): JsonElement? = try {
            Json.parseToJsonElement(body)
        } catch (e: Exception) {
            null
        }
        /** What OVH says went wrong, if it said. */
        fun message(): String? = json().obj()?.str("message")
    }

    /** Seconds between OVH's clock and [clock], once known. */
    private var skewSec: Long? = null

    private val base get() = Ovh.api(endpoint)

    /** RFC 3986 percent-encoding of the UTF-8 bytes of [v]. */
    private fun enc(v: String): String {
        // The RFC 3986 unreserved characters. Every other byte, including each byte of a multibyte
        // character, becomes %XX in uppercase hex. A space becomes %20, and "é" (UTF-8 C3 A9)
        // becomes %C3%A9.
        val keep = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"
        return buildString {
            for (b in v.encodeToByteArray()) {
                // The mask turns the signed byte into 0..255. Without it, bytes of 0x80 and above
                // would be negative and would index the hex table out of range. Such bytes also
                // map to chars outside keep, so they are always escaped.
                val ch = b.toInt() and 0xFF
                val c = ch.toChar()
                if (c in keep) append(c) else append('%').append("0123456789ABCDEF"[ch shr 4]).append("0123456789ABCDEF"[ch and 0xF])
            }
        }
    }

    /** What time OVH thinks it is, in seconds. The offset is fetched once, when a signature first needs it. */
    private fun serverTime(): Long {
        // Once known, the time is local seconds plus the offset. A clock of 10_500 ms with an
        // offset of 3 gives 13.
        skewSec?.let { return clock() / 1000 + it }
        val r = http.get("$base/auth/time")
        if (r.code != 200) throw Ovh.Failure(r.code, "OVH time ${r.code}")
        // A non-numeric body throws before skewSec is set, so the next signed call asks OVH again.
        val t = r.body.trim().toLongOrNull() ?: throw Ovh.Failure(0, "OVH gave a time this app does not understand")
        // OVH time minus local seconds. The value is negative when the local clock runs ahead.
        skewSec = t - clock() / 1000
        return t
    }

    /**
     * One call, signed when [auth] is set. `query` is part of the signed URL, which is why its values
     * go through [enc].
     */
    fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        auth: Boolean = true,
        query: Map<String, String> = emptyMap(),
    ): Reply {
        // Keys are required even for unsigned calls, because the application key is always sent.
        val k = keys ?: throw Ovh.Failure(0, "OVH is not connected")
        // Only values are encoded, and they are joined in the map's iteration order. The resulting
        // string is part of what gets signed, so encoding must happen before the signature is
        // made.
        val q = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val url = "$base$path$q"
        // The body is serialised once, so the signed text and the sent text are the same string.
        // With no body, the empty string is signed and sent.
        val text = body?.toString() ?: ""
        val headers = mutableMapOf("X-Ovh-Application" to k.ak)
        if (auth) {
            // A blank consumer key is refused before any time request is made. Unsigned calls need
            // only the application key.
            if (k.ck.isBlank()) throw Ovh.Failure(0, "OVH is not connected")
            // serverTime may itself make an HTTP request and may throw Ovh.Failure.
            val ts = serverTime().toString()
            headers["X-Ovh-Consumer"] = k.ck
            headers["X-Ovh-Timestamp"] = ts
            headers["X-Ovh-Signature"] = Ovh.signature(crypto, k.secret, k.ck, method, url, text, ts)
        }
        // Bodiless calls such as reboot carry no Content-Type.
        if (body != null) headers["Content-Type"] = "application/json"
        // The reply is returned whatever its status; callers decide through need or their own
        // checks.
        val r = http.request(method, url, headers, text)
        return Reply(r.code, r.body)
    }

    private fun get(path: String, query: Map<String, String> = emptyMap()): Reply = call("GET", path, query = query)
    // The message reads "<what>: <OVH message>". When OVH gave no message it falls back to the
    // code, as in "Asking OVH who you are: OVH answered 500".
    private fun need(r: Reply, what: String): Reply {
        if (!r.ok) throw Ovh.Failure(r.code, "$what: ${r.message() ?: "OVH answered ${r.code}"}")
        return r
    }

    // -- Connection --

    fun me(): String =
        need(get("/me"), "Asking OVH who you are").json().obj()?.str("nichandle")
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")

    /**
     * The one call that does not want a signature: there is no consumer key to sign with yet, because
     * the point of the call is to get one approved. The application key still identifies the
     * application to OVH.
     */
    fun requestCredential(rules: List<OvhRights.Rule>): ConsumerRequest {
        // One access rule per entry, in the given order. Duplicates are not removed here.
        val body = buildJsonObject {
            putJsonArray("accessRules") {
                rules.forEach { r ->
                    addJsonObject { put("method", r.method); put("path", r.path) }
                }
            }
        }
        // With auth off, no timestamp is fetched and no consumer key is needed, but keys must
        // still be present.
        val r = need(call("POST", "/auth/credential", body, auth = false), "OVH would not start the connection")
        val o = r.json().obj() ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // Both fields are required; a missing one throws with code 0. The consumer key is usable
        // only after someone approves it at the validation address.
        return ConsumerRequest(
            consumerKey = o.str("consumerKey") ?: throw Ovh.Failure(0, "OVH gave no key"),
            validationUrl = o.str("validationUrl") ?: throw Ovh.Failure(0, "OVH gave no address to approve it at"),
        )
    }

    /** A 401 or 403 is read as a credential still waiting for approval, not as trouble. */
    fun currentCredential(): CredentialInfo {
        val r = get("/auth/currentCredential")
        // The placeholder has no rules, expiration or last use.
        if (r.code == 401 || r.code == 403) return CredentialInfo("pendingValidation", emptyList(), null, null)
        need(r, "OVH would not say if it is connected")
        val o = r.json().obj() ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // A missing status reads as "unknown", and each rule is rendered as "METHOD path".
        return CredentialInfo(
            status = o.str("status") ?: "unknown",
            rules = o["rules"].arr()?.mapNotNull { e ->
                e.obj()?.let { "${it.str("method")} ${it.str("path")}" }
            } ?: emptyList(),
            expiration = o.str("expiration"),
            lastUse = o.str("lastUse"),
        )
    }

    /** Forget the credential; where OVH cannot delete it (404 or 405), log it out instead. */
    fun deleteCredential() {
        val r = call("DELETE", "/auth/currentCredential")
        // Any error other than 404 or 405 throws right away. Those two fall back to POST
        // /auth/logout, whose own failure throws in turn.
        if (r.code != 404 && r.code != 405) need(r, "OVH would not disconnect")
        else need(call("POST", "/auth/logout"), "OVH would not disconnect")
    }

    // -- Cloud servers --

    fun vpsNames(): List<String> =
        (need(get("/vps"), "OVH would not list your servers").json().arr() ?: emptyList()).mapNotNull { it.text() }

    // Only the main description is required. The IP, datacentre, service and billing lookups are
    // each optional.
    fun vps(name: String): OvhVps {
        val o = need(get("/vps/$name"), "OVH would not describe $name").json().obj()
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val model = o["model"].obj()
        // The lookups below are optional: a failed one leaves its fields empty.
        val ips = (runCatching { get("/vps/$name/ips") }.getOrNull()?.takeIf { it.ok }?.json().arr() ?: emptyList())
            .mapNotNull { it.text() }
        // The first entry with exactly three dots is taken as IPv4. Otherwise the first address of
        // any kind is used, and null when the list is empty. A list with an IPv6 address followed
        // by an IPv4 address yields the IPv4 one.
        val ipv4 = ips.firstOrNull { ip -> ip.count { it == '.' } == 3 } ?: ips.firstOrNull()
        val dc = runCatching { get("/vps/$name/datacenter") }.getOrNull()?.takeIf { it.ok }?.json().obj()
        val info = runCatching { get("/vps/$name/serviceInfos") }.getOrNull()?.takeIf { it.ok }?.json().obj()
        val sid = info?.get("serviceId")?.text()
        // The serviceId from serviceInfos leads to /services/<id> for billing. A gap anywhere in
        // that chain leaves pricing null.
        val service = sid?.let { runCatching { get("/services/$it") }.getOrNull()?.takeIf { r -> r.ok }?.json() }
        val pricing = service.obj()?.get("billing").obj()?.get("pricing").obj()
        val netbootMode = o.str("netbootMode")
        // take(10) keeps the leading YYYY-MM-DD of an ISO date-time.
        val expiration = info?.str("expiration")?.take(10)
        // The interval is either a number of months or a period such as "P1M".
        val intervalMonths = pricing?.get("interval")?.num()?.toInt()
            ?: pricing?.str("interval")?.removePrefix("P")?.removeSuffix("M")?.toIntOrNull()
        // For RAM, memoryLimit is read as MB, and model memory is multiplied by 1024 to match. A
        // value of 512 or more is divided down to GB; smaller values are kept as they are. 2048
        // gives 2, model memory 4 gives 4096 and then 4, and 1536 gives 1. The last three
        // positional arguments are price value, currency and interval months.
        return OvhVps(
            serviceName = name,
            displayName = o.str("displayName")?.takeIf { it.isNotBlank() } ?: name,
            state = o.str("state") ?: "unknown",
            ip = ipv4,
            planName = model?.str("name") ?: o.str("offerType") ?: "VPS",
            vcore = o.int("vcore") ?: model?.int("vcore"),
            ramGb = (o.int("memoryLimit") ?: model?.int("memory")?.times(1024))?.let { mb -> if (mb >= 512) mb / 1024 else mb },
            diskGb = model?.int("disk"),
            datacentre = dc?.let {
                // Gives "longName, COUNTRY", falling back to name. If both are missing, the empty
                // join becomes null through takeIf.
                listOfNotNull(it.str("longName") ?: it.str("name"), it.str("country")?.uppercase())
                    .joinToString(", ")
            }?.takeIf { it.isNotBlank() },
            expires = expiration,
            autoRenew = info?.get("renew").obj()?.get("automatic").flag(),
            netboot = netbootMode,
            pricing?.get("price").obj()?.num("value"),
            pricing?.get("price").obj()?.str("currencyCode"),
            intervalMonths,
        )
    }

    // These three calls return nothing, and no task is followed.
    fun reboot(name: String) { need(call("POST", "/vps/$name/reboot"), "OVH would not restart $name") }
    fun start(name: String) { need(call("POST", "/vps/$name/start"), "OVH would not start $name") }
    fun stop(name: String) { need(call("POST", "/vps/$name/stop"), "OVH would not stop $name") }

    fun setNetboot(name: String, mode: String) {
        // The mode is passed exactly as given.
        need(call("PUT", "/vps/$name", buildJsonObject { put("netbootMode", mode) }),
            "OVH would not change how $name starts")
    }

    /** Ids with names. The ids are what [rebuild] wants; a name that cannot be read falls back to its id. */
    fun images(name: String): List<Pair<String, String>> =
        (need(get("/vps/$name/images/available"), "OVH would not list the systems it can install").json().arr() ?: emptyList())
            .mapNotNull { it.text() }
            .map { id ->
                id to (runCatching { get("/vps/$name/images/available/$id") }.getOrNull()?.takeIf { it.ok }?.json()
                    .obj()?.str("name") ?: id)
            }

    fun rebuild(name: String, imageId: String, publicKey: String): Long {
        val body = buildJsonObject {
            put("imageId", imageId)
            // Trimming removes the trailing newline that public key files usually end with.
            put("publicSshKey", publicKey.trim())
            // Access is by the key; OVH is asked not to send a password.
            put("doNotSendPassword", true)
        }
        val r = need(call("POST", "/vps/$name/rebuild", body), "OVH would not reinstall $name")
        // The task id is read from "id", and a quoted number is accepted. This id is what
        // taskState polls.
        return r.json().obj()?.get("id").num()?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")
    }

    // The "state" field is read, and its absence gives "unknown".
    fun taskState(name: String, id: Long): String =
        need(get("/vps/$name/tasks/$id"), "OVH would not report on the task").json().obj()?.str("state") ?: "unknown"

    // -- Dedicated servers --

    fun dedicatedNames(): List<String> =
        (need(get("/dedicated/server"), "OVH would not list your dedicated servers").json().arr() ?: emptyList())
            .mapNotNull { it.text() }

    /** A size in GB, from OVH's value and unit. */
    private fun JsonElement?.sizeGb(): Long? {
        // Units are decimal. 2 TB gives 2000, and 512 MB gives 0 after truncation. An absent or
        // unknown unit is taken as GB already.
        val o = obj() ?: return null
        val v = o["value"].num() ?: return null
        return when (o.str("unit")?.lowercase()) {
            "tb" -> (v * 1_000).toLong()
            "mb" -> (v / 1_000).toLong()
            "kb" -> (v / 1_000_000).toLong()
            else -> v.toLong()
        }
    }

    /** A speed in Mbps, from OVH's value and unit. */
    private fun JsonElement?.mbps(): Long? {
        // 10 Gbps gives 10000, and 500 kbps truncates to 0. Any other unit is taken as Mbps.
        val o = obj() ?: return null
        val v = o["value"].num() ?: return null
        return when (o.str("unit")?.lowercase()) {
            "gbps" -> (v * 1_000).toLong()
            "kbps" -> (v / 1_000).toLong()
            else -> v.toLong()
        }
    }

    fun dedicated(name: String): OvhDedicated {
        val o = need(get("/dedicated/server/$name"), "OVH would not describe $name").json().obj()
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // serviceInfos is optional and feeds only expires and autoRenew.
        val svc = runCatching { get("/dedicated/server/$name/serviceInfos") }.getOrNull()?.takeIf { it.ok }?.json().obj()
        return OvhDedicated(
            serviceName = name,
            ip = o.str("ip"),
            datacentre = o.str("datacenter"),
            os = o.str("os"),
            state = o.str("state") ?: "unknown",
            powerState = o.str("powerState"),
            bootId = o["bootId"].num()?.toLong(),
            rescueMail = o.str("rescueMail"),
            rescueSshKey = o.str("rescueSshKey"),
            monitoring = o["monitoring"].flag(),
            range = o.str("commercialRange"),
            rootDevice = o.str("rootDevice"),
            reverse = o.str("reverse"),
            expires = svc?.str("expiration")?.take(10),
            autoRenew = svc?.get("renew").obj()?.get("automatic").flag(),
        )
    }

    fun dedicatedHardware(name: String): OvhDedicatedHardware {
        val o = need(get("/dedicated/server/$name/specifications/hardware"), "OVH would not describe the hardware of $name").json().obj()
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // Totals are per-processor values times numberOfProcessors, which counts as 1 when
        // missing. 8 cores per processor with 2 processors gives 16. With coresPerProcessor
        // missing, cores is null.
        return OvhDedicatedHardware(
            // OVH reports per processor; these are totals.
            cores = o.int("coresPerProcessor")?.times(o.int("numberOfProcessors") ?: 1),
            threads = o.int("threadsPerProcessor")?.times(o.int("numberOfProcessors") ?: 1),
            processors = o.int("numberOfProcessors"),
            cpuName = o.str("processorName"),
            ramGb = o["memorySize"].sizeGb(),
            bootMode = o.str("bootMode"),
            description = o.str("description"),
            diskGroups = o["diskGroups"].arr()?.mapNotNull { it.obj() }?.map { g ->
                OvhDiskGroup(
                    groupId = g.int("diskGroupId") ?: 0,
                    count = g.int("numberOfDisks") ?: 0,
                    sizeGb = g["diskSize"].sizeGb(),
                    kind = g.str("diskType"),
                    raidController = g.str("raidController"),
                    defaultRaid = g.str("defaultHardwareRaidType"),
                    description = g.str("description"),
                )
            } ?: emptyList(),
        )
    }

    fun dedicatedNetwork(name: String): OvhDedicatedNetwork {
        val o = need(get("/dedicated/server/$name/specifications/network"), "OVH would not describe the network of $name").json().obj()
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // Only the routing.ipv4 object is read for addresses.
        val v4 = o["routing"].obj()?.get("ipv4").obj()
        return OvhDedicatedNetwork(
            linkMbps = o["connection"].mbps(),
            internetMbps = o["bandwidth"].obj()?.get("OvhToInternet").mbps(),
            ip = v4?.str("ip"),
            gateway = v4?.str("gateway"),
            network = v4?.str("network"),
            vrackMbps = o["vrack"].obj()?.get("bandwidth").mbps(),
        )
    }

    /** The boot ids of [type] that OVH offers; read each time, not remembered. */
    fun dedicatedBootIds(name: String, type: String): List<Long> =
        need(get("/dedicated/server/$name/boot", mapOf("bootType" to type)), "OVH would not list how $name can start")
            .json().arr()?.mapNotNull { it.num()?.toLong() } ?: emptyList()

    // Unlike most describers, a non-object answer does not throw here; it gives null to null.
    fun dedicatedBoot(name: String, bootId: Long): Pair<String?, String?> {
        val o = need(get("/dedicated/server/$name/boot/$bootId"), "OVH would not describe a way to start $name").json().obj()
        return o?.str("kernel") to o?.str("description")
    }

    /** Where OVH starts the machine from next. */
    fun setDedicatedBoot(name: String, bootId: Long) {
        // The new boot id takes effect on the next restart, for example through rebootDedicated.
        need(call("PUT", "/dedicated/server/$name", buildJsonObject { put("bootId", bootId) }),
            "OVH would not change how $name starts")
    }

    /** The SSH key OVH puts into the rescue system of this server. */
    fun setDedicatedRescueKey(name: String, publicKey: String) {
        need(call("PUT", "/dedicated/server/$name", buildJsonObject { put("rescueSshKey", publicKey.trim()) }),
            "OVH would not save the rescue key for $name")
    }

    /** Restarts into whatever boot is set, and returns OVH's task id. */
    fun rebootDedicated(name: String): Long {
        val r = need(call("POST", "/dedicated/server/$name/reboot"), "OVH would not restart $name")
        // Dedicated servers report "taskId", where VPS rebuild reports "id".
        return r.json().obj()?.get("taskId").num()?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")
    }

    /** Task ids, only those with [status] when one is given. */
    fun dedicatedTaskIds(name: String, status: String? = null): List<Long> {
        // status is sent as a query parameter, so it is encoded and signed in call.
        val q = if (status == null) emptyMap() else mapOf("status" to status)
        return need(get("/dedicated/server/$name/task", q), "OVH would not list the tasks of $name")
            .json().arr()?.mapNotNull { it.num()?.toLong() } ?: emptyList()
    }

    // Dedicated tasks report "status", where VPS tasks report "state".
    fun dedicatedTaskState(name: String, id: Long): String =
        need(get("/dedicated/server/$name/task/$id"), "OVH would not report on the task").json().obj()?.str("status") ?: "unknown"

    /** What OVH will install here, by name. */
    fun dedicatedTemplates(name: String): List<String> {
        val r = need(get("/dedicated/server/$name/install/compatibleTemplates"), "OVH would not list the systems it can install")
        // Only the "ovh" list in the answer is read; any other groups are ignored.
        return r.json().obj()?.get("ovh").arr()?.mapNotNull { it.text() } ?: emptyList()
    }

    /**
     * Reinstall the operating system from [template], with [publicKey] for access.
     *
     * With `softwareRaid`, the disks are laid out as `/boot` and `/`, both at that raidLevel.
     */
    fun reinstallDedicated(
        name: String,
        template: String,
        publicKey: String,
        hostname: String? = null,
        softwareRaid: Int? = null,
    ): Long {
        val body = buildJsonObject {
            put("operatingSystem", template)
            putJsonObject("customizations") {
                put("sshKey", publicKey.trim())
                // A null or blank hostname leaves the key out entirely.
                if (!hostname.isNullOrBlank()) put("hostname", hostname)
            }
            // With no softwareRaid, the body has no storage key, and the layout is left to OVH.
            if (softwareRaid != null) {
                putJsonArray("storage") {
                    addJsonObject {
                        putJsonObject("partitioning") {
                            putJsonArray("layout") {
                                // Both partitions share the same raidLevel and ext4. /boot is sent
                                // with size 1024 and / with size 0.
                                addJsonObject { put("mountPoint", "/boot"); put("fileSystem", "ext4"); put("size", 1024); put("raidLevel", softwareRaid) }
                                addJsonObject { put("mountPoint", "/"); put("fileSystem", "ext4"); put("size", 0); put("raidLevel", softwareRaid) }
                            }
                        }
                    }
                }
            }
        }
        val r = need(call("POST", "/dedicated/server/$name/reinstall", body), "OVH would not reinstall $name")
        // The task id is read as in rebootDedicated.
        return r.json().obj()?.get("taskId").num()?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")
    }

    // -- Bills --

    fun bills(limit: Int = 3): List<OvhBill> {
        // Ids are sorted as strings, greatest first, and the first limit are kept. A limit of 0
        // gives an empty list, and a negative limit makes take throw IllegalArgumentException.
        val ids = (need(get("/me/bill"), "OVH would not list your bills").json().arr() ?: emptyList())
            .mapNotNull { it.text() }.sortedDescending().take(limit)
        return ids.map { id ->
            val o = runCatching { get("/me/bill/$id") }.getOrNull()?.takeIf { it.ok }?.json().obj()
            OvhBill(
                id = id,
                date = o?.str("date")?.take(10),
                amount = o?.get("priceWithTax").obj()?.str("text"),
            )
        }
    }

    // -- Buying --

    fun createCart(subsidiary: String): String {
        // The subsidiary code is sent as given, and the returned cartId is needed by every later
        // basket call.
        val r = need(call("POST", "/order/cart", buildJsonObject { put("ovhSubsidiary", subsidiary) }),
            "OVH would not start an order")
        return r.json().obj()?.str("cartId") ?: throw Ovh.Failure(0, "OVH gave no basket")
    }

    /** Attaches the basket to the account. */
    fun assignCart(cartId: String) {
        need(call("POST", "/order/cart/$cartId/assign"), "OVH would not attach the order to your account")
    }

    /** Returns the item id OVH gave the server in the basket. */
    fun addVps(cartId: String, planCode: String, duration: String, pricingMode: String): String {
        val body = buildJsonObject {
            put("planCode", planCode)
            put("duration", duration)
            put("pricingMode", pricingMode)
            // Quantity is always 1.
            put("quantity", 1)
        }
        val r = need(call("POST", "/order/cart/$cartId/vps", body), "OVH would not add that server to the order")
        // The item id is read through text(), so a numeric id comes back as its digits. addOption
        // turns those digits back into a number.
        return r.json().obj()?.str("itemId") ?: throw Ovh.Failure(0, "OVH gave no item")
    }

    fun addOption(cartId: String, itemId: String, planCode: String, duration: String, pricingMode: String) {
        val body = buildJsonObject {
            // A numeric item id is sent as a number, anything else as text.
            val n = itemId.toLongOrNull()
            // "123" is sent as the number 123, and "abc" as the string "abc".
            if (n != null) put("itemId", n) else put("itemId", itemId)
            put("planCode", planCode)
            put("duration", duration)
            put("pricingMode", pricingMode)
            put("quantity", 1)
        }
        need(call("POST", "/order/cart/$cartId/vps/options", body), "OVH would not add an option to the order")
    }

    fun configure(cartId: String, itemId: String, label: String, value: String) {
        val body = buildJsonObject {
            put("label", label)
            put("value", value)
        }
        need(call("POST", "/order/cart/$cartId/item/$itemId/configuration", body), "OVH would not accept $label")
    }

    fun previewCheckout(cartId: String): CartPreview {
        val r = need(get("/order/cart/$cartId/checkout"), "OVH would not price the order")
        val o = r.json().obj() ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val p = o["prices"].obj()
        // Reads prices.<k> as an object, or null when either level is missing.
        fun money(k: String) = p?.get(k).obj()
        // Currency is taken from withTax, falling back to withoutTax. Only contracts that have
        // both a name and a URL are kept.
        return CartPreview(
            withoutTax = money("withoutTax")?.num("value"),
            withTax = money("withTax")?.num("value"),
            tax = money("tax")?.num("value"),
            currency = money("withTax")?.str("currencyCode") ?: money("withoutTax")?.str("currencyCode"),
            withTaxText = money("withTax")?.str("text"),
            contracts = o["contracts"].arr()?.mapNotNull { c ->
                c.obj()?.let { (it.str("name") ?: return@mapNotNull null) to (it.str("url") ?: return@mapNotNull null) }
            } ?: emptyList(),
        )
    }

    /** This is where money moves: the order is paid with the preferred payment method. */
    fun checkout(cartId: String): CheckoutResult {
        val body = buildJsonObject {
            // Payment is taken at once with the preferred method, and the withdrawal period is not
            // waived.
            put("autoPayWithPreferredPaymentMethod", true)
            put("waiveRetractationPeriod", false)
        }
        val r = need(call("POST", "/order/cart/$cartId/checkout", body), "OVH would not place the order")
        val o = r.json().obj()
        // orderId is read through text(), so a numeric or a string id both give text.
        return CheckoutResult(orderId = o?.get("orderId").text(), url = o?.str("url"))
    }

    fun deleteCart(cartId: String) {
        // runCatching swallows exceptions from call, and the reply's status is not checked either.
        runCatching { call("DELETE", "/order/cart/$cartId") } // A failure here is ignored.
    }

    // -- Resizing --

    fun upgradeOptions(name: String): List<OvhUpgradeOption> {
        // An error status throws, but a 2xx answer that is not an array gives an empty list.
        val list = need(get("/order/upgrade/vps/$name"), "OVH would not list the sizes $name can move to").json().arr()
            ?: return emptyList()
        return list.mapNotNull { e ->
            val o = e.obj() ?: return@mapNotNull null
            val code = o.str("planCode") ?: return@mapNotNull null
            val monthly = o["prices"].arr()?.mapNotNull { it.obj() }
                ?.firstOrNull { (it.str("duration") ?: "P1M") == "P1M" || it.int("interval") == 1 }
            val price = monthly?.get("price").obj()
            OvhUpgradeOption(
                planCode = code,
                productName = o.str("productName"),
                monthly = price?.num("value"),
                currency = price?.str("currencyCode"),
            )
        }
    }

    /** Prices a resize without ordering it. */
    fun previewUpgrade(name: String, planCode: String): CartPreview {
        // quantity travels in the query, so it is encoded and signed along with the URL.
        val r = need(get("/order/upgrade/vps/$name/$planCode", mapOf("quantity" to "1")), "OVH would not price that change")
        // Prices are read from an "order" object when the answer has one, and from the top level
        // otherwise. The body is parsed twice.
        val o = r.json().obj()?.get("order").obj() ?: r.json().obj()
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val p = o["prices"].obj()
        fun money(k: String) = p?.get(k).obj()
        return CartPreview(
            withoutTax = money("withoutTax")?.num("value"),
            withTax = money("withTax")?.num("value"),
            tax = money("tax")?.num("value"),
            currency = money("withTax")?.str("currencyCode") ?: money("withoutTax")?.str("currencyCode"),
            withTaxText = money("withTax")?.str("text"),
            contracts = o["contracts"].arr()?.mapNotNull { c -> c.obj()?.let { (it.str("name") ?: return@mapNotNull null) to (it.str("url") ?: return@mapNotNull null) } } ?: emptyList(),
        )
    }

    /** Orders the resize, paid with the preferred payment method. */
    fun orderUpgrade(name: String, planCode: String): CheckoutResult {
        val body = buildJsonObject {
            put("quantity", 1)
            put("autoPayWithPreferredPaymentMethod", true)
        }
        val r = need(call("POST", "/order/upgrade/vps/$name/$planCode", body), "OVH would not change the size")
        // The order is located the same way as in previewUpgrade before orderId and url are read.
        val o = r.json().obj()?.get("order").obj() ?: r.json().obj()
        return CheckoutResult(orderId = o?.get("orderId").text(), url = o?.str("url"))
    }

    // A member extension used by vps, previewCheckout and previewUpgrade to read numeric price
    // fields such as "value".
    private fun JsonObject.num(k: String): Double? = this[k].num()
}
