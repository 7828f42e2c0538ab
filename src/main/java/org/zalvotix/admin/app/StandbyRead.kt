package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli

/**
 * Reads the `copies` array of a device's standby list response into [VcCopyRow]s.
 * [StandbyKey] supplies host and app when a row leaves them out.
 */
internal object StandbyRead {

    /**
     * Pulled copies from the standby list, or null when the output isn't JSON or has no `copies` array.
     * `prim.content` stringifies numbers/bools, so string fields read through a reader gated on `isString`.
     */
    fun rows(out: String): List<VcCopyRow>? {
        val o = LpCli.json(out) ?: return null
        // An empty `copies` array yields an empty list, not null, so callers can tell "no copies"
        // apart from unreadable output.
        val arr = o["copies"] as? JsonArray ?: return null
        // Entries that aren't objects, or lack a string `id`, are dropped one by one instead of
        // failing the whole list.
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { x ->
            val id = stringOrNull(x["id"]) ?: return@mapNotNull null
            // Skip rows whose `kind` is set to anything but "copy"; a missing kind counts as a copy.
            val kind = stringOrNull(x["kind"])
            if (kind != null && kind != "copy") return@mapNotNull null
            // A blank or whitespace-only `fetchFrom` becomes null, the same as a missing one.
            VcCopyRow(
                id = id,
                name = stringOrNull(x["name"]) ?: id,
                source = stringOrNull(x["source"]) ?: StandbyKey.host(id),
                app = stringOrNull(x["app"]) ?: StandbyKey.app(id),
                active = (x["active"] as? JsonPrimitive)?.booleanOrNull ?: false,
                address = stringOrNull(x["address"]).orEmpty(),
                port = (x["port"] as? JsonPrimitive)?.intOrNull ?: 0,
                certSha256 = stringOrNull(x["certSha256"]).orEmpty(),
                state = stringOrNull(x["state"]) ?: "ok",
                late = (x["late"] as? JsonPrimitive)?.booleanOrNull ?: false,
                fetchedMs = Iso.parse(stringOrNull(x["fetchedAt"])),
                lastChangeMs = Iso.parse(stringOrNull(x["lastChangeAt"])),
                lastError = stringOrNull(x["lastError"]).orEmpty(),
                fetchFrom = stringOrNull(x["fetchFrom"])?.trim()?.takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * Only JSON strings count: numbers, booleans, JSON null, objects and arrays all give null
     * here, so a field that has the wrong type falls back to its default.
     */
    private fun stringOrNull(e: Any?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
