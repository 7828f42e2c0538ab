package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

class AppApi(private val http: Http) {

    private val appIdOk = Regex("[a-z0-9_]{2,40}")
    private val pkgOk = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    @Volatile
    private var lastDiskUnlock: Boolean? = null

    private fun url(baseUrl: String, path: String, prefix: String = "/lp/app/v1"): String =
        baseUrl.trimEnd('/') + prefix + path

    /**
     * The one place every call is made. A 2xx carries JSON and anything else
     * becomes an [AppResult.Err] with a stable code and a plain sentence.
     *
     * With [keepConflict], a 409 that carries JSON comes back as a result
     * marked `conflict`, and a 2xx with no JSON comes back as an empty object.
     */
    private fun call(
        method: String,
        baseUrl: String,
        path: String,
        key: String?,
        body: JsonObject?,
        pin: String? = null,
        timeoutMs: Int = 15000,
        prefix: String = "/lp/app/v1",
        keepConflict: Boolean = false,
    ): AppResult<JsonObject> {
        val headers = buildMap {
            put("Accept", "application/json")
            if (key != null) put("Authorization", "Bearer $key")
            // Only non-GET calls carry the request marker and the JSON content type.
            if (method != "GET") {
                put("X-ZalvoTix-Request", "1")
                put("Content-Type", "application/json")
            }
        }
        val payload = body?.toString() ?: ""
        // The two narrower catches must stay above the catch of Exception. Otherwise a pin
        // mismatch or missing pinning would be reported as "offline".
        val r: HttpResult = try {
            // Every method goes through pinning when a pin is given, GET included. In that case
            // GET sends the payload rather than an empty body.
            if (pin == null) {
                // An unpinned GET always sends an empty body, even when a body is passed in.
                if (method == "GET") http.request("GET", url(baseUrl, path, prefix), headers, "", timeoutMs)
                else http.request(method, url(baseUrl, path, prefix), headers, payload, timeoutMs)
            }
            else http.pinned(method, url(baseUrl, path, prefix), headers, payload, pin, timeoutMs)
        } catch (_: SecurityException) {
            // A pinned call whose certificate does not match.
            return AppResult.Err("pin_mismatch",
                "That server's certificate is not the one this computer remembered when it paired. " +
                    "Nothing was sent. If you changed the server's certificate, remove it here and " +
                    "pair again.")
        } catch (_: UnsupportedOperationException) {
            // A platform with no pinning of its own.
            return AppResult.Err("no_pin", "This computer can't check that " +
                "server's certificate, so " + Brand.name + " won't talk to it.")
        } catch (_: Exception) {
            return AppResult.Err("offline", "Couldn't reach it.", retryable = true)
        }
        val o = runCatching { appJson.parseToJsonElement(r.body) as? JsonObject }.getOrNull()
        // Under keepConflict, a 409 with a JSON object is returned as Ok, not Err, with
        // "conflict": true added so the caller can read the server's body. This must run before
        // the not_panel check below.
        if (keepConflict && r.code == 409 && o != null) {
            return AppResult.Ok(JsonObject(o + ("conflict" to JsonPrimitive(true))))
        }
        // This must come before the next line. Otherwise an empty 2xx with keepConflict would be
        // reported as not_panel.
        if (keepConflict && o == null && r.code in 200..299) return AppResult.Ok(JsonObject(emptyMap()))
        // A body that is not a JSON object on a non-5xx status means something other than the
        // panel answered. A 5xx with no JSON falls through and ends as a retryable "error".
        if (o == null && r.code !in 500..599) return AppResult.Err("not_panel",
            "That address asked for a sign-in instead of opening ZalvoTix.", r.code)
        // A missing "ok" field counts as success. Only an explicit false turns a 2xx into an
        // error.
        if (r.code in 200..299 && o != null && (o["ok"] as? JsonPrimitive)?.booleanOrNull != false) {
            return AppResult.Ok(o)
        }

        // A short word with no whitespace is taken as the server's own code;
        // otherwise a short error, otherwise one picked from the status.
        val stable = (o?.get("code") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 40 && it.none(Char::isWhitespace) }
        val err = (o?.get("error") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 40 }
        val code = stable ?: err ?: when (r.code) {
            401 -> "device_revoked"
            403 -> "forbidden"
            404 -> "not_found"
            409 -> "conflict"
            429 -> "slow_down"
            else -> "error"
        }
        // Only 5xx statuses are marked retryable. The 4xx statuses, including 429 slow_down, are
        // not.
        return AppResult.Err(code, words(code, r.code), r.code, retryable = r.code in 500..599)
    }

    /**
     * An unknown code gives a generic server-problem sentence for 5xx, and otherwise echoes the
     * code. With the default status of 0, it always echoes.
     */
    fun words(code: String, status: Int = 0): String = when (code) {
        "offline" -> "Couldn't reach it."
        "slow_down" -> "Too many tries. Wait a few minutes and try again."
        "bad_code" -> "That code doesn't work. It may be used up or out of time: " +
            "ask for a new one."
        "missing" -> "Type a password first."
        "vault_unavailable" -> "LibreVault isn't set up on this server."
        "admin_only" -> "This part is for the server's admins."
        "sync_failed" -> "The server couldn't save it everywhere just now. " +
            "Nothing was changed: try again in a moment."
        "vpn_off" -> "The private network is switched off on this server."
        "no_queue" -> "The server can't do that just now. Try again in a moment."
        "no_channel" -> "The server can't do that just now. Try again in a moment."
        "use_panel" -> "This password can only be changed in the server's own panel."
        "password_wrong" -> "That password isn't right."
        "password_short" -> "Use at least 12 characters."
        "device_revoked" -> "This device was signed out of the server. Pair it again."
        "apps_only" -> "This part is for the server's admins."
        "already_made" -> "Your vault is already made."
        "password_exists" -> "You already have a password. Change it from your account page instead."
        "password_long" -> "Use at most 128 characters."
        "wrong_email" -> "That vault sign-up isn't for you."
        "helper_refused" -> "The server could not add this device to its private network. " +
            "The invite is still good: try again in a moment."
        "bad_ssh_key" -> "This device made an SSH key the LibreBackup did not accept. " +
            "Update the app and try again."
        "bad_pubkey" -> "This device made a key the server did not accept. " +
            "Update the app and try again."
        "bad_device_id" -> "This device made a key the server did not accept. " +
            "Update the app and try again."
        "exists" -> "There is one already."
        "failed" -> "The LibreBackup could not finish pairing. " +
            "Make a new code on it and try again."
        else -> when (status) {
            in 500..599 -> "The server had a problem. Try again in a moment."
            else -> "The server said no ($code)."
        }
    }

    private fun device(name: String, platform: String, app: String): JsonObject = buildJsonObject {
        put("name", name)
        put("platform", platform)
        put("app", app)
    }

    // Reads a pairing answer; null when the server, device or an lpd_ key is missing.
    private fun redeemed(o: JsonObject): Redeemed? {
        val srv = o["server"] as? JsonObject
        val per = o["person"] as? JsonObject
        val dev = o["device"] as? JsonObject
        val serverId = redeemedString(srv?.get("id")) ?: return null
        val serverName = redeemedString(srv?.get("name")) ?: ""
        val version = redeemedString(srv?.get("version"))
        val username = redeemedString(per?.get("username")) ?: ""
        val personName = redeemedString(per?.get("name"))
        // When no role is sent, "member" is assumed.
        val role = redeemedString(o["role"]) ?: "member"
        val deviceId = redeemedString(dev?.get("id")) ?: return null
        val label = redeemedString(dev?.get("label")) ?: ""
        // A key without the lpd_ prefix makes the whole answer unreadable, the same as a missing
        // server or device id.
        val key = redeemedString(o["key"])?.takeIf { it.startsWith("lpd_") } ?: return null
        // Only a literal JSON true sets this. A missing value, a string or null all leave it
        // false.
        val needsPassword = (o["needsPassword"] as? JsonPrimitive)?.booleanOrNull == true
        val formerIds = Capabilities.formerIdsOf(o, srv)
        return Redeemed(serverId, serverName, version, username, personName, role, deviceId, label, key,
            needsPassword, formerIds)
    }

    fun redeem(
        address: String,
        code: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        pin: String? = null,
    ): AppResult<Redeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
        }
        // No key is sent, so the request has no Authorization header. Pairing is what produces the
        // key.
        val r = call("POST", address, "/pair/redeem", null, body, pin)
        return when (r) {
            is AppResult.Err -> r
            is AppResult.Ok -> redeemed(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }
    }

    fun inviteRedeem(
        address: String,
        code: String,
        pubkey: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        deviceId: String,
        pin: String? = null,
        timeoutMs: Int = 30000,
    ): AppResult<InviteRedeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("pubkey", pubkey)
            put("device", device(deviceName, platform, appVersion))
            put("deviceId", deviceId)
        }
        // The default timeout here is 30 s, twice the usual 15 s.
        val r = call("POST", address, "/invite/redeem", null, body, pin, timeoutMs)
        if (r is AppResult.Err) return r
        val o = (r as AppResult.Ok<JsonObject>).value
        // A readable 2xx that lacks the pairing fields becomes Err "error" with no status, so it
        // is not retryable.
        val red = redeemed(o) ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        val vpn = inviteVpn(o)
        val dashboard = o["dashboard"] as? JsonObject
        return AppResult.Ok(InviteRedeemed(red, vpn, inviteRedeemString(dashboard?.get("url"))))
    }
}
