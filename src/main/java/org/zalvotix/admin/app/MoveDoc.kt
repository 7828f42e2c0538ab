/*
 * Turns a move command's text output into a flat MoveDoc for the view. parse picks the last line
 * that looks like JSON, reads it as an object, and lifts fields from the nested "from", "to",
 * "plan" and "warnings" parts. Missing or wrongly typed fields become null, empty or false.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.model.appJson

/** The subset of the library's machine-readable report the view needs. Parsed
 *  by hand and tolerant of missing fields. */
class MoveDoc(
    val ok: Boolean,
    val state: String,
    val message: String,
    val error: String?,
    val fromLinked: Boolean?,
    val toLinked: Boolean?,
    val toProvider: String?,
    val fromProvider: String?,
    val counts: String?,
    val warnings: List<String>,
    val next: List<String>,
) {
    companion object {
        /** Reads the last line of [text] that starts with "{" as the report. */
        fun parse(text: String): MoveDoc? {
            val root = runCatching {
                // Lines are not trimmed one by one, so an indented brace line after the first is
                // skipped; with no match, parse returns null right away.
                val line = text.trim().lines().lastOrNull { it.startsWith("{") } ?: return null
                // A line that is malformed JSON, or JSON but not an object, makes root null and
                // parse return null.
                appJson.parseToJsonElement(line) as? JsonObject
            }.getOrNull() ?: return null
            fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull
            fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
            val from = root["from"] as? JsonObject
            val to = root["to"] as? JsonObject
            // Stays null when "plan" or its "counts" object is absent.
            val counts = (root["plan"] as? JsonObject)?.let { plan ->
                val c = plan["counts"] as? JsonObject ?: return@let null
                // A missing or non-integer count reads as 0.
                fun n(k: String) = (c[k] as? JsonPrimitive)?.intOrNull ?: 0
                buildString {
                    // For create 2, change 1, retime 3 and unchanged 4, this gives "2 to add, 1 to
                    // change, 7 already right".
                    append("${n("create")} to add, ${n("change")} to change, ${n("retime") + n("unchanged")} already right")
                    if (n("unsupported") > 0) append(", ${n("unsupported")} not copied")
                }
            }
            return MoveDoc(
                ok = bool(root["ok"]) == true,
                state = str(root["state"]).orEmpty(),
                message = str(root["message"]).orEmpty(),
                error = str(root["error"]),
                fromLinked = bool(from?.get("linked")),
                toLinked = bool(to?.get("linked")),
                toProvider = str(to?.get("provider")),
                fromProvider = str(from?.get("provider")),
                counts = counts,
                warnings = (root["warnings"] as? JsonArray).orEmpty().mapNotNull {
                    // Warnings with no string "message" are dropped.
                    str((it as? JsonObject)?.get("message"))
                },
                next = (root["next"] as? JsonArray).orEmpty().mapNotNull { str(it) },
            )
        }
    }
}
