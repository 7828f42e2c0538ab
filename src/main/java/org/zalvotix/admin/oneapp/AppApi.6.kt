package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.health.People

class AppApi {

    /** Turn root login on, or off. */
    fun setRootLogin(address: String, key: String, id: String, enabled: Boolean, pin: String? = null): AppResult<Unit> {
        // Only letters, digits, `_` and `-` may reach the path, so the id can't add path segments
        // or a query. An empty id passes, since `all` is true on an empty string.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That person isn't valid.")
        }
        return call("POST", address, "/people/$id/root-login", key,
            buildJsonObject { put("enabled", enabled) }, pin = pin)
            .map { }
    }

    /** Wipe one person's vault. Typed-consent: the username is sent as confirmation. */
    fun vaultReset(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That person isn't valid.")
        }
        return call("POST", address, "/people/$id/vault/reset", key,
            buildJsonObject { put("confirm", username) }, pin = pin)
            .map { }
    }

    /** Remove a paired device. */
    fun revokeDevice(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That device name is not valid.")
        }
        return call("DELETE", address, "/devices/$id", key, null, pin = pin).map { }
    }

    /**
     * Make an invite. A blank [deviceName] and a null [hours] are left out of the request;
     * the server's answer is parsed into a [People.Invite].
     */
    fun inviteMake(
        address: String, key: String,
        username: String, deviceName: String, hours: Int?, pin: String? = null,
        admin: Boolean = false,
    ): AppResult<People.Invite> {
        val body = buildJsonObject {
            put("username", username)
            // A blank device name is left out rather than sent empty.
            if (deviceName.isNotBlank()) put("deviceName", deviceName)
            if (hours != null) put("hours", hours)
            // The admin flag is only sent when true.
            if (admin) put("admin", true)
        }
        return when (val r = call("POST", address, "/invites", key, body, pin = pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> {
                // If People.invite returns null, the result is an error rather than a partial
                // invite.
                val inv = People.invite(r.value.toString())
                if (inv != null) AppResult.Ok(inv)
                else AppResult.Err("error", "The server's answer wasn't understood.")
            }
        }
    }

    /** List the pending invites. */
    fun inviteList(address: String, key: String, pin: String? = null): AppResult<List<AppInvite>> =
        call("GET", address, "/invites", key, null, pin = pin).map { parseInvites(it) }

    /** Reads the `invites` array; entries that aren't objects or lack a letters-and-digits id are skipped. */
    internal fun parseInvites(o: JsonObject): List<AppInvite> =
        (o["invites"] as? JsonArray).orEmpty().mapNotNull {
            val m = it as? JsonObject ?: return@mapNotNull null
            // Yields null for a missing key, JSON null, or an array or object value.
            fun s(k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull
            // Ids must be letters and digits only, the same rule inviteRevoke checks, so any
            // listed invite can be passed back to it. An empty id passes this check.
            val id = s("id")?.takeIf { v -> v.all { ch -> ch.isLetterOrDigit() } } ?: return@mapNotNull null
            // A missing username or device name becomes an empty string, but expiresAt stays null.
            AppInvite(id, s("username").orEmpty(), s("deviceName").orEmpty(), s("expiresAt"))
        }

    /** Revoke a pending invite. */
    fun inviteRevoke(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
        // Same rule as parseInvites uses, so every listed invite can be revoked here.
        if (!id.all { it.isLetterOrDigit() }) return AppResult.Err("error", "That invite isn't valid.")
        return call("DELETE", address, "/invites/$id", key, null, pin = pin).map { }
    }

    /** Change the password; the `current` password is sent along with the new one. */
    fun changePassword(address: String, key: String, current: String, new: String, pin: String? = null): AppResult<Unit> =
        call("POST", address, "/password", key,
            buildJsonObject { put("current", current); put("password", new) }, pin = pin)
            .map { }

    /** Read the notification list. */
    fun noticeList(address: String, key: String, pin: String? = null): AppResult<List<NoticeItem>> =
        call("GET", address, "/notifications", key, null, pin = pin).map { noticeListResult(it) }

    /**
     * Mark notices read. Pass specific [ids] to mark only those, or `null` to mark all.
     */
    fun noticesRead(address: String, key: String, ids: List<String>?, pin: String? = null): AppResult<Unit> {
        // Null means "all". An empty list still sends an empty `ids` array rather than marking
        // all.
        val body = if (ids == null) buildJsonObject { put("all", true) }
        else buildJsonObject {
            put("ids", JsonArray(ids.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
        return call("POST", address, "/notifications/read", key, body, pin = pin)
            .map { }
    }

    /** Read the push subscription state. */
    fun pushInfo(address: String, key: String, pin: String? = null): AppResult<PushInfo> =
        call("GET", address, "/push", key, null, pin = pin).map { pushInfoResult(it) }

    /**
     * Register this device's push subscription: the endpoint, plus the `p256dh` and `auth`
     * keys, which are only sent when both are given.
     */
    fun pushRegister(
        address: String,
        key: String,
        endpoint: String,
        p256dh: String?,
        auth: String?,
        pin: String? = null,
    ): AppResult<Unit> = call(
        "POST", address, "/push", key,
        buildJsonObject {
            put("endpoint", endpoint)
            // The `keys` object is sent only when both values are given; one alone is dropped.
            if (p256dh != null && auth != null) putJsonObject("keys") {
                put("p256dh", p256dh)
                put("auth", auth)
            }
        },
        pin = pin,
    ).map { }

    /** Remove the current push subscription. */
    fun pushDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/push", key, null, pin = pin).map { }

    /**
     * An error passes through unchanged; f runs only on success.
     */
    private fun <T> AppResult<JsonObject>.map(f: (JsonObject) -> T): AppResult<T> =
        when (this) {
            is AppResult.Err -> this
            is AppResult.Ok -> AppResult.Ok(f(value))
        }
}
