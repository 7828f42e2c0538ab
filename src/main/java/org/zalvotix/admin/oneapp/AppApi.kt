/*
 * Sends the app's requests to a paired server and turns the server's JSON answers into typed
 * results. A public method builds the JSON body and hands it to call. call adds the headers, picks
 * a certificate-pinned or plain request on Http, and folds exceptions and status codes into an
 * AppResult.Err that carries a short code and a sentence from words. The private map extension
 * then runs a parser such as vaultOf or parseDevices on the JSON object of an Ok. The redeem and
 * join methods send no device key, while the later methods send one as a bearer token; machines is
 * the one request that skips call and returns the raw status and body, and lastDiskUnlock is the
 * only field that changes after construction.
 */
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.JsonElement
import org.zalvotix.admin.vpn.PeopleReply
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.health.People
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.vpn.LinkPerson
import kotlinx.serialization.json.JsonObjectBuilder

/**
 * Apart from lastDiskUnlock it holds no per-server state, so the address, device key and optional
 * certificate pin are passed into each request method rather than stored here.
 */
@StabilityInferred(parameters = 0)
class AppApi(private val http: Http) {

    // Accepted shapes of app ids and package names; anything else is refused before a request is made.
    private val appIdOk = Regex("[a-z0-9_]{2,40}")
    /**
     * Needs at least two dot-separated parts, each starting with an ASCII letter: "a.b_c" matches,
     * while "app" (no dot), "a..b" and "a.1b" do not. Regex.matches tests the whole string, so
     * trailing text cannot slip past.
     */
    private val pkgOk = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    @Volatile
    private var lastDiskUnlock: Boolean? = null

    /**
     * trimEnd drops every trailing slash from the base before the prefix is added, so a base of
     * "srv/" or "srv//" with path "/vpn" both give "srv/lp/app/v1/vpn". Paths may carry a query,
     * as in "/keyring?prev=1", because nothing here encodes or splits them.
     */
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
        // The bearer header is left off when key is null, which is how the redeem and join calls
        // reach the server. Requests other than GET also carry the X-ZalvoTix-Request marker and a
        // JSON content type, even when body is null.
        val headers = buildMap {
            put("Accept", "application/json")
            if (key != null) put("Authorization", "Bearer $key")
            if (method != "GET") {
                put("X-ZalvoTix-Request", "1")
                put("Content-Type", "application/json")
            }
        }
        // A null body becomes an empty string, so a DELETE with no body sends nothing, while an
        // empty buildJsonObject sends "{}".
        val payload = body?.toString() ?: ""
        // Without a pin, a GET sends an empty body and other methods send the payload; with a pin,
        // Http.pinned gets the method and payload as they are. The two specific exceptions are
        // caught before the general Exception, which would otherwise catch them first and report
        // them as offline.
        val r: HttpResult = try {
            if (pin == null) {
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
            // Any other exception from Http is reported as offline and marked retryable, with no
            // status attached.
            return AppResult.Err("offline", "Couldn't reach it.", offline = true, retryable = true)
        }
        // runCatching turns a body that is not JSON into null, and the as? cast does the same for
        // JSON that is an array or a bare value, so o is null rather than an exception in both
        // cases.
        val o = runCatching { appJson.parseToJsonElement(r.body) as? JsonObject }.getOrNull()
        // With keepConflict, a 409 carrying an object comes back as Ok with "conflict": true
        // merged in, replacing any conflict key the server sent, so keyringOf can report a
        // conflict instead of an error. Example: 409 with {"hash":"h1"} becomes
        // Ok({"hash":"h1","conflict":true}).
        if (keepConflict && r.code == 409 && o != null) {
            return AppResult.Ok(JsonObject(o + ("conflict" to JsonPrimitive(true))))
        }
        // This runs before the not_panel check below. Without it, a keyring call answered by a 2xx
        // with an empty or non-JSON body would become a not_panel error instead of an Ok empty
        // object, which keyringOf reads as all defaults.
        if (keepConflict && o == null && r.code in 200..299) return AppResult.Ok(JsonObject(emptyMap()))
        // No JSON object and a status outside 500..599, for example an HTML page sent with 200,
        // becomes not_panel with that status. A 5xx without JSON carries on to the generic path
        // below, so it stays retryable.
        if (o == null && r.code !in 500..599) return AppResult.Err("not_panel",
            "That address asked for a sign-in instead of opening ZalvoTix.", r.code)
        // Success needs a 2xx status, a JSON object, and an ok field that is not an explicit
        // false; a missing ok, or one that is not a boolean, counts as success. A 200 with
        // {"ok":false,"code":"bad_code"} therefore goes to the error path below.
        if (r.code in 200..299 && o != null && (o["ok"] as? JsonPrimitive)?.booleanOrNull != false) {
            return AppResult.Ok(o)
        }

        // A short word with no whitespace is taken as the server's own code;
        // otherwise a short error, otherwise one picked from the status.
        val stable = (o?.get("code") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 40 && it.none(Char::isWhitespace) }
        // error is used only when code was missing or rejected. It is capped at 39 characters but
        // not checked for spaces, so a short sentence can become the code; words then has no entry
        // for it and answers "The server said no (...)".
        val err = (o?.get("error") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.length < 40 }
        // Traced: a 401 with body {} has neither field, so the code comes from the status as
        // device_revoked. A 400 with {"code":"bad_code"} keeps bad_code. A 400 with {"code":"bad
        // code"} rejects the spaced word and falls to the error field, or else to "error".
        val code = stable ?: err ?: when (r.code) {
            401 -> "device_revoked"
            403 -> "forbidden"
            404 -> "not_found"
            409 -> "conflict"
            429 -> "slow_down"
            else -> "error"
        }
        // Only 5xx answers are marked retryable. The status is kept on the error, so callers can
        // tell a 401 from a 404 even when the code came from the body.
        return AppResult.Err(code, words(code, r.code), r.code, retryable = r.code in 500..599)
    }

    /**
     * Public, so callers can turn a stable code into the same sentences call uses. Codes with no
     * entry fall to the status: 5xx gives the generic server-problem sentence, and anything else,
     * including the default status 0, names the code, so words("xyz") gives "The server said no
     * (xyz).".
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

    /**
     * The device description shared by redeem, inviteRedeem, backupRedeem, pairRedeem and join;
     * the app field carries the app version string those methods receive.
     */
    private fun device(name: String, platform: String, app: String): JsonObject = buildJsonObject {
        put("name", name)
        put("platform", platform)
        put("app", app)
    }

    // Reads a pairing answer; null when the server, device or an lpd_ key is missing.
    private fun redeemed(o: JsonObject): Redeemed? {
        // Each part is read with as?, so a missing or non-object server, person or device leaves
        // its fields null and the defaults below apply.
        val srv = o["server"] as? JsonObject
        val per = o["person"] as? JsonObject
        val dev = o["device"] as? JsonObject
        // Only the server id, the device id and the key are required. A missing one makes the
        // callers report "The server's answer wasn't understood."
        val serverId = redeemedText(srv?.get("id")) ?: return null
        val serverName = redeemedText(srv?.get("name")) ?: ""
        val version = redeemedText(srv?.get("version"))
        val username = redeemedText(per?.get("username")) ?: ""
        val personName = redeemedText(per?.get("name"))
        // A missing role reads as "member". The person's name and the server version stay null
        // when absent, while the server name, username and device label become empty strings.
        val role = redeemedText(o["role"]) ?: "member"
        val deviceId = redeemedText(dev?.get("id")) ?: return null
        val label = redeemedText(dev?.get("label")) ?: ""
        // The key must start with lpd_. Any other value, like a missing one, rejects the whole
        // answer, so a Redeemed does not carry a key without that prefix.
        val key = redeemedText(o["key"])?.takeIf { it.startsWith("lpd_") } ?: return null
        // A missing or non-boolean needsPassword reads as false.
        val needsPassword = (o["needsPassword"] as? JsonPrimitive)?.booleanOrNull == true
        // Both the whole answer and its server object are passed to Capabilities.formerIdsOf to
        // fill formerIds.
        val formerIds = Capabilities.formerIdsOf(o, srv)
        return Redeemed(serverId, serverName, version, username, personName, role, deviceId, label, key,
            needsPassword, formerIds)
    }

    /**
     * Plain pairing: sends only the code and device description, with no VPN or SSH keys and a
     * null key, and returns just the Redeemed part within the default 15-second timeout.
     */
    fun redeem(
        address: String,
        code: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        pin: String? = null,
    ): AppResult<Redeemed> {
        val body = buildJsonObject {
            // The code passes through Links.showCode before sending, as in the other code-based
            // redeem calls.
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
        }
        val r = call("POST", address, "/pair/redeem", null, body, pin)
        return when (r) {
            is AppResult.Err -> r
            is AppResult.Ok -> redeemed(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }
    }

    /**
     * Like redeem, but it also sends the device's public key and id, allows 30 seconds by default,
     * and returns the VPN half and the dashboard link read from the same answer.
     */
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
        val r = call("POST", address, "/invite/redeem", null, body, pin, timeoutMs)
        if (r is AppResult.Err) return r
        // The Err case returned just above, so this cast cannot fail.
        val o = (r as AppResult.Ok<JsonObject>).value
        val red = redeemed(o) ?: return AppResult.Err("error", "The server's answer wasn't understood.")
        // inviteVpn yields null when the answer has no vpn object, so an invite without one still
        // succeeds.
        val vpn = inviteVpn(o)
        val dashboard = o["dashboard"] as? JsonObject
        // The dashboard URL is taken as the server sends it, with no check on its scheme.
        return AppResult.Ok(InviteRedeemed(red, vpn, inviteRedeemText(dashboard?.get("url"))))
    }

    /** Redeem a backup code along with this device's keys */
    fun backupRedeem(
        address: String, code: String, wgPublic: String, sshPublic: String,
        deviceName: String, platform: String, appVersion: String, deviceId: String,
        pin: String? = null, timeoutMs: Int = 30_000, sourceAddress: String? = null,
    ): AppResult<BackupRedeemed> {
        // sourceAddress is added only when given. Both public keys are required here, unlike in
        // pairRedeem, where each is optional.
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            put("deviceId", deviceId)
            put("pubkey", wgPublic)
            put("sshPublicKey", sshPublic)
            if (sourceAddress != null) put("sourceAddress", sourceAddress)
        }
        // Unlike the other calls, this uses the "/app/v1" prefix, so the request goes to base +
        // "/app/v1/redeem". The answer then needs only a server id, not the device and lpd_ key
        // that redeemed() requires.
        val r = call("POST", address, "/redeem", null, body, pin, timeoutMs, "/app/v1")
        if (r is AppResult.Err) return r
        val o = (r as AppResult.Ok).value

        val srv = o["server"] as? JsonObject
        // A missing server id is the only thing that fails the whole parse; everything read below
        // falls back to null, empty or a default.
        val serverId = backupRedeemText(srv?.get("id"))
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")

        // SSH part; null when the answer has no "ssh" object
        val sshO = o["ssh"] as? JsonObject
        val ssh: RedeemedSsh? = if (sshO != null) {
            // An explicit ok:false records the failure: the code defaults to "failed", the reason
            // is cut to 300 characters, and port and user stay null.
            if ((sshO["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                val code = backupRedeemText(sshO["code"]) ?: "failed"
                val sshErr = backupRedeemText(sshO["error"])?.take(300)
                RedeemedSsh(port = null, user = null, failed = code, why = sshErr)
            } else {
                // On success, only the first port in 1..65535 is kept. The user must look like a
                // login name of 1 to 32 characters. At most 8 host keys shorter than 2000
                // characters are kept. Example: ports [0, 70000, 22, 2222] give 22, and the user
                // "Root" fails the lowercase pattern and becomes null.
                RedeemedSsh(
                    port = (sshO["ports"] as? JsonArray).orEmpty()
                        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 } }
                        .firstOrNull(),
                    user = backupRedeemText(sshO["user"])?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) },
                    hostKeys = (sshO["hostKeys"] as? JsonArray).orEmpty()
                        .mapNotNull { backupRedeemText(it)?.takeIf { k -> k.length < 2000 } }
                        .take(8),
                )
            }
        } else null

        // sshAddress is read from the ssh object even when the SSH step failed. It is kept only as
        // 3 to 45 hex digits, dots and colons. Panel addresses come from panel.addresses[].url
        // through Links.cleanAddress, at most 6 of them.
        return AppResult.Ok(
            BackupRedeemed(
                serverId = serverId,
                serverName = backupRedeemText(srv?.get("name")).orEmpty(),
                serverVersion = backupRedeemText(srv?.get("version")),
                vpn = inviteVpn(o),
                ssh = ssh,
                sshAddress = backupRedeemText(sshO?.get("address"))?.takeIf { it.matches(Regex("[0-9A-Fa-f.:]{3,45}")) },
                panels = (o["panel"] as? JsonObject)?.let { p -> (p["addresses"] as? JsonArray) }
                    .orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { e -> backupRedeemText(e["url"])?.let(Links::cleanAddress) } }
                    .take(6),
            )
        )
    }

    /** Reads the VPN half of a redeem answer */
    internal fun inviteVpn(o: JsonObject): InviteVpn? {
        // No vpn field, or one that is not an object, gives null rather than a failed InviteVpn.
        val v = o["vpn"] as? JsonObject ?: return null
        // Only an explicit false means failure. The reason is kept in failed/error and
        // keepalive still defaults to 25.
        if ((v["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            // Truncate the server-supplied reason
            return InviteVpn(
                pending = false,
                perPerson = false,
                deviceName = "",
                address = null,
                dns = null,
                serverPublicKey = null,
                endpoint = null,
                lanEndpoint = null,
                allowedIps = null,
                keepalive = 25,
                failed = inviteVpnText(v["code"]) ?: "failed",
                error = (inviteVpnText(v["error"]) ?: inviteVpnText(v["message"]))?.take(200),
            )
        }
        // The device, interface and peer objects are each optional; a missing one leaves the
        // fields read from it null, empty or defaulted.
        val dev = v["device"] as? JsonObject
        val iface = v["interface"] as? JsonObject
        val peer = v["peer"] as? JsonObject
        return InviteVpn(
            pending = (v["pending"] as? JsonPrimitive)?.booleanOrNull == true,
            perPerson = (v["perPerson"] as? JsonPrimitive)?.booleanOrNull == true,
            deviceName = inviteVpnText(dev?.get("name")).orEmpty(),
            address = inviteVpnText(dev?.get("address")) ?: inviteVpnText(iface?.get("address")),
            dns = inviteVpnText(iface?.get("dns")),
            serverPublicKey = inviteVpnText(peer?.get("publicKey")),
            endpoint = inviteVpnText(peer?.get("endpoint")),
            lanEndpoint = inviteVpnText(peer?.get("lanEndpoint")),
            allowedIps = (peer?.get("allowedIps") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.joinToString(", ") ?: inviteVpnText(peer?.get("allowedIps")),
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            admin = (v["admin"] as? JsonPrimitive)?.booleanOrNull == true,
            allowedOwn = (peer?.get("allowedIpsOwn") as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { a -> a.matches(Regex("[0-9a-fA-F:.]{2,45}(/[0-9]{1,3})?")) } }
                .take(24),
            ownRouteLoops = (peer?.get("ownRouteLoops") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    // ── Endpoints ────────────────────────────────────────────────────────────────

    /**
     * POST /pair/redeem - exchange an invite code for a setup bundle.
     * Returns the tunnel config plus, when the answer carries one, the SSH unlock
     * receipt from the same response.
     */
    fun pairRedeem(
        address: String,
        code: String,
        wgPublic: String?,
        sshPublic: String?,
        deviceName: String,
        platform: String,
        appVersion: String,
        deviceId: String?,
        pin: String? = null,
        timeoutMs: Int = 30_000,
    ): AppResult<InviteRedeemed> {
        // deviceId and the two keys are sent only when given, so a caller without them sends just
        // the code and device description.
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            if (deviceId != null) put("deviceId", deviceId)
            if (wgPublic != null) put("pubkey", wgPublic)
            if (sshPublic != null) put("sshPublicKey", sshPublic)
        }
        // Called with no device key and a 30-second default timeout; errors from call pass
        // straight back.
        val ok = call("POST", address, "/pair/redeem", null, body, pin, timeoutMs)
        if (ok is AppResult.Err) return ok
        val o = (ok as AppResult.Ok).value
        val redeemed = redeemed(o) ?: return AppResult.Err(
            "error", "The server's answer wasn't understood."
        )
        // SSH is parsed here together with its unlock details, which backupRedeem does not read. A
        // missing ssh object leaves ssh null.
        val sshObj = o["ssh"] as? JsonObject
        val ssh = if (sshObj == null) null else {
            // A failed unlock step rides under "ssh" with ok:false - branch on the literal
            // boolean, not key presence.
            val isOk = (sshObj["ok"] as? JsonPrimitive)?.booleanOrNull
            if (isOk == false) {
                RedeemedSsh(
                    port = null,
                    user = null,
                    failed = (sshObj["code"] as? JsonPrimitive)?.contentOrNull ?: "failed",
                    why = (sshObj["error"] as? JsonPrimitive)?.contentOrNull?.take(300),
                )
            } else {
                // The first valid port in the list wins.
                val port = (sshObj["ports"] as? JsonArray)?.firstNotNullOfOrNull {
                    (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 }
                }
                // The user must match the same login-name pattern as elsewhere: 1 to 32 characters
                // starting with a lowercase letter or underscore. Otherwise it is null.
                val user = (sshObj["user"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { u -> Regex("[a-z_][a-z0-9_-]{0,31}").matches(u) }
                // A missing hostKeys array reads as empty. Entries that are not primitives, are
                // JSON null, or are 2000 characters or longer are dropped, and at most 8 remain.
                val hostKeys = ((sshObj["hostKeys"] as? JsonArray) ?: JsonArray(emptyList()))
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.length < 2000 } }
                    .take(8)
                // The unlock object may be absent; diskUnlock, keyInUnlock and unlockPending then
                // come out null, null and false.
                val unlock = sshObj["unlock"] as? JsonObject
                // Unlock counts as offered only when available is an explicit true and
                // unlockPendingIn does not report it pending. The !! below relies on this check
                // having seen a non-null unlock.
                val unlockOffered = unlock != null &&
                    (unlock["available"] as? JsonPrimitive)?.booleanOrNull == true &&
                    !unlockPendingIn(unlock)
                // Traced: status "replaced" gives true, "error" gives false, and a missing status
                // gives null. When unlock was not offered, the result is null too.
                val unlockOk = if (unlockOffered) {
                    val st = (unlock!!["status"] as? JsonPrimitive)?.contentOrNull
                    st?.let { it in listOf("added", "replaced", "unchanged", "already-authorized") }
                } else null
                // diskUnlock carries the raw flag, so it can be true while unlockOk is null
                // because the unlock is pending.
                RedeemedSsh(
                    port = port, user = user, hostKeys = hostKeys,
                    diskUnlock = (unlock?.get("available") as? JsonPrimitive)?.booleanOrNull,
                    keyInUnlock = unlockOk,
                    unlockPending = unlock != null && unlockPendingIn(unlock),
                    status = (sshObj["status"] as? JsonPrimitive)?.contentOrNull
                        ?.takeIf { s -> s.matches(Regex("[a-z-]{1,24}")) },
                )
            }
        }
        // The dashboard link rides on the same redeem response.
        val dashboardObj = o["dashboard"] as? JsonObject
        // The dashboard URL is kept as sent, with no scheme check, unlike the https-only gate URL
        // of parsePanelSession.
        val dashboardUrl = (dashboardObj?.get("url") as? JsonPrimitive)?.contentOrNull
        return AppResult.Ok(
            InviteRedeemed(
                redeemed = redeemed,
                vpn = inviteVpn(o),
                dashboardUrl = dashboardUrl,
                ssh = ssh,
            )
        )
    }

    /** POST /join - redeem an invite token together with a password. */
    fun join(
        address: String,
        token: String,
        password: String,
        deviceName: String,
        platform: String,
        appVersion: String,
        pin: String? = null,
        pubkey: String? = null,
        deviceId: String? = null,
        timeoutMs: Int = 30_000,
    ): AppResult<InviteRedeemed> {
        // join sends a token and a password instead of a code, and the token does not go through
        // Links.showCode. pubkey and deviceId are sent only when given.
        val body = buildJsonObject {
            put("token", token)
            put("password", password)
            put("device", device(deviceName, platform, appVersion))
            if (pubkey != null) put("pubkey", pubkey)
            if (deviceId != null) put("deviceId", deviceId)
        }
        // No device key and 30 seconds by default; an Err from call is returned as it is.
        val ok = call("POST", address, "/join", null, body, pin, timeoutMs)
        if (ok is AppResult.Err) return ok
        val o = (ok as AppResult.Ok).value
        val redeemed = redeemed(o) ?: return AppResult.Err(
            "error", "The server's answer wasn't understood."
        )
        // Only the redeemed part, the VPN half and the dashboard link are read; any ssh object in
        // this answer is left unread.
        val dashboardObj = o["dashboard"] as? JsonObject
        val dashboardUrl = (dashboardObj?.get("url") as? JsonPrimitive)?.contentOrNull
        return AppResult.Ok(
            InviteRedeemed(
                redeemed = redeemed,
                vpn = inviteVpn(o),
                dashboardUrl = dashboardUrl,
            )
        )
    }

    // ── Password vault ──

    /** POST /password/first - first auth setup: set the member's initial password. */
    fun passwordFirst(address: String, key: String, password: String, pin: String? = null): AppResult<Unit> {
        // Uses a 30-second timeout; map { } discards the answer's JSON once call has accepted it
        // as success.
        val body = buildJsonObject { put("password", password) }
        return call("POST", address, "/password/first", key, body, pin, 30_000).map { }
    }

    /** GET /vault - this member's vault, as the server answers it. */
    fun vault(address: String, key: String, pin: String? = null): AppResult<MemberVault> =
        call("GET", address, "/vault", key, null, pin).map { o -> vaultOf(o) }

    /** GET /second-step - has this owner set one yet? */
    fun secondStep(address: String, key: String, pin: String? = null): AppResult<SecondStep> =
        call("GET", address, "/second-step", key, null, pin).map { o -> secondStepOf(o) }

    /** POST /second-step - set the secret, or [replace] the existing one. */
    fun secondStepSet(
        address: String,
        key: String,
        secret: String,
        replace: Boolean = false,
        pin: String? = null,
    ): AppResult<Unit> {
        // replace is sent only when true, so a default call carries just the secret.
        val body = buildJsonObject {
            put("secret", secret)
            if (replace) put("replace", true)
        }
        return call("POST", address, "/second-step", key, body, pin, 30_000).map { }
    }

    /** POST /vault/reset-request - ask for a vault reset. */
    fun vaultAskReset(address: String, key: String, pin: String?): AppResult<Unit> {
        // An empty object still produces the body "{}" with a JSON content type, where a null body
        // would send nothing.
        val body = buildJsonObject { }
        return call("POST", address, "/vault/reset-request", key, body, pin).map { }
    }

    /**
     * Null for a missing key, a non-primitive value or a JSON null; numbers and booleans come back
     * as their text.
     */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
    /**
     * A missing or non-array value reads as an empty list.
     */
    private fun arr(o: JsonObject, k: String): List<JsonElement> = (o[k] as? JsonArray)?.toList() ?: emptyList()

    /**
     * find is left out when empty, while emails is sent even when the list is empty, as [].
     */
    fun vaultPeople(address: String, key: String, find: String, emails: List<String>,
                    pin: String? = null): AppResult<PeopleReply> =
        call("POST", address, "/vault/people", key, buildJsonObject {
            if (find.isNotEmpty()) put("find", find)
            put("emails", JsonArray(emails.map { JsonPrimitive(it) }))
        }, pin).map { o -> vaultPeopleOf(o) }

    /**
     * The signup object is sent as the caller built it, with a 30-second timeout, and the answer
     * is discarded.
     */
    fun vaultRegister(address: String, key: String, signup: JsonObject,
                      pin: String? = null): AppResult<Unit> =
        call("POST", address, "/vault/register", key, signup, pin, timeoutMs = 30000).map { }

    /**
     * Capabilities.parse returning null turns an otherwise successful answer into an error.
     */
    fun capabilities(address: String, key: String, pin: String? = null): AppResult<Capabilities> =
        when (val r = call("GET", address, "/capabilities", key, null, pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> Capabilities.parse(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    /**
     * All four keyring calls set keepConflict. A 409 with JSON comes back as Ok with conflict
     * true, and a 2xx with no JSON comes back as Ok with default fields.
     */
    fun keyringGet(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring", key, null, pin, keepConflict = true).map { o ->
            keyringOf(o)
        }

    /**
     * The query is part of the path; url only concatenates, so "?prev=1" reaches the server
     * unchanged.
     */
    fun keyringPrev(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring?prev=1", key, null, pin, keepConflict = true).map { o ->
            keyringOf(o)
        }

    /**
     * Sends the text together with the replaces value the caller holds. A 409 reply is turned by
     * keepConflict into an answer with conflict set rather than an error.
     */
    fun keyringPut(address: String, key: String, text: String, replaces: String,
                   pin: String? = null): AppResult<KeyringAnswer> =
        call("PUT", address, "/keyring", key, buildJsonObject {
            put("text", text); put("replaces", replaces)
        }, pin, timeoutMs = 30000, keepConflict = true).map { o -> keyringOf(o) }

    /**
     * A DELETE without a body. The reply still goes through keyringOf, so a 2xx with no JSON
     * yields a KeyringAnswer of defaults.
     */
    fun keyringDelete(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("DELETE", address, "/keyring", key, null, pin, keepConflict = true).map { o ->
            keyringOf(o)
        }

    /**
     * A pass-through to the server's machines routes. The caller's method, path and raw body are
     * sent, and the raw status and body come back without the JSON checks or the words sentences
     * of call.
     */
    fun machines(
        address: String,
        key: String,
        method: String,
        path: String,
        body: String,
        pin: String? = null,
    ): AppResult<MachinesAnswer> {
        // The method must be in MACHINES_METHODS and the whole path must match MACHINES_PATH;
        // either failure stops here with no request.
        if (method !in MACHINES_METHODS || !MACHINES_PATH.matches(path)) {
            return AppResult.Err("bad_request", "The request wasn't understood.")
        }
        // The limit is 40 × 1024 × 1024 = 41,943,040 bytes of UTF-8, so characters outside ASCII
        // count as more than one byte each.
        if (body.toByteArray(Charsets.UTF_8).size > 40 * 1024 * 1024) {
            return AppResult.Err("bad_request", "The request wasn't understood.")
        }

        // Built here rather than in call. The bearer key is always sent, since key is not
        // nullable, and non-GET methods get the same marker and content type that call adds.
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $key"
        if (method != "GET") {
            headers["Content-Type"] = "application/json"
            headers["X-ZalvoTix-Request"] = "1"
        }

        // The path joins after "/machines", giving base + "/lp/app/v1/machines" + path.
        val u = url(address, "/machines$path")
        // Both the pinned and plain paths use a 60-second timeout and an empty body for GET. The
        // two specific exception types are unrelated, so their order between them is free, but
        // both must come before the general Exception.
        val r = try {
            if (pin != null) {
                http.pinned(method, u,
                    headers, body = if (method == "GET") "" else body, pinHex = pin, timeoutMs = 60000)
            } else {
                http.request(method, u,
                    headers, body = if (method == "GET") "" else body, timeoutMs = 60000)
            }
        } catch (_: UnsupportedOperationException) {
            return AppResult.Err("no_pin", "This computer can't check that server's certificate, so ${Brand.name} won't talk to it.")
        } catch (_: SecurityException) {
            return AppResult.Err("pin_mismatch",
                "That server's certificate is not the one this computer remembered when it paired. " +
                    "Nothing was sent. If you changed the server's certificate, remove it here and " +
                    "pair again.")
        } catch (_: Exception) {
            return AppResult.Err("offline", "Couldn't reach it.", offline = true, retryable = true)
        }

        // A gateway error or no answer at all means the server couldn't be reached.
        if (r.code in 502..504 || r.code == 0) {
            // Other statuses, including 500 and 4xx, come back as Ok so the caller reads the
            // server's own answer. Example: 503 gives offline with status 503, while 404 gives
            // Ok(MachinesAnswer(404, body)).
            return AppResult.Err("offline", "Couldn't reach it.", status = r.code, retryable = true)
        }
        // This checks the length in characters, not bytes, against the same 41,943,040 figure as
        // the request limit.
        if (r.body.length > 40 * 1024 * 1024) {
            return AppResult.Err("error", "The server's answer was too big.", r.code)
        }
        return AppResult.Ok(MachinesAnswer(r.code, r.body))
    }

    /**
     * kept overrides the reply's kept field when given. conflict reads the flag that call merged
     * in for a 409, and is false when that flag is absent.
     */
    private fun keyringOf(o: JsonObject, kept: Boolean? = null) = KeyringAnswer(
        kept = kept ?: ((o["kept"] as? JsonPrimitive)?.booleanOrNull == true),
        text = str(o, "text"),
        hash = str(o, "hash"),
        at = str(o, "at"),
        conflict = (o["conflict"] as? JsonPrimitive)?.booleanOrNull == true)

    /**
     * Uses a 30-second timeout; sshKeyOf lays any unlock object over the parsed SSH grant.
     */
    fun sshKey(address: String, key: String, publicKey: String,
               pin: String? = null): AppResult<SshGrant> =
        call("POST", address, "/ssh-key", key, buildJsonObject {
            put("publicKey", publicKey)
        }, pin, timeoutMs = 30000).map { o -> sshKeyOf(o) }

    /**
     * A DELETE that carries a body. call sends the payload for methods other than GET, so the
     * public key reaches the server.
     */
    fun sshKeyRemove(address: String, key: String, publicKey: String,
                     pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/ssh-key", key, buildJsonObject {
            put("publicKey", publicKey)
        }, pin, timeoutMs = 30000).map { }

    /**
     * Same endpoint as appList, keeping only the tiles and ignoring the dashboards.
     */
    fun apps(address: String, key: String, pin: String? = null): AppResult<List<AppTile>> =
        call("GET", address, "/apps", key, null, pin).map { o -> tilesOf(o) }

    /**
     * Reads the same /apps answer as apps, keeping the tiles and whatever Dashboards.parse finds.
     */
    fun appList(address: String, key: String, pin: String? = null): AppResult<AppList> =
        call("GET", address, "/apps", key, null, pin).map { o -> appListOf(o) }

    /**
     * Entries that are not objects or have no app text are dropped. title falls back to the app
     * id, which the !! can read because app was already found, and signin defaults to "password".
     */
    private fun tilesOf(o: JsonObject): List<AppTile> {
        return arr(o, "apps").mapNotNull { e ->
            val m = e as? JsonObject ?: return@mapNotNull null
            AppTile(
                app = str(m, "app") ?: return@mapNotNull null,
                title = str(m, "title") ?: str(m, "app")!!,
                icon = str(m, "icon"),
                address = str(m, "address"),
                signin = str(m, "signin") ?: "password")
        }
    }

    // Only app ids of 2 to 40 lowercase letters, digits or underscores are asked for.
    fun appIcon(address: String, key: String, app: String,
                pin: String? = null): AppResult<AppIconFile> =
        if (!app.matches(Regex("[a-z0-9_]{2,40}"))) AppResult.Err("not_found", "No such icon.")
        else when (val r = call("GET", address, "/apps/$app/icon?as=json", key, null, pin,
            timeoutMs = 20000)) {
            is AppResult.Err -> r
            is AppResult.Ok -> AppIconFile.parse(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    /**
     * sharedOf reads the answer; a missing shared object gives state "unavailable" and no folders.
     */
    fun shared(address: String, key: String, pin: String? = null): AppResult<SharedInfo> =
        call("GET", address, "/shared", key, null, pin).map { o -> sharedOf(o) }

    /**
     * vpnOf reads availability, canMake and device names. vpnPieces fetches the same /vpn path but
     * reads it through vpnMade.
     */
    fun vpn(address: String, key: String, pin: String? = null): AppResult<VpnInfo> =
        call("GET", address, "/vpn", key, null, pin).map { o -> vpnOf(o) }


    /** The number of notifications waiting. */
    fun notifications(address: String, key: String, pin: String? = null): AppResult<Int> =
        when (val r = noticeList(address, key, pin)) {
            is AppResult.Ok -> AppResult.Ok(r.value.count { !it.read })
            is AppResult.Err -> r
        }

    /** The setup steps the server lists, with whether each is done. */
    fun finishSetup(address: String, key: String, pin: String? = null): AppResult<List<SetupItem>> =
        call("GET", address, "/finish-setup", key, null, pin).map { o -> parseSetupItems(o) }

    /**
     * Asks the server for a one-time panel session, optionally for the given host.
     * A reply without a token counts as an error.
     */
    fun panelSession(address: String, key: String, pin: String? = null,
                     host: String? = null): AppResult<PanelSession> =
        call("POST", address, "/panel-session", key,
            buildJsonObject { if (host != null) put("host", host) }, pin).map { o -> parsePanelSession(o) }.let { r ->
            if (r is AppResult.Ok && r.value.token.isBlank())
                // An Err from call passes through unchanged. Only an Ok whose parsed token is
                // blank, including a missing token, becomes this error.
                AppResult.Err("error", "The server gave no session.") else r
        }

    // ---- App login: requests go under /api/me/app-login when made through the panel,
    // ---- otherwise under /lp/app/v1/app-login.
    fun appLogin(method: String, address: String, key: String, sub: String,
                 body: JsonObject? = null, pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        call(method, address, sub, key, body, pin, 15_000,
            if (panel) "/api/me/app-login" else "/lp/app/v1/app-login")

    /**
     * Status 404 is attached, so the result looks like a not_found answer although no request was
     * made.
     */
    private fun badApp() = AppResult.Err("not_found", "No such app.", 404)

    // Status and the actions below are sub-paths of the app-login path.
    fun appLoginStatus(address: String, key: String, pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        appLogin("GET", address, key, "", null, pin, panel)

    /**
     * Both the app id and the package are checked before any request; the label is sent unchecked.
     * The action is a sub-path of the chosen prefix: with panel = true and app "mail", it posts to
     * "/api/me/app-login/mail/approve".
     */
    fun appLoginApprove(address: String, key: String, app: String, pkg: String, label: String,
                        pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app) || !pkgOk.matches(pkg)) badApp()
        else appLogin("POST", address, key, "/$app/approve",
            buildJsonObject { put("pkg", pkg); put("label", label) }, pin, panel)

    /**
     * Same checks as approve, sending only the package.
     */
    fun appLoginCode(address: String, key: String, app: String, pkg: String,
                     pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app) || !pkgOk.matches(pkg)) badApp()
        else appLogin("POST", address, key, "/$app/code",
            buildJsonObject { put("pkg", pkg) }, pin, panel)

    /**
     * Only the app id is checked, since no package is sent.
     */
    fun appLoginRevoke(address: String, key: String, app: String,
                       pin: String? = null, panel: Boolean = false): AppResult<JsonObject> =
        if (!appIdOk.matches(app)) badApp()
        else appLogin("DELETE", address, key, "/$app", null, pin, panel)

    /** Builds a [VpnMade] from the server's reply: the device (under `device` or `thisDevice`),
     *  its interface and the peer. A missing field stays blank; keepalive defaults to 25. */
    private fun vpnMade(o: JsonObject): VpnMade {
        // If "device" is present at all, it is the one used: a non-object there casts to null, and
        // "thisDevice" is not tried.
        val dev = (o["device"] ?: o["thisDevice"]) as? JsonObject
        val itf = o["interface"] as? JsonObject
        // A missing or non-object peer marks the result pending, leaves serverPublicKey and allowedIps blank,
        // and sets keepalive to 25.
        val peer = o["peer"] as? JsonObject
        // Unlike the other text readers, this one takes only JSON strings, so a number or boolean
        // reads as missing.
        fun s(e: JsonElement?) = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        // Still pending when the server says so or when it sent no peer yet.
        val pending = (o["pending"] as? JsonPrimitive)?.booleanOrNull == true || peer == null
        // allowedIps is read only as a string here; an array, which inviteVpn accepts, reads as ""
        // in this path.
        return VpnMade(
            name     = s(dev?.get("name")) ?: "",
            address  = s(dev?.get("address")) ?: s(itf?.get("address")) ?: "",
            serverPublicKey = s(peer?.get("publicKey")) ?: "",
            endpoint = s(peer?.get("endpoint")),
            lanEndpoint = s(peer?.get("lanEndpoint")),
            allowedIps = s(peer?.get("allowedIps")) ?: "",
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            pending  = pending)
    }

    /** Registers this device's VPN public key on the server. */
    fun vpnCreate(address: String, key: String, publicKey: String, platform: String, pin: String? = null): AppResult<VpnMade> =
        call("POST", address, "/vpn/device", key,
            buildJsonObject { put("pubkey", publicKey); put("platform", platform) }, pin).map { vpnMade(it) }

    /** Reads this device's VPN settings from the server. */
    fun vpnPieces(address: String, key: String, pin: String? = null): AppResult<VpnMade> =
        call("GET", address, "/vpn", key, null, pin).map { vpnMade(it) }

    /** Removes this device's VPN profile from the server. */
    fun vpnDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/vpn/device", key, null, pin).map { }

    // ----- Handover: sealed items the server holds until they are taken.
    /** The ids of the handover items waiting on the server. */
    fun handoverList(address: String, key: String, pin: String? = null): AppResult<List<String>> =
        call("GET", address, "/handover", key, null, pin).map { o -> parseHandoverIds(o) }

    /** One waiting handover item, as the server holds it. */
    fun handoverSealed(address: String, key: String, id: String, pin: String? = null): AppResult<JsonObject> =
        call("GET", address, "/handover/$id", key, null, pin).map { parseSealed(it) }

    /** Removes a handover item from the server once it has been taken. */
    fun handoverAck(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/handover/$id", key, null, pin).map { }

    /** The devices known to the server. */
    fun devices(address: String, key: String, pin: String? = null): AppResult<List<DeviceRow>> =
        call("GET", address, "/devices", key, null, pin).map { o -> parseDevices(o) }

    /** The people on the server. */
    fun people(address: String, key: String, pin: String? = null): AppResult<List<AppPerson>> =
        call("GET", address, "/people", key, null, pin).map { o -> parsePeople(o) }

    /** What removed people left behind, read from the same /people reply. */
    fun peopleLeft(address: String, key: String, pin: String? = null): AppResult<List<LeftBehind>> =
        call("GET", address, "/people", key, null, pin).map { o -> parsePeopleLeft(o) }

    /** Wipes what a removed person left on the server; the person's username in the body confirms it. */
    fun wipeLeft(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
        // The id must be letters, digits, '_' or '-', so it cannot carry a '/', '.' or '?' into
        // the path; the check happens before any request.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
        // The username is sent as confirm, alongside the id in the path.
        return call("POST", address, "/people/removed/$id/wipe", key,
            buildJsonObject { put("confirm", username) }, pin).map { }
    }

    /** Turn root login on, or off. */
    fun setRootLogin(address: String, key: String, id: String, enabled: Boolean, pin: String? = null): AppResult<Unit> {
        // Same id rule as wipeLeft, applied before the request.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That person isn't valid.")
        }
        // Only the enabled flag is sent; the answer is discarded.
        return call("POST", address, "/people/$id/root-login", key,
            buildJsonObject { put("enabled", enabled) }, pin = pin)
            .map { }
    }

    /** Wipe one person's vault. Typed-consent: the username is sent as confirmation. */
    fun vaultReset(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
        // Same id rule as wipeLeft, applied before the request.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That person isn't valid.")
        }
        // The username goes in as confirm for the vault wipe.
        return call("POST", address, "/people/$id/vault/reset", key,
            buildJsonObject { put("confirm", username) }, pin = pin)
            .map { }
    }

    /** Remove a paired device. */
    fun revokeDevice(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
        // Same id rule as for people, with a device-specific message.
        if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
            return AppResult.Err("error", "That device name is not valid.")
        }
        // A DELETE with no body; the answer is discarded.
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
        // admin appears only when true, so an ordinary invite carries no admin field. hours is
        // sent as a JSON number.
        val body = buildJsonObject {
            put("username", username)
            if (deviceName.isNotBlank()) put("deviceName", deviceName)
            if (hours != null) put("hours", hours)
            if (admin) put("admin", true)
        }
        return when (val r = call("POST", address, "/invites", key, body, pin = pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> {
                // The JSON object is turned back into text for People.invite, and a null from it
                // becomes an error.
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
            // Entries that are not objects are dropped.
            val m = it as? JsonObject ?: return@mapNotNull null
            fun s(k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull
            // The id must be letters or digits only. username and deviceName default to empty, and
            // expiresAt stays null when absent.
            val id = s("id")?.takeIf { v -> v.all { ch -> ch.isLetterOrDigit() } } ?: return@mapNotNull null
            AppInvite(id, s("username").orEmpty(), s("deviceName").orEmpty(), s("expiresAt"))
        }

    /** Revoke a pending invite. */
    fun inviteRevoke(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
        // Stricter than the people and device checks: '_' and '-' are refused here, matching what
        // parseInvites keeps.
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
        call("GET", address, "/notifications", key, null, pin = pin).map { parseNoticeList(it) }

    /**
     * Mark notices read. Pass specific [ids] to mark only those, or `null` to mark all.
     */
    fun noticesRead(address: String, key: String, ids: List<String>?, pin: String? = null): AppResult<Unit> {
        // null sends {"all":true}, while an empty list sends {"ids":[]}, so an empty list is kept
        // distinct from null.
        val body = if (ids == null) buildJsonObject { put("all", true) }
        else buildJsonObject {
            put("ids", JsonArray(ids.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
        return call("POST", address, "/notifications/read", key, body, pin = pin)
            .map { }
    }

    /** Read the push subscription state. */
    fun pushInfo(address: String, key: String, pin: String? = null): AppResult<PushInfo> =
        call("GET", address, "/push", key, null, pin = pin).map { parsePushInfo(it) }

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
            // The keys object appears only when both p256dh and auth are non-null; with either
            // missing, neither is sent.
            put("endpoint", endpoint)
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
     * An Err passes through with its code, message and status as they were. f runs only on Ok, and
     * an exception thrown inside f is not caught here.
     */
    private fun <T> AppResult<JsonObject>.map(f: (JsonObject) -> T): AppResult<T> =
        when (this) {
            is AppResult.Err -> this
            is AppResult.Ok -> AppResult.Ok(f(value))
        }

    /**
     * Reads the text of a JSON primitive, giving null for a missing field, an object, an array or
     * JSON null; a number such as 7 comes back as "7".
     */
    private fun redeemedText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    /**
     * Same reading as redeemedText, used by inviteRedeem for the dashboard URL.
     */
    private fun inviteRedeemText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    /**
     * Same reading as redeemedText, used by backupRedeem.
     */
    private fun backupRedeemText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    /**
     * Same reading as redeemedText, used by inviteVpn.
     */
    private fun inviteVpnText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    // The server's answer carries nothing the phone needs.
    private fun passwordFirstOf(reply: JsonObject) = Unit

    /** A text field, with a literal "null" read as missing. */
    private fun vaultText(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /**
     * available and asked are true only for an explicit true. email and vaultUrl become "" when
     * they are missing or the text "null".
     */
    private fun vaultOf(o: JsonObject): MemberVault = MemberVault(
        (o["available"] as? JsonPrimitive)?.booleanOrNull == true,
        vaultText(o, "email") ?: "",
        // An unknown state counts as none.
        vaultText(o, "state")?.takeIf { it in MemberVault.STATES } ?: "none",
        vaultText(o, "vaultUrl") ?: "",
        (o["asked"] as? JsonPrimitive)?.booleanOrNull == true,
    )

    /**
     * wanted needs an explicit true. A state outside SecondStep.STATES, or no state at all, reads
     * as "none".
     */
    private fun secondStepOf(o: JsonObject): SecondStep = SecondStep(
        (o["wanted"] as? JsonPrimitive)?.booleanOrNull == true,
        (o["state"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in SecondStep.STATES } ?: "none",
    )

    private fun secondStepSetOf(reply: JsonObject) = Unit

    private fun vaultAskResetOf(reply: JsonObject) = Unit

    /** A string field, or empty when missing or not a string. */
    private fun personText(p: JsonObject, k: String): String =
        (p[k] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

    /**
     * A person is kept only with a plausible email and a non-empty name;
     * control characters are dropped from the name and it is cut to 64.
     */
    private fun personOf(j: JsonElement?): LinkPerson? {
        // A non-object gives null.
        val p = j as? JsonObject ?: return null
        val email = personText(p, "email").trim().lowercase()
        // Control characters are removed before trimming and cutting, so a tab inside a name
        // disappears rather than counting toward the 64.
        val name = personText(p, "name").filterNot { it.isISOControl() }.trim().take(64)
        // Both rules must hold: an email of 3 to 128 characters containing '@', and a name that
        // stays non-empty. Otherwise the person is null and is dropped from lists.
        return if (email.length in 3..128 && '@' in email && name.isNotEmpty()) LinkPerson(email, name) else null
    }

    /**
     * me and found may be null. The people array is cut to its first 100 entries before bad ones
     * are dropped, so fewer than 100 may remain.
     */
    private fun vaultPeopleOf(o: JsonObject): PeopleReply = PeopleReply(
        personOf(o["me"]),
        personOf(o["found"]),
        (o["people"] as? JsonArray).orEmpty().take(100).mapNotNull { personOf(it) },
    )

    private fun vaultRegisterOf(reply: JsonObject) = Unit

    private fun keyringGetOf(o: JsonObject): KeyringAnswer = keyringOf(o)

    private fun keyringPrevOf(o: JsonObject): KeyringAnswer = keyringOf(o)

    /**
     * Sets kept to true whatever the reply's kept field says.
     */
    private fun keyringPutOf(o: JsonObject): KeyringAnswer = keyringOf(o, true)

    /**
     * Returns a KeyringAnswer with its default values without reading the reply.
     */
    private fun keyringDeleteOf(reply: JsonObject): KeyringAnswer = KeyringAnswer()

    /** A text field, with a literal "null" read as missing. */
    private fun keyringText(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /** The SSH grant, with the disk-unlock details laid over it when the server sends them. */
    private fun sshKeyOf(o: JsonObject): SshGrant {
        // When SshGrant.parse yields null, a grant with no user, no ports and keyInstalled true is
        // used as the base.
        val g = SshGrant.parse(o["ssh"] as? JsonObject) ?: SshGrant(null, emptyList(), true)
        // With no unlock object, the grant is returned as parsed.
        val u = o["unlock"] as? JsonObject ?: return g
        val pending = unlockPendingIn(u)
        // diskUnlock takes the unlock object's available flag when it is a boolean, otherwise the
        // grant's own value; the last argument is the pending value computed above.
        return SshGrant(
            g.user,
            g.ports,
            g.keyInstalled,
            g.hostKeys,
            (u["available"] as? JsonPrimitive)?.booleanOrNull ?: g.diskUnlock,
            when {
                // A pending unlock decides first: keyInUnlock is null, whatever available says.
                pending -> null
                (u["available"] as? JsonPrimitive)?.booleanOrNull == true ->
                    (u["status"] as? JsonPrimitive)?.contentOrNull?.let {
                        // The accepted statuses here are added, present and ok, a different set
                        // from the one pairRedeem accepts. With available true, any other status
                        // gives false and a missing status gives null. When available is not true,
                        // keyInUnlock keeps the grant's own value.
                        it == "added" || it == "present" || it == "ok"
                    }
                else -> g.keyInUnlock
            },
            g.logins,
            g.rootAvailable,
            pending,
        )
    }

    private fun sshKeyRemoveOf(reply: JsonObject) = Unit

    private fun appsOf(o: JsonObject): List<AppTile> = tilesOf(o)

    /** The tiles and the dashboards. */
    private fun appListOf(o: JsonObject): AppList = AppList(tilesOf(o), Dashboards.parse(o))

    private fun tileText(m: kotlinx.serialization.json.JsonObject, k: String): String? =
        (m[k] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull


    private fun sharedText(m: kotlinx.serialization.json.JsonObject, k: String): String? =
        (m[k] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    /**
     * A missing shared object gives state "unavailable", a null title and no folders.
     */
    private fun sharedOf(o: JsonObject): SharedInfo {
        val sh = o["shared"] as? JsonObject
        return SharedInfo(
            (sh?.get("state") as? JsonPrimitive)?.contentOrNull ?: "unavailable",
            (sh?.get("title") as? JsonPrimitive)?.contentOrNull,
            // A folder without a name is skipped.
            (sh?.get("folders") as? JsonArray).orEmpty().mapNotNull { e ->
                val m = e as? JsonObject ?: return@mapNotNull null
                // A missing kind becomes "". bytes and files stay null unless they are whole
                // numbers, and on is true unless the folder sends an explicit false.
                val kind = sharedText(m, "kind") ?: ""
                val name = sharedText(m, "name") ?: return@mapNotNull null
                SharedFolder(
                    kind,
                    name,
                    (m["bytes"] as? JsonPrimitive)?.longOrNull,
                    (m["files"] as? JsonPrimitive)?.longOrNull,
                    (m["on"] as? JsonPrimitive)?.booleanOrNull ?: true,
                    sharedText(m, "direction"),
                )
            },
        )
    }

    /** Whether a VPN is available and whether a device can be made on it. */
    private fun vpnOf(o: kotlinx.serialization.json.JsonObject): VpnInfo {
        // A missing devices array gives an empty list, and entries without a name primitive are
        // dropped. available and canMake are true only for an explicit true.
        val vpn = o["devices"] as? kotlinx.serialization.json.JsonArray
        return VpnInfo(
            available = (o["available"] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull ?: false,
            canMake = (o["canMake"] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull ?: false,
            // The devices on the org's network, by name.
            devices = vpn.orEmpty().mapNotNull { el ->
                (el as? kotlinx.serialization.json.JsonObject)?.get("name")
                    ?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull }
            },
        )
    }

    // --- JSON field readers: null means ABSENT or not a primitive ("don't know"), NOT false.
    // jsonFlag is true only for an explicit boolean true. ---
    private fun jsonString(m: JsonObject, k: String) = (m[k] as? JsonPrimitive)?.contentOrNull
    private fun jsonBoolean(m: JsonObject, k: String) = (m[k] as? JsonPrimitive)?.booleanOrNull
    private fun jsonFlag(m: JsonObject, k: String) = jsonBoolean(m, k) == true


    /** Explicit boolean → itself; absent OR non-boolean → null,
     *  so "don't know" never looks like a clean false. */
    private fun keyFlag(ks: JsonObject?, k: String) =
        (ks?.get(k) as? JsonPrimitive)?.booleanOrNull

    /**
     * The text of a primitive element; null for an object, an array or JSON null.
     */
    private fun primitiveContent(e: JsonElement) = (e as? JsonPrimitive)?.contentOrNull

    /** "items" array → setup items; entries that aren't objects or lack an id are dropped. */
    private fun parseSetupItems(o: JsonObject): List<SetupItem> {
        // A missing or non-array items field gives an empty list.
        val items = o["items"] as? JsonArray ?: return emptyList()
        return items.mapNotNull { el ->
            val it = el as? JsonObject ?: return@mapNotNull null
            val how = it["how"] as? JsonObject
            // title and why default to "" and state to "unknown". The how object is optional, and
            // its kind and path stay null without it.
            SetupItem(
                id = jsonString(it, "id") ?: return@mapNotNull null,
                title = jsonString(it, "title").orEmpty(),
                state = jsonString(it, "state") ?: "unknown",
                why = jsonString(it, "why").orEmpty(),
                howKind = (how?.get("kind") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
                howPath = (how?.get("path") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
            )
        }
    }

    // --- parse ---

    /**
     * Panel reply → session. The login URL is kept only when it starts with https://;
     * otherwise gateUrl is null while token and host are still used.
     */
    private fun parsePanelSession(o: JsonObject) = PanelSession(
        token = jsonString(o, "token").orEmpty(),
        host = jsonString(o, "host").orEmpty(),
        expiresIn = (o["expiresIn"] as? JsonPrimitive)?.longOrNull ?: 0L,
        gateUrl = ((o["gate"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.startsWith("https://") },
    )

    /**
     * Reads the reply through vpnMade, the same reading vpnCreate and vpnPieces use.
     */
    private fun parseVpnCreate(it: JsonObject) = vpnMade(it)

    // No "thisDevice" object in the reply → null.
    private fun parseVpnPieces(o: JsonObject) =
        (o["thisDevice"] as? JsonObject)?.let { vpnMade(o) }

    // The reply body carries nothing the caller needs.
    private val vpnDeleteResult: (JsonObject) -> Unit = {}

    // Pending handover ids; entries without an id are skipped, at most 20 are kept.
    private fun parseHandoverIds(o: JsonObject) =
        (o["pending"] as? JsonArray ?: emptyList())
            .mapNotNull { jsonString((it as? JsonObject) ?: return@mapNotNull null, "id") }
            .take(20)
    /**
     * A missing or non-object sealed field gives an empty object, so handoverSealed succeeds with
     * nothing inside.
     */
    private fun parseSealed(o: JsonObject) = o["sealed"] as? JsonObject ?: JsonObject(emptyMap())

    // The reply body carries nothing the caller needs.
    private val handoverAckResult: (JsonObject) -> Unit = {}

    /**
     * Devices reply → rows, remembering "diskUnlock" on the way. Key flags the bridge
     * didn't send stay null (don't-know); logins are kept only when they look like
     * user names, at most 8.
     */
    private fun parseDevices(o: JsonObject): List<DeviceRow> {
        // Overwritten on each devices reply, including with null when the reply has no boolean
        // diskUnlock, so it reflects the latest parse only.
        lastDiskUnlock = jsonBoolean(o, "diskUnlock")
        // Rows that are not objects or have no id are dropped.
        return (o["devices"] as? JsonArray ?: emptyList()).mapNotNull {
            val d = (it as? JsonObject) ?: return@mapNotNull null
            val keys = d["keys"] as? JsonObject
            // current is true only for an explicit true. The three key flags stay null unless the
            // keys object carries a boolean for each, and logins keep at most 8 names matching the
            // login-name pattern.
            DeviceRow(
                id = jsonString(d, "id") ?: return@mapNotNull null,
                label = jsonString(d, "label").orEmpty(),
                platform = jsonString(d, "platform"),
                lastSeen = jsonString(d, "lastSeen"),
                current = jsonFlag(d, "current"),
                keySsh = keyFlag(keys, "ssh"),
                keyUnlock = keyFlag(keys, "unlock"),
                keyRoot = keyFlag(keys, "root"),
                logins = (d["logins"] as? JsonArray).orEmpty().mapNotNull { n ->
                    primitiveContent(n)
                        ?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }
                }.take(8),
            )
        }
    }

    /**
     * People without an id made of letters, digits, '_' or '-' are dropped.
     */
    private fun parsePeople(o: JsonObject) = (o["people"] as? JsonArray ?: emptyList()).mapNotNull {
        val p = (it as? JsonObject) ?: return@mapNotNull null
        // primary is filled from rootLoginLocked. role is "owner" when the owner flag is an
        // explicit true; otherwise it is the role text if that is 3 to 16 lowercase letters, or
        // null, so {"role":"Admin"} gives null.
        AppPerson(
            id = jsonString(p, "id")?.takeIf { id -> id.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } } ?: return@mapNotNull null,
            username = jsonString(p, "username").orEmpty(),
            name = jsonString(p, "name"),
            // Only an explicit true counts; absent or non-boolean reads as false.
            primary = jsonFlag(p, "rootLoginLocked"),
            rootLogin = jsonFlag(p, "rootLogin"),
            role = if (jsonFlag(p, "owner")) "owner"
                else jsonString(p, "role")?.takeIf { Regex("[a-z]{3,16}").matches(it) },
            // A vault state the app doesn't know reads as "none".
            vault = jsonString(p, "vault")?.takeIf { it in MemberVault.STATES } ?: "none",
            // True whenever the reply carries a "vaultAsked" value.
            vaultAsked = jsonString(p, "vaultAsked") != null,
        )
    }

    /**
     * A missing or non-array removed field gives an empty list.
     */
    private fun parsePeopleLeft(o: JsonObject): List<LeftBehind> =
        (o["removed"] as? JsonArray)?.mapNotNull { el ->
            val m = el as? JsonObject ?: return@mapNotNull null
            // Only non-empty ids made of letters, digits, '_' and '-' are kept.
            val id = jsonString(m, "id")?.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
                ?: return@mapNotNull null
            // Names fall back in order: the username to the id, and the name to the username and
            // then the id, so {"id":"p1"} yields username "p1" and name "p1". The vault, keyring
            // and wiping flags need an explicit true.
            LeftBehind(
                id,
                jsonString(m, "username") ?: id,
                jsonString(m, "name") ?: jsonString(m, "username") ?: id,
                jsonString(m, "removedAt"),
                jsonFlag(m, "vault"),
                jsonFlag(m, "keyring"),
                jsonFlag(m, "wiping"),
            )
        } ?: emptyList()

    private fun wipeLeftDone(it: JsonObject) {}

    private fun setRootLoginDone(it: JsonObject) {}

    private fun vaultResetDone(it: JsonObject) {}

    private fun revokeDeviceDone(it: JsonObject) {}

    private fun parseInviteList(o: JsonObject): List<AppInvite> = parseInvites(o)
    private fun parseInvitesString(m: JsonObject, k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull

    private fun inviteRevokeDone(it: JsonObject) {}

    private fun changePasswordDone(it: JsonObject) {}

    /** Strip control chars (incl. newlines/CR) from a wire string and bound its length. */
    private fun cleanNotice(v: String?, max: Int): String =
        v.orEmpty().filter { it >= ' ' }.trim().take(max)

    private fun noticeString(m: JsonObject, k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull

    private fun parseNoticeList(o: JsonObject): List<NoticeItem> {
        // The list is read from notifications, or from items when notifications is absent. A
        // notifications value that is present but not an array gives an empty list rather than
        // falling back to items.
        val list = (o["notifications"] ?: o["items"]) as? JsonArray ?: return emptyList()
        // Only the first 100 entries are looked at, before invalid ones are dropped, so one reply
        // yields at most 100 notices.
        return list.take(100).mapNotNull { el ->
            val m = el as? JsonObject ?: return@mapNotNull null
            // A notice survives only with a strictly-shaped id and a non-empty title.
            val id = noticeString(m, "id")?.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,64}")) }
                ?: return@mapNotNull null
            // cleanNotice removes characters below a space, then trims and cuts the title to 160.
            // A title of only control characters ends up empty, and the notice is skipped.
            val title = cleanNotice(noticeString(m, "title"), 160)
            if (title.isEmpty()) return@mapNotNull null
            // The path is kept only as a relative path (no "//", no "..", under 200 chars) made of
            // letters, digits and "/-_.~?=&#%". `isLetterOrDigit` admits non-ASCII letters too.
            val link = noticeString(m, "path")?.takeIf {
                // Traced: "/vpn?tab=1" is kept, while "//host", "/a/../b" and "vpn" (no leading
                // slash) are refused. A refused path leaves link null but keeps the notice.
                it.startsWith("/") && !it.startsWith("//") && !it.contains("..") && it.length < 200 &&
                    it.all { c -> c.isLetterOrDigit() || c in "/-_.~?=&#%" }
            }
            // Only the first 8 detail entries are read, and a pair survives only when both the
            // label (cut to 40) and the value (cut to 200) are non-empty after cleaning.
            val details = (m["details"] as? JsonArray).orEmpty().take(8).mapNotNull { d ->
                    val o2 = d as? JsonObject ?: return@mapNotNull null
                    val l = cleanNotice((o2["label"] as? JsonPrimitive)?.contentOrNull, 40)
                    val v = cleanNotice((o2["value"] as? JsonPrimitive)?.contentOrNull, 200)
                    if (l.isNotEmpty() && v.isNotEmpty()) l to v else null
                }
            // level counts as high only for the exact text "high", and read defaults to false. The
            // list is sorted by the at text, which puts the newest first when all are ISO
            // timestamps in one format; a missing at becomes "" and sorts last.
            NoticeItem(
                id,
                noticeString(m, "at") ?: "",
                cleanNotice(noticeString(m, "event"), 24),
                cleanNotice(noticeString(m, "appName"), 60),
                noticeString(m, "level") == "high",
                title,
                cleanNotice(noticeString(m, "body"), 500),
                link,
                (m["read"] as? JsonPrimitive)?.booleanOrNull ?: false,
                details,
            )
        }.sortedByDescending { it.atIso }
    }

    private fun noticesReadDone(it: JsonObject) {}

    /**
     * A blank ntfy value becomes null. Only addresses beginning with "http" are kept, which admits
     * both http and https.
     */
    private fun parsePushInfo(o: JsonObject): PushInfo {
        val p = o["push"] as? JsonObject
        return PushInfo(
            (p?.get("ntfy") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            (p?.get("addresses") as? JsonArray).orEmpty().mapNotNull { el ->
                (el as? JsonPrimitive)?.contentOrNull?.takeIf { it.startsWith("http") }
            },
        )
    }

    /**
     * Writes the two keys into the builder it is given, the same pair that pushRegister nests
     * under keys.
     */
    private fun pushRegisterBody(p256dh: String, auth: String, b: JsonObjectBuilder) {
        b.put("p256dh", p256dh); b.put("auth", auth)
    }

    private fun pushRegisterDone(it: JsonObject) {}
    private fun pushDeleteDone(it: JsonObject) {}
}
