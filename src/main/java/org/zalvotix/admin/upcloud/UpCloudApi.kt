package org.zalvotix.admin.upcloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.platform.Http

// UpCloudApi: calls against UpCloud's api v1.3 — the account, the prices, the zones, the plans, the
// templates and the servers (list, describe, order, power, delete, detach and attach disks, remote screen).
//
// Everything goes through the Http seam.
//
class UpCloudApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    // The waiting loops ask this to sleep before the next look. Injectable so a test need not really wait.
    private val sleep: (Long) -> Unit = { Thread.sleep(it) }
) {

    companion object {
        const val API = "https://api.upcloud.com/1.3"

        // Where a person reads UpCloud's terms and prices.
        const val TERMS_URL: String = "https://upcloud.com/terms-and-conditions"
        const val PRICES_URL: String = "https://upcloud.com/pricing"

        // The currency the prices are read in.
        const val CURRENCY: String = "EUR"

        // UpCloud's hourly price times this gives the monthly number.
        const val HOURS_PER_MONTH: Int = 672

        // Servers whose hostname starts with this are helpers and are left out of the server list.
        const val HELPER_PREFIX: String = "lp-helper-"
    }

    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299

        /**
         * Returns null for an empty or non-JSON body. message() and errorCode() each parse the
         * body again.
         */
        fun json(): JsonObject? = try {
            Json.parseToJsonElement(body).obj()
        } catch (_: Exception) {
            null
        }

        // UpCloud answers { "error": { "error_code": "...", "error_message": "..." } }; both halves are
        // worth keeping, because the code tells a wrong token apart from a limit or missing credit.
        fun message(): String? = json()?.get("error").obj()?.str("error_message")
        fun errorCode(): String? = json()?.get("error").obj()?.str("error_code")
    }

    // Percent-encodes the UTF-8 bytes of v, leaving letters, digits and "-_.~" as they are.
    private fun enc(v: String): String = buildString {
        for (b in v.encodeToByteArray()) {
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            // c is the byte as 0..255, so every byte of a non-ASCII character falls outside these
            // ranges and is encoded. "é" becomes "%C3%A9" and a space becomes "%20".
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-_.~") {
                append(c.toChar())
            } else {
                append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
            }
        }
    }

    // One call. Errors are answers, not exceptions; need() turns them into failures where a step must succeed.
    fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String> = emptyMap()): Reply {
        // A bearer token is the whole of UpCloud's authentication. Only the query values are encoded.
        val q = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        val headers = LinkedHashMap<String, String>()
        headers["Authorization"] = "Bearer $token"
        headers["Accept"] = "application/json"
        // Content-Type is set only when there is a body. start() sends "{}" and so gets one too.
        if (body != null) headers["Content-Type"] = "application/json"
        // trimEnd keeps a base ending in "/" from doubling the slash. Without a body an empty
        // string is sent.
        val r = http.request(method, base.trimEnd('/') + path + q, headers, body?.toString() ?: "")
        return Reply(r.code, r.body)
    }

    // Every step that has to succeed is taken through this: an answer other than "yes" ends it here,
    // in words a person can act on.
    private fun need(r: Reply, what: String): Reply {
        if (r.ok) return r
        val code = r.errorCode().orEmpty()
        val why = when {
            r.code == 401 -> "UpCloud does not accept this token"
            r.code == 402 || code == "INSUFFICIENT_CREDITS" ->
                "the account has no credit left. Add credit or a payment method in the UpCloud panel, then try again"
            r.code == 429 -> "too many requests, wait a minute and try again"
            code == "SERVER_RESOURCES_UNAVAILABLE" ->
                // Capacity, not money and not a wrong token: this plan and this place, right now.
                "that size is not available in this place right now. Pick another place or plan"
            // These come after 401 and 402, so a bad token or missing credit wins over a limit
            // code. 403 is tested only after them, so a 403 that carries a limit code reads as a
            // limit.
            code.endsWith("_LIMIT_REACHED") || code.contains("QUOTA") || code == "RESOURCE_LIMIT_REACHED" -> {
                val says = r.message() ?: code
                "the account's limit is reached ($says). Ask UpCloud to raise it"
            }
            r.code == 403 -> r.message() ?: "this token may not do that"
            else -> r.message() ?: "UpCloud answered ${r.code}"
        }
        // The same test as the credit branch above, so the panel page goes only with that
        // sentence.
        val page = if (r.code == 402 || code == "INSUFFICIENT_CREDITS") "https://hub.upcloud.com/" else null
        throw UpCloudFailure(r.code, "$what: $why", page)
    }

    // A missing outer or inner field gives an empty list. Entries that are not objects are
    // dropped.
    private fun items(j: JsonObject?, outer: String, inner: String): List<JsonObject> =
        j?.get(outer).obj()?.get(inner).arr().orEmpty().mapNotNull { it.obj() }

    // Fails unless UpCloud accepts the token.
    fun check() {
        need(call("GET", "/account"), "UpCloud would not answer")
    }

    fun account(): UpCloudAccount {
        val a = need(call("GET", "/account"), "UpCloud would not describe the account").json()
            ?.get("account").obj()
            ?: throw UpCloudFailure(0, "UpCloud gave an answer this app does not understand")
        val lim = a["resource_limits"].obj()
        return UpCloudAccount(
            username = a.str("username").orEmpty(),
            credits = a["credits"].num(),
            coreLimit = lim?.int("cores"),
            memoryLimitMb = lim?.int("memory")
        )
    }

    fun zones(): List<UpCloudZone> =
        items(need(call("GET", "/zone"), "UpCloud would not list its places").json(), "zones", "zone")
            .filter { it.str("public") != "no" }
            .mapNotNull { z -> z.str("id")?.let { UpCloudZone(it, z.str("description").orEmpty()) } }

    fun plans(): List<UpCloudPlan> = items(
        need(call("GET", "/plan"), "UpCloud would not list its plans").json(), "plans", "plan"
    ).mapNotNull { p ->
        val name = p.str("name") ?: return@mapNotNull null
        // Plans with a GPU are left out.
        if ((p.str("gpu_amount")?.toIntOrNull() ?: 0) > 0) return@mapNotNull null
        val cores = p.int("core_number") ?: return@mapNotNull null
        val mem = p.int("memory_amount") ?: return@mapNotNull null
        // A plan without storage_size gets 0, and one without a tier gets "maxiops".
        UpCloudPlan(name, cores, mem, p.int("storage_size") ?: 0, p.str("storage_tier") ?: "maxiops")
    }.sortedWith(
        compareBy<UpCloudPlan> { it.memoryMb }.thenBy { it.cores }
    )

    // What each plan costs a month per zone, worked out here from UpCloud's hourly price list.
    fun monthlyPrices(): Map<String, Map<String, Double>> {
        // LinkedHashMap keeps zones and plans in the order UpCloud lists them.
        val out = LinkedHashMap<String, LinkedHashMap<String, Double>>()
        for (z in items(need(call("GET", "/price"), "UpCloud would not list its prices").json(), "prices", "zone")) {
            val name = z.str("name") ?: continue
            val plans = LinkedHashMap<String, Double>()
            // The key minus the prefix is the plan name, so the result reads zone name → plan name
            // → monthly price in CURRENCY.
            for ((k, v) in z) if (k.startsWith("server_plan_")) {
                // A plan without a price is skipped, not stored as zero. 672 is 28 days of 24
                // hours. Example: 1.5 cents an hour × 672 = 1008 cents, so 10.08 a month.
                // Math.rint rounds a half cent to the even cent.
                val hour = v.obj()?.get("price").num() ?: continue
                // The hourly price is in cents; the month is rounded to a cent.
                plans[k.removePrefix("server_plan_")] = Math.rint(hour * HOURS_PER_MONTH) / 100.0
            }
            out[name] = plans
        }
        return out
    }

    // The Debian version number in a template's title, if it names one.
    private fun versionOf(title: String): Int? =
        Regex("(?i)debian\\D*(\\d+)").find(title)?.groupValues?.get(1)?.toIntOrNull()

    fun debianTemplates(): List<UpCloudTemplate> {
        return items(
            need(
                call("GET", "/storage/template", query = emptyMap()),
                "UpCloud would not list the systems it can install"
            ).json(),
            "storages", "storage"
        ).mapNotNull { s ->
            val title = s.str("title") ?: return@mapNotNull null
            // The first number after "debian", in any case, is the version. "Debian GNU/Linux 12"
            // gives 12, and a title with no number there is dropped.
            if (versionOf(title) == null) return@mapNotNull null
            // A template that is not online installs nothing.
            if (s.str("state")?.let { it != "online" } == true) return@mapNotNull null
            val id = s.str("uuid") ?: return@mapNotNull null
            UpCloudTemplate(id, title, s.str("template_type"), s.str("state"))
        }.sortedWith(
            // Newest first.
            compareByDescending<UpCloudTemplate> { versionOf(it.title) }
                // At one version, cloud-init templates first.
                .thenByDescending { it.type == "cloud-init" }
        )
    }

    // The Debian to install: Debian 13 if offered, otherwise the newest from 12 up.
    fun debian(): UpCloudTemplate? =
        debianTemplates().filter { (versionOf(it.title) ?: 0) >= 12 }
            .let { usable -> usable.firstOrNull { versionOf(it.title) == 13 } ?: usable.firstOrNull() }

    private fun serverOf(s: JsonObject): UpCloudServer {
        val ips = s["ip_addresses"].obj()?.get("ip_address").arr().orEmpty().mapNotNull { it.obj() }
        // The first public IPv4 address, if any.
        val ip = ips.firstOrNull { it.str("access") == "public" && it.str("family") == "IPv4" }
            ?.str("address")?.ifBlank { null }
        val disks = s["storage_devices"].obj()?.get("storage_device").arr().orEmpty().mapNotNull { it.obj() }
            .map { d ->
                UpCloudDisk(
                    address = d.str("address").orEmpty(),
                    storage = d.str("storage").orEmpty(),
                    sizeGb = d.int("storage_size") ?: 0,
                    type = d.str("type") ?: "disk",
                    boot = d.str("boot_disk") == "1"
                )
            }
        return UpCloudServer(
            uuid = s.str("uuid").orEmpty(),
            title = s.str("title").orEmpty(),
            hostname = s.str("hostname").orEmpty(),
            state = s.str("state") ?: "unknown",
            ip = ip,
            plan = s.str("plan").orEmpty(),
            cores = s.int("core_number"),
            memoryMb = s.int("memory_amount"),
            zone = s.str("zone"),
            disks = disks,
            remoteAccess = s.str("remote_access_enabled") == "yes"
        )
    }

    // The account's servers, without the helpers.
    fun servers(): List<UpCloudServer> {
        return items(
            need(call("GET", "/server"), "UpCloud would not list your servers").json(),
            "servers", "server"
        ).mapNotNull { s ->
            val id = s.str("uuid") ?: return@mapNotNull null
            // The hostname is read from the list entry, so helpers are never described one by one.
            if (s.str("hostname").orEmpty().startsWith(HELPER_PREFIX)) return@mapNotNull null
            // GET /server/{uuid} adds what the list leaves out, such as the disks; if that read fails,
            // the list's own entry is used.
            try {
                // Every other server costs one more call, so n servers take n + 1 requests.
                server(id)
            } catch (_: Throwable) {
                serverOf(s)
            }
        }
    }

    fun server(id: String): UpCloudServer {
        val s = need(call("GET", "/server/${enc(id)}"), "UpCloud would not describe the server").json()
            ?.get("server").obj() ?: throw UpCloudFailure(0, "UpCloud gave an answer this app does not understand")
        return serverOf(s)
    }

    // Orders a server cloned from a template, reachable as root with the given SSH key. Returns its uuid.
    fun create(
        hostname: String,
        plan: String,
        zone: String,
        template: String,
        diskGb: Int,
        tier: String,
        sshKey: String,
        title: String = hostname
    ): String {
        val key = sshKey.trim()
        // After trimming, a key needs at least a type and a body separated by a space. A trailing
        // comment makes a third part and still passes.
        if (!(key.split(' ').size >= 2 &&
                (key.startsWith("ssh-") || key.startsWith("ecdsa-") || key.startsWith("sk-")))
        ) {
            throw UpCloudFailure(0, "That does not look like an SSH public key")
        }
        val body = buildJsonObject {
            putJsonObject("server") {
                put("zone", zone)
                put("title", title)
                put("hostname", hostname)
                put("plan", plan)
                put("firewall", "off")
                put("metadata", "yes")
                put("password_delivery", "none")
                put("timezone", "UTC")
                putJsonObject("storage_devices") {
                    putJsonArray("storage_device") {
                        addJsonObject {
                            put("action", "clone")
                            put("storage", template)
                            put("title", "$title disk")
                            put("size", diskGb)
                            put("tier", tier)
                        }
                    }
                }
                putJsonObject("networking") {
                    // One public interface with an IPv4 address.
                    putJsonObject("interfaces") {
                        putJsonArray("interface") {
                            addJsonObject {
                                put("type", "public")
                                putJsonObject("ip_addresses") {
                                    putJsonArray("ip_address") { addJsonObject { put("family", "IPv4") } }
                                }
                            }
                        }
                    }
                }
                // No password is created: the key is the way in.
                putJsonObject("login_user") {
                    put("username", "root")
                    put("create_password", "no")
                    putJsonObject("ssh_keys") { putJsonArray("ssh_key") { add(key) } }
                }
            }
        }
        val s = need(call("POST", "/server", body), "UpCloud would not take the order")
            .json()?.get("server").obj() ?: throw UpCloudFailure(0, "UpCloud gave no id for the new server")
        // Both a missing server object and a missing uuid end in the same sentence.
        return s.str("uuid") ?: throw UpCloudFailure(0, "UpCloud gave no id for the new server")
    }

    fun start(id: String) {
        need(call("POST", "/server/${enc(id)}/start", buildJsonObject { }), "UpCloud would not start the server")
    }

    fun stop(id: String, hard: Boolean = false) {
        val body = buildJsonObject {
            putJsonObject("stop_server") {
                put("stop_type", if (hard) "hard" else "soft")
                put("timeout", "60")
            }
        }
        need(call("POST", "/server/${enc(id)}/stop", body), "UpCloud would not switch the server off")
    }

    // A soft restart; if it has not happened after the timeout, the server is stopped hard.
    fun restart(id: String) {
        val body = buildJsonObject {
            putJsonObject("restart_server") {
                put("stop_type", "soft")
                put("timeout", "60")
                // "destroy" is the hard stop after the timeout.
                put("timeout_action", "destroy")
            }
        }
        need(call("POST", "/server/${enc(id)}/restart", body), "UpCloud would not restart the server")
    }

    // Deletes the server, and with withDisks also its storages and backups.
    fun delete(id: String, withDisks: Boolean) {
        val path = "/server/${enc(id)}"
        // Without withDisks, storages=0 is still sent, so the disks stay.
        val q = if (withDisks) mapOf("storages" to "1", "backups" to "delete") else mapOf("storages" to "0")
        need(call("DELETE", path, query = q), "UpCloud would not delete the server")
    }

    // Takes a disk off a server by its address.
    fun detach(server: String, address: String) {
        val body = buildJsonObject { putJsonObject("storage_device") { put("address", address) } }
        need(call("POST", "/server/${enc(server)}/storage/detach", body), "UpCloud would not detach the disk")
    }

    fun attach(server: String, storage: String, address: String, boot: Boolean) {
        val body = buildJsonObject {
            putJsonObject("storage_device") {
                put("type", "disk")
                put("address", address)
                put("storage", storage)
                put("boot_disk", if (boot) "1" else "0")
            }
        }
        need(call("POST", "/server/${enc(server)}/storage/attach", body), "UpCloud would not attach the disk")
    }

    fun storageState(id: String): String {
        val s = need(call("GET", "/storage/${enc(id)}"), "UpCloud would not describe the disk")
            .json()?.get("storage").obj()
        return s?.str("state") ?: "unknown"
    }

    // Switches the VNC remote screen on or off; the password is only sent when switching on.
    fun remoteAccess(id: String, on: Boolean, password: String? = null) {
        val body = buildJsonObject {
            putJsonObject("server") {
                put("remote_access_enabled", if (on) "yes" else "no")
                if (on) {
                    put("remote_access_type", "vnc")
                    // Switching on without a password sends none.
                    if (password != null) put("remote_access_password", password)
                }
            }
        }
        need(call("PUT", "/server/${enc(id)}", body), "UpCloud would not change the remote screen")
    }

    // Looks at the server until the condition holds, an error state ends it, or the ceiling is reached.
    fun waitServer(
        id: String, waitMs: Long, pollMs: Long, what: String, done: (UpCloudServer) -> Boolean
    ): UpCloudServer {
        var waited = 0L
        while (true) {
            val s = server(id)
            if (done(s)) return s
            // An error state ends the wait with a sentence instead of burning the whole ceiling.
            if (s.state == "error") throw UpCloudFailure(
                0,
                "UpCloud reports an error on the server while $what. Look at it in the UpCloud panel."
            )
            // The test is ">", and done() and the error state are checked before it, so the look
            // that crosses the ceiling still gets one chance to succeed.
            if (waited > waitMs) throw UpCloudFailure(
                0,
                "UpCloud has not finished $what: it is taking longer than expected. " +
                    "Check the server in the UpCloud panel."
            )
            sleep(pollMs)
            // waited counts only the sleeps, not the time spent asking, and grows by at least 1 so
            // a pollMs of 0 still ends. With waitMs 1000 and pollMs 300 the server is looked at
            // after 0, 300, 600, 900 and 1200 ms, and the failure comes on that fifth look.
            waited += maxOf(pollMs, 1L)
        }
    }

    fun waitStorageOnline(id: String, waitMs: Long, pollMs: Long) {
        var waited = 0L
        // An unreadable answer reads as "unknown" and keeps the loop going; only a failed call,
        // through need(), ends it early.
        while (storageState(id) != "online") {
            if (waited > waitMs) throw UpCloudFailure(
                0,
                "UpCloud has not finished moving the disk: it is taking longer than expected."
            )
            sleep(pollMs)
            waited += maxOf(pollMs, 1L)
        }
    }
}
