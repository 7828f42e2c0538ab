package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

class AppApi {

    // --- JSON field readers: null means ABSENT or not a primitive ("don't know"), NOT false.
    // jsonFlag is true only for an explicit boolean true. ---
    private fun jsonString(m: JsonObject, k: String) = (m[k] as? JsonPrimitive)?.contentOrNull
    private fun jsonBoolean(m: JsonObject, k: String) = (m[k] as? JsonPrimitive)?.booleanOrNull
    private fun jsonFlag(m: JsonObject, k: String) = jsonBoolean(m, k) == true

    // "diskUnlock" from the last devices reply; null when the reply carried no boolean.
    @Volatile private var lastDiskUnlock: Boolean? = null

    /** Explicit boolean → itself; absent OR non-boolean → null,
     *  so "don't know" never looks like a clean false. */
    private fun keyFlag(ks: JsonObject?, k: String) =
        (ks?.get(k) as? JsonPrimitive)?.booleanOrNull

    /**
     * Arrays and objects give null, so mapNotNull callers drop such entries.
     */
    private fun primitiveContent(e: JsonElement) = (e as? JsonPrimitive)?.contentOrNull

    /** "items" array → setup items; entries that aren't objects or lack an id are dropped. */
    private fun parseSetupItems(o: JsonObject): List<SetupItem> {
        // A missing or non-array "items" gives no setup items.
        val items = o["items"] as? JsonArray ?: return emptyList()
        // Kept entries stay in reply order.
        return items.mapNotNull { el ->
            val it = el as? JsonObject ?: return@mapNotNull null
            // Without a "how" object, kind and path are both null.
            val how = it["how"] as? JsonObject
            SetupItem(
                id = jsonString(it, "id") ?: return@mapNotNull null,
                title = jsonString(it, "title").orEmpty(),
                state = jsonString(it, "state") ?: "unknown",
                why = jsonString(it, "why").orEmpty(),
                kind = (how?.get("kind") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
                path = (how?.get("path") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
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
     * Unlike parseVpnPieces, this does not require "thisDevice" and never returns null.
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
     * Never null: a missing or non-object "sealed" becomes an empty object.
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
        // Overwritten on every devices reply, before any row is read, so an absent or non-boolean
        // value resets it to null instead of keeping the previous answer. @Volatile lets other
        // threads see the latest value.
        lastDiskUnlock = jsonBoolean(o, "diskUnlock")
        // A missing or non-array "devices" gives an empty list. Non-object entries and entries
        // without an id are skipped.
        return (o["devices"] as? JsonArray ?: emptyList()).mapNotNull {
            val d = (it as? JsonObject) ?: return@mapNotNull null
            val keys = d["keys"] as? JsonObject
            // Logins are filtered before the limit, so up to 8 matching names are kept. For
            // example, "alice" matches, while "Alice" and "9bob" do not.
            DeviceRow(
                id = jsonString(d, "id") ?: return@mapNotNull null,
                label = jsonString(d, "label").orEmpty(),
                platform = jsonString(d, "platform"),
                lastSeen = jsonString(d, "lastSeen"),
                current = jsonFlag(d, "current"),
                ssh = keyFlag(keys, "ssh"),
                unlock = keyFlag(keys, "unlock"),
                root = keyFlag(keys, "root"),
                logins = (d["logins"] as? JsonArray).orEmpty().mapNotNull { n ->
                    primitiveContent(n)
                        ?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }
                }.take(8),
            )
        }
    }

    private fun parsePeople(o: JsonObject) = (o["people"] as? JsonArray ?: emptyList()).mapNotNull {
        val p = (it as? JsonObject) ?: return@mapNotNull null
        // The id may hold only letters, digits, '_' or '-'. "u_12-a" passes, while "u.12" drops
        // the whole person. An explicit "owner": true overrides any "role" string.
        AppPerson(
            id = jsonString(p, "id")?.takeIf { id -> id.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } } ?: return@mapNotNull null,
            username = jsonString(p, "username").orEmpty(),
            name = jsonString(p, "name"),
            // Only an explicit true counts; absent or non-boolean reads as false.
            rootLoginLocked = jsonFlag(p, "rootLoginLocked"),
            rootLogin = jsonFlag(p, "rootLogin"),
            role = if (jsonFlag(p, "owner")) "owner"
                else jsonString(p, "role")?.takeIf { Regex("[a-z]{3,16}").matches(it) },
            // A vault state the app doesn't know reads as "none".
            vault = jsonString(p, "vault")?.takeIf { it in MemberVault.STATES } ?: "none",
            // True whenever the reply carries a "vaultAsked" value.
            vaultAsked = jsonString(p, "vaultAsked") != null,
        )
    }
}
