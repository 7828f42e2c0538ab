package org.zalvotix.admin.bank

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.BsDoc
import org.zalvotix.admin.health.LpCli

/**
 * Turn whatever the box reports into KnownDevice rows.
 *
 *   - parseZalvoTix(): the box's device registry -- each entry
 *     names its key's fingerprint and owner.
 *   - fromBackup(): the same list built from a backup document.
 */
object DeviceKeys {
    const val YOU = "You (Owner)"

    /**
     * Only JSON strings count, so a numeric or boolean label reads as null and falls back to the
     * default.
     */
    private fun JsonElement?.str(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Plain-language "who owns this key" from the box's own person/role. */
    fun who(name: String?, owner: Boolean, role: String?): String = if (owner) YOU
    else (name?.takeIf { it.isNotBlank() } ?: "Someone") +
        if (role == "admin") " (Admin)" else ""

    /**
     * The box's device registry JSON -> [KnownDevice]s, or empty if there's
     * no recognizable registry. `mePerson` is our own login, used to decide
     * ownership when an entry carries no owner flag of its own.
     */
    fun parseZalvoTix(out: String, mePerson: String?): List<KnownDevice> {
        val o = LpCli.json(out) ?: return emptyList()
        // Any version of the app-devices schema is accepted; other documents give an empty list.
        if (!LpCli.schemaOf(o).startsWith("zalvotix.app-devices/")) return emptyList()
        val arr = ((o["devices"] as? JsonArray) ?: emptyList<JsonElement>()).mapNotNull { it as? JsonObject }
        return arr.mapNotNull { d ->
            val fp = d["sshFingerprint"].str()?.takeIf { it.startsWith("SHA256:") }
                ?: return@mapNotNull null
            val login = d["person"].str()
            // An explicit boolean owner flag wins, even when false; only a missing or non-boolean
            // flag falls back to matching the login, and a null login never matches a null
            // mePerson.
            val owner = (d["owner"] as? JsonPrimitive)?.booleanOrNull ?: (login != null && login == mePerson)
            KnownDevice(
                fp,
                d["label"].str() ?: "A device",
                who(d["personName"].str() ?: login, owner, d["role"].str()),
                owner,
                "zalvotix"
            )
        }
    }

    /** Build the device list from backup JSON. */
    fun fromBackup(doc: BsDoc): List<KnownDevice> = doc.deviceList.mapNotNull { d ->
            val fp = d.sshFp?.takeIf { it.startsWith("SHA256:") } ?: return@mapNotNull null
            val p = doc.people?.find { it.id == d.personId }
            // A personId of "owner" counts even when no matching person exists; an unknown
            // personId leaves p null.
            val owner = d.personId == "owner" || p?.isOwner == true
            // Backups carry no role, so every non-owner here is labelled "(Admin)".
            KnownDevice(
                fp,
                d.name?.takeIf { it.isNotBlank() } ?: "A device",
                who(p?.name, owner, "admin"),
                owner,
                "backup"
            )
        }

    /** Random-token shape heuristic: long, no spaces, mixed digits and cases. */
    fun looksGenerated(
        name: String
    ): Boolean = name.length >= 8 && name.none { it.isWhitespace() } &&
        name.any { it.isDigit() } && name.any { it.isUpperCase() } && name.any { it.isLowerCase() }
}
