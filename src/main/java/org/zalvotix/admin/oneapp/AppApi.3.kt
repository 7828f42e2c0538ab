package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class AppApi {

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
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            // Optional fields are left out of the body entirely rather than sent as JSON null.
            if (deviceId != null) put("deviceId", deviceId)
            if (wgPublic != null) put("pubkey", wgPublic)
            if (sshPublic != null) put("sshPublicKey", sshPublic)
        }
        val ok = call("POST", address, "/pair/redeem", null, body, pin, timeoutMs)
        if (ok is AppResult.Err) return ok
        // The cast holds because the Err case has already returned.
        val o = (ok as AppResult.Ok).value
        // A successful call whose body redeemed() cannot read still becomes an Err.
        val redeemed = redeemed(o) ?: return AppResult.Err(
            "error", "The server's answer wasn't understood."
        )
        val sshObj = o["ssh"] as? JsonObject
        val ssh = if (sshObj == null) null else {
            // A failed unlock step rides under "ssh" with ok:false - branch on the literal
            // boolean, not key presence.
            val isOk = (sshObj["ok"] as? JsonPrimitive)?.booleanOrNull
            // Only an explicit ok:false takes the failure branch. A missing or non-boolean "ok"
            // falls through to the success parse.
            if (isOk == false) {
                RedeemedSsh(
                    port = null,
                    user = null,
                    code = (sshObj["code"] as? JsonPrimitive)?.contentOrNull ?: "failed",
                    hint = (sshObj["error"] as? JsonPrimitive)?.contentOrNull?.take(300),
                )
            } else {
                // The first valid port in the list wins.
                val port = (sshObj["ports"] as? JsonArray)?.firstNotNullOfOrNull {
                    (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 }
                }
                // A user name that fails the pattern becomes null rather than an error, so the
                // redeem still succeeds.
                val user = (sshObj["user"] as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { u -> Regex("[a-z_][a-z0-9_-]{0,31}").matches(u) }
                // A missing array gives an empty list. Keys of 2000 or more characters are dropped
                // before the cap of 8, so up to 8 valid keys survive.
                val hostKeys = ((sshObj["hostKeys"] as? JsonArray) ?: JsonArray(emptyList()))
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.length < 2000 } }
                    .take(8)
                val unlock = sshObj["unlock"] as? JsonObject
                // An unlock still pending is never counted as offered, even when "available" is
                // true, so unlockOk stays null in that case.
                val unlockOffered = unlock != null &&
                    (unlock["available"] as? JsonPrimitive)?.booleanOrNull == true &&
                    !unlockPendingIn(unlock)
                val unlockOk = if (unlockOffered) {
                    // The !! cannot fail, since unlockOffered is only true when unlock is
                    // non-null. A missing status leaves unlockOk null, and any status outside the
                    // list makes it false.
                    val st = (unlock!!["status"] as? JsonPrimitive)?.contentOrNull
                    st?.let { it in listOf("added", "replaced", "unchanged", "already-authorized") }
                } else null
                // unlockAvailable carries the raw flag, so it can be true while unlockOk is null
                // because the unlock is pending.
                RedeemedSsh(
                    port = port, user = user, hostKeys = hostKeys,
                    unlockAvailable = (unlock?.get("available") as? JsonPrimitive)?.booleanOrNull,
                    unlockOk = unlockOk,
                    unlockPending = unlock != null && unlockPendingIn(unlock),
                    status = (sshObj["status"] as? JsonPrimitive)?.contentOrNull
                        ?.takeIf { s -> s.matches(Regex("[a-z-]{1,24}")) },
                )
            }
        }
        // The dashboard link rides on the same redeem response.
        val dashboardObj = o["dashboard"] as? JsonObject
        // A missing dashboard object or url gives a null link, not an error.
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
        val body = buildJsonObject {
            put("token", token)
            put("password", password)
            put("device", device(deviceName, platform, appVersion))
            if (pubkey != null) put("pubkey", pubkey)
            if (deviceId != null) put("deviceId", deviceId)
        }
        // Join passes no key, and the token and password in the body stand in for it.
        val ok = call("POST", address, "/join", null, body, pin, timeoutMs)
        if (ok is AppResult.Err) return ok
        val o = (ok as AppResult.Ok).value
        val redeemed = redeemed(o) ?: return AppResult.Err(
            "error", "The server's answer wasn't understood."
        )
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
        val body = buildJsonObject { put("password", password) }
        // map { } discards the response body and keeps only success or the error.
        return call("POST", address, "/password/first", key, body, pin, 30_000).map { }
    }

    /** GET /vault - what this owner can do + this member's lockouts. */
    fun vault(address: String, key: String, pin: String? = null): AppResult<MemberVault> =
        call("GET", address, "/vault", key, null, pin).map { o ->
            MemberVault(
                (o["auth"] as? JsonPrimitive)?.contentOrNull ?: "open",
                (o["twoFactor"] as? JsonPrimitive)?.booleanOrNull ?: true,
                (o["hibp"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (o["locked"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (o["codeResetPending"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }

    /** GET /second-step - has this owner set one yet? */
    fun secondStep(address: String, key: String, pin: String? = null): AppResult<SecondStep> =
        call("GET", address, "/second-step", key, null, pin).map { o ->
            SecondStep(
                (o["set"] as? JsonPrimitive)?.booleanOrNull ?: false,
                (o["hint"] as? JsonPrimitive)?.contentOrNull ?: "",
            )
        }

    /** POST /second-step - set the secret, or [replace] the existing one. */
    fun secondStepSet(
        address: String,
        key: String,
        secret: String,
        replace: Boolean = false,
        pin: String? = null,
    ): AppResult<Unit> {
        val body = buildJsonObject {
            put("secret", secret)
            // The "replace" key is only sent when true, so a plain set omits it.
            if (replace) put("replace", true)
        }
        return call("POST", address, "/second-step", key, body, pin, 30_000).map { }
    }

    /** POST /vault/reset-request - ask for a vault reset. */
    fun vaultAskReset(address: String, key: String, pin: String?): AppResult<Unit> {
        // An empty JSON object is sent as the body, unlike the GET calls, which pass null.
        val body = buildJsonObject { }
        return call("POST", address, "/vault/reset-request", key, body, pin).map { }
    }

}
