package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.vpn.LinkPerson
import org.zalvotix.admin.vpn.PeopleReply

class AppApi {

    /**
     * A JSON null or a non-primitive value gives null.
     */
    private fun redeemedText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    private fun inviteRedeemText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    private fun backupRedeemText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    private fun inviteVpnText(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.contentOrNull

    // The server's answer carries nothing the phone needs.
    private fun passwordFirstOf(reply: JsonObject) = Unit

    /** A text field, with a literal "null" read as missing. */
    private fun vaultText(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /**
     * Flags count as true only when the server sends a literal true; anything else, including a
     * missing key, reads as false.
     */
    private fun vaultOf(o: JsonObject): MemberVault = MemberVault(
        (o["available"] as? JsonPrimitive)?.booleanOrNull == true,
        vaultText(o, "email") ?: "",
        // An unknown state counts as none.
        vaultText(o, "state")?.takeIf { it in MemberVault.STATES } ?: "none",
        vaultText(o, "vaultUrl") ?: "",
        (o["asked"] as? JsonPrimitive)?.booleanOrNull == true,
    )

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
        val p = j as? JsonObject ?: return null
        val email = personText(p, "email").trim().lowercase()
        val name = personText(p, "name").filterNot { it.isISOControl() }.trim().take(64)
        return if (email.length in 3..128 && '@' in email && name.isNotEmpty()) LinkPerson(email, name) else null
    }

    /**
     * At most the first 100 entries are read before filtering, so dropped entries are not replaced
     * and fewer than 100 people may come back.
     */
    private fun vaultPeopleOf(o: JsonObject): PeopleReply = PeopleReply(
        personOf(o["me"]),
        personOf(o["found"]),
        (o["people"] as? JsonArray).orEmpty().take(100).mapNotNull { personOf(it) },
    )

    private fun vaultRegisterOf(reply: JsonObject) = Unit

    private fun keyringGetOf(o: JsonObject): KeyringAnswer = keyringOf(o)

    private fun keyringPrevOf(o: JsonObject): KeyringAnswer = keyringOf(o)

    private fun keyringPutOf(o: JsonObject): KeyringAnswer = keyringOf(o, true)

    /**
     * The reply is ignored and an empty answer is returned.
     */
    private fun keyringDeleteOf(reply: JsonObject): KeyringAnswer = KeyringAnswer()

    /** A text field, with a literal "null" read as missing. */
    private fun keyringText(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /** The SSH grant, with the disk-unlock details laid over it when the server sends them. */
    private fun sshKeyOf(o: JsonObject): SshGrant {
        // A missing or unreadable ssh object still yields a grant, so the unlock details below
        // have something to lay over.
        val g = SshGrant.parse(o["ssh"] as? JsonObject) ?: SshGrant(null, emptyList(), true)
        // Without an unlock object the grant is returned unchanged.
        val u = o["unlock"] as? JsonObject ?: return g
        val pending = unlockPendingIn(u)
        return SshGrant(
            g.user,
            g.ports,
            g.keyInstalled,
            g.hostKeys,
            (u["available"] as? JsonPrimitive)?.booleanOrNull ?: g.diskUnlock,
            when {
                // While the unlock change is still pending, whether the key is in the unlock set
                // is unknown, so null wins over any status the server sends.
                pending -> null
                (u["available"] as? JsonPrimitive)?.booleanOrNull == true ->
                    (u["status"] as? JsonPrimitive)?.contentOrNull?.let {
                        // Only these three statuses count as the key being present; any other text
                        // gives false, and a missing status gives null.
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

    private fun sharedOf(o: JsonObject): SharedInfo {
        // Without a shared object the state reads "unavailable" and the folder list is empty.
        val sh = o["shared"] as? JsonObject
        return SharedInfo(
            (sh?.get("state") as? JsonPrimitive)?.contentOrNull ?: "unavailable",
            (sh?.get("title") as? JsonPrimitive)?.contentOrNull,
            // A folder without a name is skipped.
            (sh?.get("folders") as? JsonArray).orEmpty().mapNotNull { e ->
                val m = e as? JsonObject ?: return@mapNotNull null
                // A missing kind is kept as empty text; only a missing name drops the folder.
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
}
