/*
 * Builds OVH API, token, application and manager addresses from a short endpoint code, signs
 * requests, and fetches a VPS console address. consoleUrl first reads OVH's clock from /auth/time.
 * It then signs a bodiless POST with that timestamp and the caller's keys, and returns the string
 * OVH answers with. Each problem becomes a Failure that carries the HTTP code, or 0 when the
 * answer cannot be read.
 */
package org.zalvotix.admin.ovh

import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.provider.HostFailure

// OVH API v1: endpoint URLs, request signing and the VPS console call.
object Ovh {
    /**
     * The short codes that api and the address builders recognise; api also accepts a full URL
     * instead.
     */
    val endpoints = listOf("eu", "ca", "us")

    fun api(endpoint: String): String = when {
        endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint.trimEnd('/')
        endpoint == "ca" -> "https://ca.api.ovh.com/1.0"
        endpoint == "us" -> "https://api.us.ovhcloud.com/1.0"
        // Anything else falls back to EU.
        else -> "https://eu.api.ovh.com/1.0"
    }

    /**
     * Unlike api, this builder and the ones below take no full URL: a URL or an unknown code
     * yields the EU address.
     */
    fun createTokenUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://ca.api.ovh.com/createToken/"
        "us" -> "https://api.us.ovhcloud.com/createToken/"
        else -> "https://eu.api.ovh.com/createToken/"
    }

    // Token form prefilled with GET /me plus every rule from OvhRights, in random order.
    fun createTokenPrefilledUrl(endpoint: String): String =
        createTokenUrl(endpoint) + "?" + (listOf("GET" to "/me") + OvhRights.rules.map { it.method to it.path }).distinct()
            .shuffled(SecureRandom())
            .joinToString("&") { (m, p) -> "$m=$p" } + "&validity=Unlimited"

    fun createAppUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://ca.api.ovh.com/createApp/"
        "us" -> "https://api.us.ovhcloud.com/createApp/"
        else -> "https://eu.api.ovh.com/createApp/"
    }

    fun apiKeysUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://manager.ca.ovhcloud.com/#/iam/api-keys"
        "us" -> "https://manager.us.ovhcloud.com/#/iam/api-keys"
        else -> "https://manager.eu.ovhcloud.com/#/iam/api-keys"
    }

    /**
     * The EU manager is used whatever endpoint the keys belong to.
     */
    fun panelUrl(service: String): String =
        "https://manager.eu.ovhcloud.com/#/dedicated/vps/$service/dashboard"

    // OVH request signature: "$1$" + SHA-1 of the parts joined by '+'.
    fun signature(crypto: Crypto, secret: String, consumer: String, method: String, url: String, body: String, ts: String): String =
        "\$1\$" + crypto.sha1Hex(listOf(secret, consumer, method, url, body, ts).joinToString("+"))

    fun consoleUrl(crypto: Crypto, http: Http, endpoint: String, keys: OvhKeys, service: String): String {
        val base = api(endpoint)
        val path = "/vps/$service/getConsoleUrl"
        val full = base + path
        // The signature timestamp comes from OVH's own clock.
        val timeResp = http.get("$base/auth/time")
        if (timeResp.code != 200) throw Failure(timeResp.code, "OVH time ${timeResp.code}")
        // The time is signed exactly as OVH returned it, after trimming. Unlike OvhApi, no offset
        // is kept, so each console request costs two HTTP calls.
        val ts = timeResp.body.trim()
        // An empty body still takes its place in the signature, as an empty part between two '+'
        // separators.
        val body = ""
        val headers = mapOf(
            "X-Ovh-Application" to keys.ak,
            "X-Ovh-Consumer" to keys.ck,
            "X-Ovh-Timestamp" to ts,
            "X-Ovh-Signature" to signature(crypto, keys.secret, keys.ck, "POST", full, body, ts),
            "Content-Type" to "application/json",
        )
        val r = http.post(full, headers, body)
        if (r.code !in 200..299) throw Failure(r.code, "OVH answered ${r.code}")
        // The answer must parse as a JSON primitive. An object, an array or text that cannot be
        // parsed is turned into a Failure with code 0.
        return try { (Json.parseToJsonElement(r.body) as JsonPrimitive).content }
            catch (e: Exception) { throw Failure(0, "OVH gave an answer this app does not understand") }
    }

    class Failure(code: Int, message: String) : HostFailure(code, message)
}
