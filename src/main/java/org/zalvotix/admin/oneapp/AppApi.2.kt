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
    /** Redeem a backup code along with this device's keys */
    fun backupRedeem(
        address: String, code: String, wgPublic: String, sshPublic: String,
        deviceName: String, platform: String, appVersion: String, deviceId: String,
        pin: String? = null, timeoutMs: Int = 30_000, sourceAddress: String? = null,
    ): AppResult<BackupRedeemed> {
        val body = buildJsonObject {
            put("code", Links.showCode(code))
            put("device", device(deviceName, platform, appVersion))
            put("deviceId", deviceId)
            put("pubkey", wgPublic)
            put("sshPublicKey", sshPublic)
            // The key is left out rather than sent as null.
            if (sourceAddress != null) put("sourceAddress", sourceAddress)
        }
        val r = call("POST", address, "/redeem", null, body, pin, timeoutMs, "/app/v1")
        // A failed call is passed back unchanged.
        if (r is AppResult.Err) return r
        val o = (r as AppResult.Ok).value

        val srv = o["server"] as? JsonObject
        // The server id is the only required field, so without it the whole redeem fails. Name and
        // version may be absent.
        val serverId = backupRedeemStr(srv?.get("id"))
            ?: return AppResult.Err("error", "The server's answer wasn't understood.")

        // SSH part; null when the answer has no "ssh" object
        val sshO = o["ssh"] as? JsonObject
        val ssh: RedeemedSsh? = if (sshO != null) {
            // Only an explicit false counts as failure; a missing or non-boolean "ok" takes the
            // success branch.
            if ((sshO["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                val code = backupRedeemStr(sshO["code"]) ?: "failed"
                val sshErr = backupRedeemStr(sshO["error"])?.take(300)
                RedeemedSsh(port = null, user = null, pendingCode = code, pendingError = sshErr)
            } else {
                // The first port that is an integer in 1..65535 wins. A user not matching the
                // lowercase pattern (up to 32 chars) becomes null. At most 8 host keys are kept,
                // each under 2000 chars.
                RedeemedSsh(
                    port = (sshO["ports"] as? JsonArray).orEmpty()
                        .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 } }
                        .firstOrNull(),
                    user = backupRedeemStr(sshO["user"])?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) },
                    hostKeys = (sshO["hostKeys"] as? JsonArray).orEmpty()
                        .mapNotNull { backupRedeemStr(it)?.takeIf { k -> k.length < 2000 } }
                        .take(8),
                )
            }
        } else null

        // sshAddress is read even when the SSH part failed. Panel addresses are capped at 6.
        return AppResult.Ok(
            BackupRedeemed(
                serverId = serverId,
                appName = backupRedeemStr(srv?.get("name")).orEmpty(),
                serverVersion = backupRedeemStr(srv?.get("version")),
                vpn = inviteVpn(o),
                ssh = ssh,
                sshAddress = backupRedeemStr(sshO?.get("address"))?.takeIf { it.matches(Regex("[0-9A-Fa-f.:]{3,45}")) },
                panelAddresses = (o["panel"] as? JsonObject)?.let { p -> (p["addresses"] as? JsonArray) }
                    .orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { e -> backupRedeemStr(e["url"])?.let(Links::cleanAddress) } }
                    .take(6),
            )
        )
    }

    /** Reads the VPN half of a redeem answer */
    internal fun inviteVpn(o: JsonObject): InviteVpn? {
        // With no "vpn" object there is no VPN part at all.
        val v = o["vpn"] as? JsonObject ?: return null
        // Only an explicit false means failure. The reason is kept in pendingCode/pendingError and
        // keepalive still defaults to 25.
        if ((v["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            // Truncate the server-supplied reason
            return InviteVpn(
                pending = false,
                perPerson = false,
                deviceName = "",
                address = null,
                dns = null,
                publicKey = null,
                endpoint = null,
                lanEndpoint = null,
                allowedIps = null,
                keepalive = 25,
                pendingCode = inviteVpnStr(v["code"]) ?: "failed",
                pendingError = (inviteVpnStr(v["error"]) ?: inviteVpnStr(v["message"]))?.take(200),
            )
        }
        val dev = v["device"] as? JsonObject
        val iface = v["interface"] as? JsonObject
        val peer = v["peer"] as? JsonObject
        return InviteVpn(
            pending = (v["pending"] as? JsonPrimitive)?.booleanOrNull == true,
            perPerson = (v["perPerson"] as? JsonPrimitive)?.booleanOrNull == true,
            deviceName = inviteVpnStr(dev?.get("name")).orEmpty(),
            address = inviteVpnStr(dev?.get("address")) ?: inviteVpnStr(iface?.get("address")),
            dns = inviteVpnStr(iface?.get("dns")),
            publicKey = inviteVpnStr(peer?.get("publicKey")),
            endpoint = inviteVpnStr(peer?.get("endpoint")),
            lanEndpoint = inviteVpnStr(peer?.get("lanEndpoint")),
            allowedIps = (peer?.get("allowedIps") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.joinToString(", ") ?: inviteVpnStr(peer?.get("allowedIps")),
            keepalive = (peer?.get("keepalive") as? JsonPrimitive)?.intOrNull ?: 25,
            admin = (v["admin"] as? JsonPrimitive)?.booleanOrNull == true,
            allowedIpsOwn = (peer?.get("allowedIpsOwn") as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { a -> a.matches(Regex("[0-9a-fA-F:.]{2,45}(/[0-9]{1,3})?")) } }
                .take(24),
            ownRouteLoops = (peer?.get("ownRouteLoops") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

}
