/*
 * Wraps Njalla's JSON-RPC API for the wallet balance, domains, DNS records and servers. Each
 * public method builds a params object and passes it to call, which POSTs to the one endpoint and
 * either returns the reply's result object or throws a NjallaFailure with a message meant for the
 * user. The methods then map arrays in that result into NjallaDomain, NjallaOffer, NjallaRecord or
 * NjallaServer values. Reply holds the raw status and body and parses the body again on each read.
 * registerDomain polls with the injected sleep, and addServer checks the balance before ordering
 * and rewords money-related failures through lowOr.
 */
package org.zalvotix.admin.njalla

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http

/**
 * Njalla, over its JSON-RPC API.
 *
 * Every call is a POST to the same URL with a
 * `{"method": ..., "params": ...}` body, authenticated by the
 * `Authorization: Njalla <token>` header.
 */
class NjallaApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    /** Slept between polls while a domain registers. */
    private val sleep: (Long) -> Unit = {},
) {
    // Trailing slashes are trimmed and exactly one is added, so a base ending in "api", "api/" or
    // "api//" all give the same endpoint.
    private val endpoint = base.trimEnd('/') + "/"

    /**
     * Returns the JSON-RPC `result`.
     *
     * The error is read even when the HTTP status is a success, and any
     * failure is turned into a [NjallaFailure] with a readable message.
     */
    fun call(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject {
        // The params key is always sent, as an empty object when the caller gives none.
        val body = buildJsonObject {
            put("method", method)
            put("params", params)
        }.toString()
        val r = try {
            http.request(
                "POST", endpoint,
                mapOf(
                    "Authorization" to "Njalla $token",
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                ),
                body,
            )
        } catch (e: Exception) {
            // Only transport errors reach this branch, and they all become code 0. The original
            // exception's message is not kept.
            throw NjallaFailure(0, "Couldn't reach Njalla. Check your internet connection.")
        }
        val reply = Reply(r.code, r.body)
        val said = reply.error()
        val parsed = reply.json()
        // A 2xx status alone is not enough. For example, a 200 whose body carries an error, is not
        // a JSON object, or has no result key is still treated as a failure.
        if (r.code !in 200..299 || said != null || parsed == null || "result" !in parsed) {
            // With no error text, l is empty, so only the status checks below can match.
            val l = (said ?: "").lowercase()
            // ok means the token was rejected. For example, "Invalid token" lowercases to a string
            // containing both "token" and "invalid".
            val ok = r.code == 401 || r.code == 403 ||
                (l.contains("token") && (l.contains("invalid") || l.contains("unknown"))) ||
                l.contains("authoriz") || l.contains("authent")
            throw if (ok) {
                // If the rejection also mentions method, permission or allowed, the token is valid
                // but lacks rights, so the hint changes.
                val extra = if (l.contains("method") || l.contains("permission") || l.contains("allowed")) {
                    ": it is not allowed to do this. Make a token that may use every method."
                } else ". Check it in Providers."
                NjallaFailure(r.code, "Njalla does not accept this token$extra")
            } else if (r.code == 429 || (l.contains("rate") && l.contains("limit"))) {
                NjallaFailure(r.code, "Njalla says too many requests. Wait a minute and try again.")
            } else NjallaFailure(
                r.code,
                when {
                    // The order matters: a 5xx with no error text gets the retry hint, then any
                    // error text is shown cut to 160 characters, and only then is an unparsable
                    // body reported.
                    r.code in 500..599 && said == null ->
                        "Njalla answered with an error (${r.code}). Try again in a little while."
                    said != null -> "Njalla said: ${said.take(160)}"
                    parsed == null -> "Njalla gave an answer this app does not understand."
                    else -> "Njalla answered with an error (${r.code})."
                },
            )
        }
        // Callers that ignore the result, such as editRecord, still return normally, because an
        // empty object stands in when there is no result object.
        return reply.result() ?: JsonObject(emptyMap())
    }

    /** Null values are left out of the params. */
    private fun buildParams(vararg kv: Pair<String, Any?>): JsonObject = buildJsonObject {
        // Ints and Booleans stay JSON numbers and booleans, and every other value is sent as its
        // string. For example, "years" to 1 gives 1, but a Long 5 would give "5".
        for ((k, v) in kv) when (v) {
            null -> {}
            is Int -> put(k, v)
            is Boolean -> put(k, v)
            else -> put(k, v.toString())
        }
    }

    // A reply without a readable balance becomes a code 0 failure rather than a zero balance.
    fun balance(): Double =
        call("get-balance").num("balance")
            ?: throw NjallaFailure(0, "Njalla gave an answer this app does not understand.")

    // This member extension lets a result object be read by key, and it is what it.num("price")
    // below resolves to.
    private fun JsonObject.num(k: String): Double? = this[k].num()

    fun domains(): List<NjallaDomain> =
        (call("list-domains")["domains"].arr() ?: emptyList())
            .mapNotNull { it.obj() }.map {
                // Names are lowercased and expiry is cut to its first ten characters. Entries with
                // a blank name are dropped after mapping.
                NjallaDomain(it.str("name").orEmpty().lowercase(), it.str("status").orEmpty(), it.str("expiry")?.take(10))
            }.filter { it.name.isNotBlank() }

    fun findDomains(query: String): List<NjallaOffer> =
        (call("find-domains", buildParams("query" to query))["domains"].arr() ?: emptyList())
            .mapNotNull { it.obj() }.map {
                val status = it.str("status").orEmpty()
                // available is true only for a status equal to "available", ignoring case. The raw
                // status is kept, and price may be null.
                NjallaOffer(it.str("name").orEmpty().lowercase(), status.equals("available", true), status, it.num("price"))
            }.filter { it.name.isNotBlank() }

    /**
     * Returns Njalla's task id.
     *
     * Polls the task up to twelve times, five seconds apart, and returns as
     * soon as it is done, or the id anyway once the polls run out.
     */
    fun registerDomain(domain: String, years: Int = 1): String {
        val name = domain.lowercase()
        val task = call("register-domain", buildParams("domain" to name, "years" to years))
            .str("task") ?: throw NjallaFailure(0, "Njalla gave no order number.")
        repeat(12) {
            // A failed check-task is swallowed as a null status and still uses up one of the
            // twelve polls.
            val s = runCatching { call("check-task", buildParams("id" to task)).str("status") }.getOrNull()
            if (s == "active" || s == "completed" || s == "complete" || s == "done") return task
            // At most 12 sleeps of 5000 each, so 60000 in total. The default sleep returns at
            // once.
            sleep(5000)
        }
        // The same id comes back whether or not the task finished, so callers cannot tell the two
        // cases apart.
        return task
    }

    fun records(domain: String): List<NjallaRecord> =
        (call("list-records", buildParams("domain" to domain.lowercase()))["records"].arr() ?: emptyList())
            .mapNotNull { it.obj() }.map {
                // A blank name becomes "@", the type is uppercased, and a missing ttl defaults to
                // 10800. prio stays null when absent.
                NjallaRecord(
                    it.str("id").orEmpty(), it.str("name").orEmpty().ifBlank { "@" },
                    it.str("type").orEmpty().uppercase(), it.str("content").orEmpty(),
                    it.int("ttl") ?: 10800, it.int("prio"),
                )
            }

    // Unlike buildParams, this keeps ttl and prio as numbers. Only the domain is lowercased, and
    // id is added only for edits.
    private fun recordParams(
        domain: String, id: String?, name: String, type: String, content: String, ttl: Int, prio: Int?,
    ) = buildJsonObject {
        put("domain", domain.lowercase())
        if (id != null) put("id", id)
        put("name", name); put("type", type); put("content", content); put("ttl", ttl)
        if (prio != null) put("prio", prio)
    }

    // Returns the new record's id, or null when the result carries none.
    fun addRecord(domain: String, name: String, type: String, content: String, ttl: Int, prio: Int?): String? =
        call("add-record", recordParams(domain, null, name, type, content, ttl, prio)).str("id")

    fun editRecord(domain: String, id: String, name: String, type: String, content: String, ttl: Int, prio: Int?) {
        call("edit-record", recordParams(domain, id, name, type, content, ttl, prio))
    }

    fun removeRecord(domain: String, id: String) {
        call("remove-record", buildParams("domain" to domain.lowercase(), "id" to id))
    }

    // A missing id, name, type or status becomes an empty string, while a missing os or osState
    // stays null. autorenew is null unless the value is the boolean literal true or false.
    private fun serverOf(o: JsonObject) = NjallaServer(
        id = o.str("id").orEmpty(),
        name = o.str("name").orEmpty(),
        type = o.str("type").orEmpty(),
        os = o.str("os"),
        status = o.str("status").orEmpty(),
        osState = o.str("os_state"),
        ips = (o["ips"].arr() ?: emptyList()).mapNotNull { it.text() },
        expiry = o.str("expiry")?.take(10),
        autorenew = (o["autorenew"] as? JsonPrimitive)?.booleanOrNull,
    )

    fun servers(): List<NjallaServer> =
        (call("list-servers")["servers"].arr() ?: emptyList())
            .mapNotNull { it.obj() }.map { serverOf(it) }

    fun serverTypes(): List<String> =
        (call("list-server-types")["types"].arr() ?: emptyList()).mapNotNull { it.text() }

    fun serverImages(): List<String> =
        (call("list-server-images")["images"].arr() ?: emptyList()).mapNotNull { it.text() }

    /** The Debian image whose name carries the highest number, or null when there is none. */
    fun debianImage(): String? = serverImages()
        .filter { it.contains("debian", ignoreCase = true) }
        .maxByOrNull { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 0 }

    /**
     * Orders a server.
     *
     * When the price is known, the balance is checked first and a low wallet
     * fails before anything is ordered. A failure of the order itself that
     * reads like a lack of funds is reworded by [lowOr].
     */
    fun addServer(
        name: String,
        type: String,
        os: String,
        sshKey: String,
        months: Int,
        price: Double?,
    ): NjallaServer {
        // The balance is checked only when a price is given. The 1e-9 margin lets a balance equal
        // to the price pass. For example, a balance of 4.5 against a price of 5 fails with "(€4.50
        // in the wallet, €5 needed)".
        if (price != null) {
            val have = balance()
            if (have + 1e-9 < price) {
                throw NjallaFailure(
                    0,
                    lowBalanceMessage(have, price),
                    true,
                    CREDIT_URL,
                )
            }
        }
        val o = try {
            call(
                "add-server",
                buildParams(
                    "name" to name, "type" to type, "os" to os,
                    "ssh_key" to sshKey, "months" to months,
                ),
            )
        } catch (e: NjallaFailure) {
            // Only NjallaFailure is reworded, and any other exception passes through unchanged.
            throw lowOr(e, price)
        }
        return serverOf(o)
    }

    /**
     * Turns a failure whose message speaks of money into a low-balance
     * failure that points at the credit page; any other failure is returned
     * as it is.
     */
    fun lowOr(e: NjallaFailure, price: Double?): NjallaFailure {
        val said = e.message.orEmpty().lowercase()
        // The keywords match as substrings of the lowercased message, so "Njalla said:
        // Insufficient funds" counts as a lack of money.
        val broke = listOf("balance", "funds", "credit", "insufficient", "wallet", "payment")
            .any { it in said }
        if (!broke) return e
        return NjallaFailure(
            e.code,
            lowBalanceMessage(runCatching { balance() }.getOrNull(), price),
            true,
            CREDIT_URL,
        )
    }

    // Returns the server as described in the reset reply.
    fun resetServer(id: String, os: String, sshKey: String, type: String): NjallaServer =
        serverOf(call("reset-server", buildParams(
            "id" to id, "os" to os, "ssh_key" to sshKey, "type" to type,
        )))

    // These three discard the result, but failures still throw from call.
    fun restartServer(id: String) { call("restart-server", buildParams("id" to id)) }

    fun stopServer(id: String) { call("stop-server", buildParams("id" to id)) }

    fun startServer(id: String) { call("start-server", buildParams("id" to id)) }

    companion object {
        const val API = "https://njal.la/api/1/"

        /** Where credit is added. */
        const val CREDIT_URL = "https://njal.la/settings/"

        /** Njalla's terms. */
        const val TERMS_URL = "https://njal.la/terms/"

        /** Where a user makes a token. */
        const val TOKEN_URL = "https://njal.la/settings/api/"

        /** The TTL values offered; [snapTtl] rounds anything else up to the next one. */
        val TTLS = listOf(60, 300, 900, 3600, 10800, 21600, 86400)
        val PRIORITIES = listOf(0, 1, 5, 10, 20, 30, 40, 50, 60)

        /**
         * Rounds up to the next offered value, for example 200 to 300 and 60 to 60. Anything above
         * 86400 becomes 86400.
         */
        fun snapTtl(ttl: Int): Int = TTLS.firstOrNull { it >= ttl } ?: TTLS.last()

        fun lowBalanceMessage(balance: Double?, need: Double?): String {
            val amounts = if (balance != null && need != null)
                " (${euro(balance)} in the wallet, ${euro(need)} needed)" else ""
            return "Your Njalla wallet is too low for this$amounts. Add credit, " +
                "then try again. Nothing was charged."
        }

        /**
         * Whole amounts print without decimals and others with two, for example 12.0 as "12" and
         * 12.5 as "12.50" after the sign.
         */
        fun euro(v: Double): String =
            "\u20ac" + if (v == Math.floor(v)) v.toLong().toString() else "%.2f".format(v)
    }

    /** One HTTP answer, read as a JSON-RPC reply. */
    class Reply(val code: Int, val body: String) {
        /**
         * Parses the body on every call, and a parse failure or a non-object body gives null.
         */
        fun json(): JsonObject? = try {
            Json.parseToJsonElement(body).obj()
        } catch (_: Exception) { null }

        fun result(): JsonObject? = json()?.get("result").obj()

        fun error(): String? {
            val e = json()?.get("error") ?: return null
            // For an error object, message is preferred, then data, then code. An error that is
            // not an object is read as plain text.
            return (e.obj()?.let { it.str("message") ?: it.str("data") ?: it.str("code") }
                ?: e.text())
        }
    }
}
