package org.zalvotix.admin.server

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson

/**
 * The outcome of one step, as reported in a single JSON line of output,
 * e.g. `{"step":"vpn","ok":true,"changed":true,"note":"rule added"}`.
 */
data class StepResult(
    val step: String,
    val ok: Boolean,
    val changed: Boolean,
    val note: String,
    val inventory: Inventory?,
) {
    companion object {

        /**
         * Parse the last JSON object line in [text] that carries a `"step"`
         * key. Null on malformed input rather than throwing.
         */
        fun parse(text: String): StepResult? {
            // The last matching line wins, so earlier output lines are ignored. A line counts only
            // if, once trimmed, it starts with `{`, ends with `}` and contains a quoted `step`.
            val line = text.lineSequence()
                .map(String::trim)
                .lastOrNull { it.startsWith("{") && "\"step\"" in it && it.endsWith("}") } ?: return null
            // Both invalid JSON and valid JSON that isn't an object, such as an array, throw here.
            val obj = try {
                appJson.parseToJsonElement(line).jsonObject
            } catch (_: Exception) {
                return null
            }
            // Non-primitive values are treated as absent.
            fun p(k: String) = obj[k] as? JsonPrimitive
            // A missing or non-text `step` rejects the whole line. Missing `ok` and `changed` fall
            // back to false, and a missing `note` becomes empty.
            return StepResult(
                step = p("step")?.contentOrNull ?: return null,
                ok = p("ok")?.booleanOrNull ?: false,
                changed = p("changed")?.booleanOrNull ?: false,
                note = p("note")?.contentOrNull.orEmpty(),
                inventory = Inventory.parse(line),
            )
        }
    }
}
