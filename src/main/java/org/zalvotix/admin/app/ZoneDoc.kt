package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.model.appJson

/** One parsed zone document. */
class ZoneDoc(
    val zone: String,
    val provider: String?,
    val linked: Boolean,
    val mode: String,
    /** False only when the document explicitly marks `records` as incomplete. */
    val complete: Boolean,
    val records: List<ZoneRecord>,
    val notes: List<String>,
) {
    /**
     * Records with no owner are left out, so the user's own records never count as missing.
     */
    val missing get() = records.filter { it.state == "missing" && it.owner != null }
    val different get() = records.filter { it.state == "different" }
    /**
     * Conflicts have no list of their own, and records with an empty or unknown state are counted
     * nowhere.
     */
    val toLookAt get() = missing.size + different.size + records.count { it.state == "conflict" }

    companion object {
        /**
         * Parses the last line of [text] that starts with `{` as a JSON object. Returns null when
         * there is no such line, it doesn't parse to an object, or its `ok` field isn't true.
         * Records without a `name` or `type` are skipped.
         */
        fun parse(text: String): ZoneDoc? {
            val obj: JsonObject? = try {
                // Other output may come before the JSON; take the last object line.
                val line = text.trim().lines().lastOrNull { it.startsWith("{") } ?: return null
                appJson.parseToJsonElement(line) as? JsonObject
            } catch (_: Throwable) {
                null
            }
            if (obj == null) return null
            val ok = obj["ok"] as? JsonPrimitive
            // Unless `ok` reads as true, the whole document is rejected, records included.
            if (ok?.booleanOrNull != true) return null

            fun stringOf(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull
            fun stringsOf(e: JsonElement?) =
                (e as? JsonArray).orEmpty().mapNotNull(::stringOf)

            // Non-object entries are dropped, so this list can be shorter than the array.
            val records = (obj["records"] as? JsonArray).orEmpty().mapNotNull { rec ->
                val r = rec as? JsonObject ?: return@mapNotNull null
                ZoneRecord(
                    owner = stringOf(r["owner"]),
                    name = stringOf(r["name"]) ?: return@mapNotNull null,
                    type = stringOf(r["type"]) ?: return@mapNotNull null,
                    values = stringsOf(r["values"]),
                    state = stringOf(r["state"]) ?: "",
                    required = (r["required"] as? JsonPrimitive)?.booleanOrNull,
                    why = stringOf(r["why"]),
                    liveValues = stringsOf((r["live"] as? JsonObject)?.get("values")),
                    lastError = stringOf(r["last_error"]),
                )
            }

            return ZoneDoc(
                zone = stringOf(obj["zone"]).orEmpty(),
                provider = stringOf(obj["provider"]),
                linked = (obj["linked"] as? JsonPrimitive)?.booleanOrNull == true,
                mode = stringOf(obj["mode"]) ?: "check",
                complete = (obj["complete"] as? JsonPrimitive)?.booleanOrNull != false,
                records = records,
                notes = stringsOf(obj["notes"]),
            )
        }
    }
}
