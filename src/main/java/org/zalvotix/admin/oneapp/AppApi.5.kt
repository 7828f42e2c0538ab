package org.zalvotix.admin.oneapp

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Requests to the server's app API. Every method takes the server address and key, plus an
 * optional pin that is passed along with the request.
 */
@StabilityInferred(parameters = 0)
class AppApi {
    // Result of the last disk unlock check; null until one is known.
    @Volatile var lastDiskUnlock: Boolean? = null

    /** The number of notifications waiting. */
    fun notifications(address: String, key: String, pin: String? = null): AppResult<Int> =
        when (val r = noticeList(address, key, pin)) {
            is AppResult.Ok -> AppResult.Ok(r.value.size)
            is AppResult.Err -> r
        }

    /** The setup steps the server lists, with whether each is done. */
    fun finishSetup(address: String, key: String, pin: String? = null): AppResult<List<SetupItem>> =
        map(call("GET", address, "/finish-setup", key, null, pin)) { o ->
            o.obj("items")?.mapNotNull {
                (it.value as? JsonObject)?.let { v ->
                    SetupItem(key = it.key, label = v.str("label") ?: "",
                        panelUrl = v.str("panelUrl"), done = v.bool("done") == true)
                }
            }?.sortedBy { it.key } ?: emptyList()
        }

    /**
     * Asks the server for a one-time panel session, optionally for the given host.
     * A reply without a token counts as an error.
     */
    fun panelSession(address: String, key: String, pin: String? = null,
                     host: String? = null): AppResult<PanelSession> =
        map(call("POST", address, "/panel-session", key,
            buildJsonObject { if (host != null) put("host", host) }, pin)) { o ->
            PanelSession(
                token = o.str("token") ?: "",
                url = o.str("url") ?: "",
                sane = o.bool("sane") ?: false)
        }.let { r ->
            if (r is AppResult.Ok && r.value.token.isBlank())
                // A missing token is read as "", so a missing, empty or whitespace-only token
                // turns an Ok into this Err. An Err from the request is passed on unchanged.
                AppResult.Err("error", "The server gave no session.") else r
        }

    // ---- App login: requests go under /api/me/app-login when made through the panel,
    // ---- otherwise under /lp/app/v1/app-login.
    fun appLogin(method: String, address: String, key: String, sub: String,
                 body: JsonObject? = null, pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        call(method, address, sub, key, body, pin, 15_000,
            if (panel) "/api/me/app-login" else "/lp/app/v1/app-login")

    // Accepted shapes of app ids and package names; anything else is refused before a request is made.
    private val appIdOk: Regex
    private val pkgOk: Regex
    /**
     * A refused id is reported with the not_found code and status 404, so callers can handle it
     * like an app the server doesn't know.
     */
    private fun badApp() = AppResult.Err("not_found", "No such app.", 404)

    // Status and the actions below are sub-paths of the app-login path.
    fun appLoginStatus(address: String, key: String, pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        appLogin("GET", address, key, "", null, pin, panel)

    /**
     * Both the app id and the package are checked before either one reaches the path or the body.
     * If either fails, no request is made.
     */
    fun appLoginApprove(address: String, key: String, app: String, pkg: String, label: String,
                        pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app) || !pkgOk.matches(pkg)) badApp()
        else appLogin("POST", address, key, "/$app/approve",
            buildJsonObject { put("pkg", pkg); put("label", label) }, pin, panel)

    /**
     * This uses the same check as approve, since the package also goes into the body here.
     */
    fun appLoginCode(address: String, key: String, app: String, pkg: String,
                     pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app) || !pkgOk.matches(pkg)) badApp()
        else appLogin("POST", address, key, "/$app/code",
            buildJsonObject { put("pkg", pkg) }, pin, panel)

    /**
     * Only the app id is checked, because revoke sends no package.
     */
    fun appLoginRevoke(address: String, key: String, app: String,
                       pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app)) badApp()
        else appLogin("DELETE", address, key, "/$app", null, pin, panel)

    /** Builds a [VpnMade] from the server's reply: the device (under `device` or `thisDevice`),
     *  its interface and the peer. A missing field stays blank; keepalive defaults to 25. */
    private fun vpnMade(o: JsonObject): VpnMade {
        // Either key is accepted, and "device" wins when both are present. A value that isn't an
        // object leaves dev null, so name and address fall back.
        val dev = (o["device"] ?: o["thisDevice"]) as? JsonObject
        // The interface is read only as a fallback for the address.
        val itf = o["interface"] as? JsonObject
        // A missing or non-object peer marks the result pending, leaves peerKey and allowed blank,
        // and sets keepalive to 25.
        val peer = o["peer"] as? JsonObject
        // Only JSON strings are read. A number, boolean or null gives null, so the blank or null
        // fallbacks below apply instead.
        fun s(e: JsonElement?) = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        // Still pending when the server says so or when it sent no peer yet.
        val pending = (o["pending"] as? JsonPrimitive)?.booleanOrNull == true || peer == null
        return VpnMade(
            name     = s(dev?.get("name")) ?: "",
            address  = s(dev?.get("address")) ?: s(itf?.get("address")) ?: "",
            peerKey  = s(peer?.get("publicKey")) ?: "",
            endpoint = s(peer?.get("endpoint")),
            lan      = s(peer?.get("lanEndpoint")),
            allowed  = s(peer?.get("allowedIps")) ?: "",
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            pending  = pending)
    }

    /** Registers this device's VPN public key on the server. */
    fun vpnCreate(address: String, key: String, publicKey: String, platform: String, pin: String? = null): AppResult<VpnMade> =
        map(call("POST", address, "/vpn/device", key,
            buildJsonObject { put("pubkey", publicKey); put("platform", platform) }, pin)) { vpnMade(it) }

    /** Reads this device's VPN settings from the server. */
    fun vpnPieces(address: String, key: String, pin: String? = null): AppResult<VpnMade> =
        map(call("GET", address, "/vpn", key, null, pin)) { vpnMade(it) }

    /** Removes this device's VPN profile from the server. */
    fun vpnDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        map(call("DELETE", address, "/vpn/device", key, null, pin)) { }

    // ----- Handover: sealed items the server holds until they are taken.
    /** The ids of the handover items waiting on the server. */
    fun handoverList(address: String, key: String, pin: String? = null): AppResult<List<String>> =
        map(call("GET", address, "/handover", key, null, pin)) { o ->
            o.arr("ids")?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
        }

    /** One waiting handover item, as the server holds it. */
    fun handoverSealed(address: String, key: String, id: String, pin: String? = null): AppResult<JsonObject> =
        map(call("GET", address, "/handover/$id", key, null, pin)) { it }

    /** Removes a handover item from the server once it has been taken. */
    fun handoverAck(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> =
        map(call("DELETE", address, "/handover/$id", key, null, pin)) { }

    /** The devices known to the server. */
    fun devices(address: String, key: String, pin: String? = null): AppResult<List<DeviceRow>> =
        map(call("GET", address, "/devices", key, null, pin)) { o ->
            o.arr("devices")?.mapNotNull { el -> (el as? JsonObject)?.let { d ->
                DeviceRow(id = d.str("id") ?: "", name = d.str("name") ?: "", protocol = d.str("protocol") ?: "",
                    address = d.str("address") ?: "", publicKey = d.str("publicKey") ?: "",
                    owner = d.str("lockA") ?: d.str("owner") ?: "",
                    lastSeen = d.str("lastSeen") ?: "", kind = d.str("kind") ?: "", group = d.str("group"),
                    hasColocated = d.bool("hasColocated") == true,
                    family = d.str("family"), panelUrl = d.str("panelUrl"),
                    watched = d.str("watched"), sideLetter = d.str("sideLetter") ?: "",
                    hasHistory = d.bool("hasHistory") == true, hasShortHistory = d.bool("hasShortHistory") == true,
                    labelHistogram = readLabelHistogram(d.arr("labelHistogram")), swap = readSwap(d["swap"] as? JsonObject))
            }} ?: emptyList()
        }

    /** The people on the server. */
    fun people(address: String, key: String, pin: String? = null): AppResult<List<AppPerson>> =
        map(call("GET", address, "/people", key, null, pin)) { o ->
            o.arr("people")?.mapNotNull { el -> (el as? JsonObject)?.takeIf { it.str("username") != null }?.let { p -> AppPerson(
                username = p.str("username") ?: "", displayName = p.str("displayName") ?: "", roles = p.arr("roles")?.stringList() ?: emptyList(),
                passkeysActive = p.obj("passkeysActive")?.size ?: 0, alg = p.str("alg"),
                exportable = p.bool("exportable"), backupPassphrase = p.bool("backupPassphrase"),
                hasHistory = p.bool("hasHistory") == true, hasShortHistory = p.bool("hasShortHistory") == true,
                labelHistogram = emptyList(), swap = null,
                familiarPart = false, panelUrl = p.str("panelUrl")) } } ?: emptyList()
        }

    /** What removed people left behind, read from the same /people reply. */
    fun peopleLeft(address: String, key: String, pin: String? = null): AppResult<List<LeftBehind>> =
        map(call("GET", address, "/people", key, null, pin)) { o ->
            o.arr("removed")?.mapNotNull { el -> (el as? JsonObject)?.let { r ->
                LeftBehind(id = r.str("id") ?: "", username = r.str("username") ?: "")
            } } ?: emptyList()
        }

    /** Wipes what a removed person left on the server; the person's username in the body confirms it. */
    fun wipeLeft(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
        // Only letters, digits, '_' and '-' pass, so the id can't add path segments or a query
        // once it goes into the URL below. Unicode letters count as letters here, and an empty id
        // passes because all() is true on an empty string.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
        // The id goes into the path as it is, which is why it is checked above. The username is
        // sent as "confirm".
        return map(call("POST", address, "/people/removed/$id/wipe", key,
            buildJsonObject { put("confirm", username) }, pin)) { }
    }
}
