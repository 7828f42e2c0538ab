/*
 * Validates a user's credentials for one hosting, DNS, storage or VPN provider and turns the
 * outcome into a CheckResult with a message ready to show. check() looks the id up in
 * ProviderCatalogue, trims the entered values, stops at the first empty field, resolves the base
 * URL and then branches on the id. Most branches send one read request and pass the reply to
 * bearer(), which maps common status codes to shared messages. Njalla, Porkbun, Contabo, Namecheap
 * and Mullvad have their own handling. Any exception that escapes a branch becomes a single
 * connection-failure result.
 */
package org.zalvotix.admin.provider

import kotlin.io.encoding.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboKeys
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * Checks a provider's keys, with one read-only request where the provider offers one.
 */
object Connectors {

    /** Default base URLs, per provider id. */
    val defaultBases = mapOf(
        "desec"          to "https://desec.io/api/v1",
        "hetzner-cloud"  to "https://api.hetzner.cloud/v1",
        "upcloud"        to "https://api.upcloud.com/1.3",
        "digitalocean"   to "https://api.digitalocean.com/v2",
        "backblaze-b2"   to "https://api.backblazeb2.com/b2api/v3",
        "namecheap"      to "https://api.namecheap.com",
        "contabo"        to "https://api.contabo.com",
        "njalla"         to "https://njal.la/api/1/",
        "porkbun"        to "https://api.porkbun.com/api/json/v3",
        "hetzner-dns"    to "https://dns.hetzner.com/api/v1"
    )

    /**
     * @param id        provider id from ProviderCatalogue
     * @param http      the HTTP client to use
     * @param values    the field values, keyed by field key. Extra keys are ignored.
     * @param bases     overrides for defaultBases, per provider id
     */
    fun check(
        id: String,
        http: Http,
        values: Map<String, String>,
        bases: Map<String, String> = emptyMap()
    ): CheckResult {
        val info = ProviderCatalogue.byId(id)
            ?: return CheckResult(false, "${Brand.name} does not know that provider.")

        // Trimming first means a value of only spaces counts as empty in the field check below,
        // and stray spaces from pasting never reach a header or body.
        val v = values.mapValues { it.value.trim() }

        // Name the first field that is missing.
        info.fields.firstOrNull { v[it.key].isNullOrEmpty() }?.let {
            // Only the first empty field in catalogue order is named, so a label "Token" yields
            // "Fill in token first."
            return CheckResult(false, "Fill in ${it.label.replaceFirstChar { c -> c.lowercase() }} first.")
        }

        val base = (bases[id] ?: defaultBases[id] ?: "").trimEnd('/')

        // The catch at the end turns anything thrown in a branch into the "Couldn't reach" result.
        // That includes a failed !! and any Njalla or Contabo exception that the branch's own
        // catch does not match.
        return try {
            when (id) {

                "hetzner-cloud" -> bearer(
                    info, http.request("GET", "$base/servers?per_page=1", bearerHeaders(v["token"]!!), "")
                ) { "Hetzner accepts the token" }

                "hetzner-dns" -> bearer(
                    info, http.request(
                        "GET", "$base/zones?per_page=1",
                        mapOf("Auth-API-Token" to v["token"]!!, "Accept" to "application/json"), ""
                    )
                ) { r ->
                    val meta = (parse(r.body) as? JsonObject)?.get("meta") as? JsonObject
                    // The domain total is read from meta.pagination.total_entries. If any level is
                    // missing or not an object, n is null and the message has no count.
                    val n = (meta?.get("pagination") as? JsonObject)?.get("total_entries")
                        ?.jsonPrimitive?.intOrNull
                    "Hetzner DNS accepts the token" + (n?.let { " · ${count(n, "domain")}" } ?: "")
                }

                "desec" -> bearer(
                    info, http.request(
                        "GET", "$base/domains/",
                        mapOf("Authorization" to "Token ${v["token"]}", "Accept" to "application/json"), ""
                    )
                ) { r ->
                    val n = (parse(r.body) as? JsonArray)?.size
                    "deSEC accepts the token" + (n?.let { " · ${count(it, "domain")}" } ?: "")
                }

                "njalla" -> {
                    // The trimmed base goes to NjallaApi, so its paths are joined without the
                    // trailing slash.
                    val api = NjallaApi(http, v["token"]!!, base)
                    try {
                        // Either read may fail on its own; only both failing counts as a failure.
                        val domains = runCatching { api.domains().size }
                        val servers = runCatching { api.servers().size }
                        // When both reads fail, the domains exception is the one reported, because
                        // it is taken first.
                        val failure = domains.exceptionOrNull() ?: servers.exceptionOrNull()
                        // Only a rethrown NjallaFailure reaches the catch below; any other
                        // exception type goes to the outer catch as a connection failure.
                        if (domains.isFailure && servers.isFailure) throw failure!!
                        val bits = listOfNotNull(
                            domains.getOrNull()?.let { count(it, "domain") },
                            servers.getOrNull()?.let { count(it, "server") }
                        )
                        // With 3 domains and a failed server read, bits is ["3 domains"], giving
                        // "Njalla accepts the token · 3 domains".
                        CheckResult(true, "Njalla accepts the token · " + bits.joinToString(", "))
                    } catch (e: NjallaFailure) {
                        // Codes 500–599 get a retry hint. Every other code shows Njalla's own
                        // message, or a generic refusal when there is none.
                        CheckResult(
                            false,
                            when (e.code) {
                                in 500..599   -> "Njalla answered with an error (${e.code}). Try again in a little while."
                                else          -> e.message ?: "Njalla does not accept this token."
                            }
                        )
                    }
                }

                "digitalocean" -> bearer(
                    info, http.request("GET", "$base/account", bearerHeaders(v["token"]!!), "")
                ) { r ->
                    val status = (parse(r.body) as? JsonObject)?.get("account")
                        ?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
                    "DigitalOcean accepts the token" + if (status == "active") " · account active" else ""
                }

                "upcloud" -> bearer(
                    info, http.request("GET", "$base/account", bearerHeaders(v["token"]!!), "")
                ) { r ->
                    val user = (parse(r.body) as? JsonObject)?.get("account")
                        ?.jsonObject?.get("username")?.jsonPrimitive?.contentOrNull
                    "UpCloud accepts the token" + (user?.let { " · account $it" } ?: "")
                }

                "porkbun" -> {
                    // Porkbun wants both keys in the body and answers with a status field, so
                    // it does not fit bearer() below.
                    val r = http.request(
                        "POST", "$base/ping",
                        mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                        buildJsonObject {
                            // The keys travel in the JSON body, not in headers, and
                            // buildJsonObject escapes them as JSON strings.
                            put("apikey", v["apiKey"]!!)
                            put("secretapikey", v["secretKey"]!!)
                        }.toString()
                    )
                    // A body that is not a JSON object leaves reply null, and status is then null
                    // as well.
                    val reply = parse(r.body) as? JsonObject
                    val status = reply?.get("status")?.jsonPrimitive?.contentOrNull
                    // The order matters. A SUCCESS status wins whatever the HTTP code, and 429 is
                    // tested before the server-error case.
                    when {
                        status == "SUCCESS" -> CheckResult(true, "Porkbun accepts the keys")
                        // A 5xx whose body is JSON falls through to the wrong-keys message. A 502
                        // with an HTML page gives a null reply and so the error message.
                        r.code == 429 -> CheckResult(
                            false,
                            "Porkbun says too many requests. Wait a minute and try again."
                        )
                        // A server error without a JSON reply is not reported as a wrong key.
                        reply == null && r.code >= 500 -> CheckResult(
                            false,
                            "Porkbun answered with an error (${r.code}). Try again in a little while."
                        )
                        else -> CheckResult(
                            false,
                            "Porkbun does not accept these keys. Check you copied both in full, and " +
                            "that API access is switched on for your account."
                        )
                    }
                }

                "contabo" -> {
                    // The keys are passed in clientId, clientSecret, apiUser, apiPassword order.
                    // The caller's override goes through as given, null when absent, rather than
                    // the trimmed base.
                    val api = ContaboApi.at(
                        http,
                        ContaboKeys(
                            v["clientId"]!!, v["clientSecret"]!!, v["apiUser"]!!, v["apiPassword"]!!
                        ),
                        { 0 },
                        bases[id]
                    )
                    try {
                        // The number that api.check() returns is shown as a server count, such as
                        // "· 2 servers".
                        CheckResult(true, "Contabo accepts the logins · " + count(api.check(), "server"))
                    } catch (e: HostFailure) {
                        CheckResult(
                            false,
                            when (e.code) {
                                in 500..599 -> "Contabo answered with an error (${e.code}). Try again in a little while."
                                // Unlike bearer(), a 403 here points at the API being switched on,
                                // not at key rights.
                                403         -> "Contabo accepts the login but it is not allowed to list servers. Check the API is switched on for the account."
                                429         -> "Contabo says too many requests. Wait a minute and try again."
                                else        -> e.message ?: "Contabo does not accept these logins."
                            }
                        )
                    }
                }

                // Backblaze takes the key id and key as basic auth.
                "backblaze-b2" -> {
                    // Basic auth is Base64 of "keyId:key" in UTF-8, as the HTTP Basic scheme
                    // expects.
                    val basic = Base64.encode((v["keyId"] + ":" + v["key"]).encodeToByteArray())
                    // The authorize reply only names a bucket when the key is tied to one;
                    // otherwise the message has no bucket.
                    bearer(
                        info,
                        http.request("GET", "$base/b2_authorize_account", mapOf("Authorization" to "Basic $basic"), "")
                    ) { r ->
                        val bucket = (parse(r.body) as? JsonObject)?.get("apiInfo")
                            ?.jsonObject?.get("storageApi")?.jsonObject?.get("bucketName")
                            ?.jsonPrimitive?.contentOrNull
                        "Backblaze accepts the key" + (bucket?.let { " · bucket \"$it\"" } ?: "")
                    }
                }

                "namecheap" -> namecheap(info, http, base, v)

                // Mullvad has no endpoint that checks an account number, so only its shape is
                // checked: 16 digits, with nothing else but whitespace.
                "mullvad" -> {
                    val acct = v["account"]!!
                    // isDigit also accepts non-ASCII Unicode digits.
                    val digits = acct.filter { it.isDigit() }
                    // The digits must be exactly 16 and must make up every non-whitespace
                    // character. "1234 5678 9012 3456" passes, but "1234-5678-9012-3456" fails
                    // because each '-' counts as non-whitespace without being a digit.
                    if (digits.length == 16 && digits.length == acct.filterNot { it.isWhitespace() }.length) {
                        CheckResult(
                            true,
                            "Saved. Mullvad offers no way to check an account number, so only " +
                            "its shape was checked.",
                            false
                        )
                    } else {
                        CheckResult(false, "A Mullvad account number is 16 digits.")
                    }
                }

                else -> CheckResult(
                    false,
                    "${Brand.name} cannot check ${info.name} yet."
                )
            }
        } catch (e: Exception) {
            // One message covers every thrown exception, whether the network failed or a value was
            // missing.
            CheckResult(
                false,
                "Couldn't reach ${info.name}. Check your internet connection and try again.",
                true, true
            )
        }
    }

    /**
     * Sends the token as an OAuth-style Bearer header and asks for JSON.
     */
    private fun bearerHeaders(token: String) = mapOf(
        "Authorization" to "Bearer $token",
        "Accept" to "application/json"
    )

    /**
     * Returns null instead of throwing on an empty or non-JSON body, so success messages just lose
     * their detail.
     */
    private fun parse(body: String): JsonElement? =
        try { Json.parseToJsonElement(body) } catch (_: Exception) { null }

    /**
     * count(1, "domain") gives "1 domain", while count(0, "domain") gives "0 domains" and count(3,
     * "server") gives "3 servers".
     */
    private fun count(n: Int, one: String, many: String = one + "s") = if (n == 1) "1 $one" else "$n $many"

    /** Shared wrong-key / permission / rate-limit handling for the simple GET checks. */
    private fun bearer(info: ProviderInfo, r: HttpResult, ok: (HttpResult) -> String) = when (r.code) {
        in 200..299 -> CheckResult(true, ok(r))
        // Only 2xx counts as success. Redirects and 5xx fall to the generic error message at the
        // end.
        401 -> CheckResult(false,
            "${info.name} does not accept this key. Check you copied all of it, and that it has not expired or been deleted.")
        // 403 means the key was recognised but lacks the rights.
        403 -> CheckResult(false,
            "${info.name} accepts the key but it is not allowed to do this. " +
            "Make a new one with the rights listed in the steps.")
        // Rate limits are reported apart so a throttled key is not taken for a wrong one.
        429 -> CheckResult(false, "${info.name} says too many requests. Wait a minute and try again.")
        else -> CheckResult(false, "${info.name} answered with an error (${r.code}). Try again in a little while.")
    }

    // The two Namecheap messages that mean its API cannot be used from here.
    const val NC_API_OFF = "Namecheap does not accept the key. It is wrong, or Namecheap has not turned its " +
        "API on for this account. It only does that for accounts with " +
        "\$50 in them, 20 domains or \$50 spent in the last 2 years."

    /**
     * Both constants are also returned by namecheap() below, which lets other code compare against
     * them.
     */
    const val NC_IP_OFF = "Namecheap does not accept requests from that address. Add this computer's " +
        "public address to the allowed list on Namecheap's API page, and type the same one here."

    /**
     * Exact equality is used, so only the two unchanged constants match and no other Namecheap
     * message does.
     */
    fun namecheapCannotUseApi(message: String) = message == NC_API_OFF || message == NC_IP_OFF

    /**
     * Namecheap answers errors with HTTP 2xx and an XML Status, so success is read from the body
     * and not from the code.
     */
    private fun namecheap(info: ProviderInfo, http: Http, base: String, v: Map<String, String>): CheckResult {
        // namecheap.users.getBalances is a read-only command. UserName repeats ApiUser.
        val form = listOf(
            "ApiUser" to v["apiUser"]!!,
            "ApiKey" to v["apiKey"]!!,
            "UserName" to v["apiUser"]!!,
            "ClientIp" to v["clientIp"]!!,
            "Command" to "namecheap.users.getBalances"
        ).joinToString("&") { (k, x) -> "$k=${urlEncode(x)}" }

        // The form is sent as application/x-www-form-urlencoded, with every value percent-encoded
        // by urlEncode.
        val r = http.request(
            "POST", "$base/xml.response",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            form
        )
        // A non-2xx code means the request did not reach the API logic, so no XML is read.
        if (r.code !in 200..299) return CheckResult(false, "Namecheap answered with an error (${r.code}). Try again in a little while.")

        // The [^>]* allows any attributes before Status on the ApiResponse tag. A missing tag
        // leaves ok null, which counts as a failure.
        val ok = Regex("""<ApiResponse[^>]*Status="(\w+)"""").find(r.body)?.groupValues?.get(1)
        return if (ok == "OK") {
            // The balance is shown exactly as the XML holds it, without being parsed as a number.
            val bal = Regex("""AvailableBalance="([^"]*)"""").find(r.body)?.groupValues?.get(1)
            CheckResult(true, "Namecheap accepts the key" + (bal?.let { " · balance $it" } ?: ""))
        } else {
            // Only the first Error element's text is kept. orEmpty lets the checks below run even
            // when there is no error text.
            val msg = Regex("<Error[^>]*>([^<]*)</Error>").find(r.body)?.groupValues?.get(1).orEmpty()
            val number = Regex("""<Error[^>]*Number="(\d+)"""").find(r.body)?.groupValues?.get(1)
            // low drives case-insensitive substring tests. norm also drops spaces, so both "API
            // Key" and "ApiKey" contain "apikey".
            val low = msg.lowercase()
            val norm = low.replace(" ", "")
            // The first matching branch wins. "Invalid request IP" hits the IP branch before the
            // broader key branch, and unknown text is cut to 120 characters.
            CheckResult(false, when {
                number == "1011102" || "api access has not been enabled" in low -> NC_API_OFF
                // 1011147 / 1011150 are the IP allow-list errors; matched on the number as well as
                // the wording.
                number == "1011147" || number == "1011150" || "invalid request ip" in low -> NC_IP_OFF
                "ip" in low && ("whitelist" in low || "not" in low || "invalid" in low) -> NC_IP_OFF
                "apikey" in norm || "api key" in low || "username" in low || "apiuser" in norm ->
                    "Namecheap does not accept the username or key. Check both were copied exactly."
                "enable" in low || "disabled" in low || "access" in low ->
                    "API access is not switched on for this account, or it is not eligible yet. " +
                    "See the note under the steps."
                else -> "Namecheap refused the request" + (if (msg.isNotBlank()) ": ${msg.take(120)}" else ".")
            })
        }
    }

    // Percent-encodes every byte except ASCII letters, digits and "-_.~".
    private fun urlEncode(s: String) = buildString {
        // Works on UTF-8 bytes, so "é" becomes the two bytes C3 A9 and is output as "%C3%A9".
        for (b in s.encodeToByteArray()) {
            // Masking with 0xFF turns a negative byte into 0–255; byte -61 becomes 195.
            val c = b.toInt() and 0xFF
            // Bytes above 127 become non-ASCII chars that the allowed ranges reject, so each one
            // is encoded.
            val ch = c.toChar()
            // "@" (64) becomes "%40" and a space becomes "%20", not "+": the high nibble picks the
            // first hex digit and the low nibble the second.
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "-_.~") append(ch)
            else { append('%'); append("0123456789ABCDEF"[c shr 4]); append("0123456789ABCDEF"[c and 15]) }
        }
    }
}
