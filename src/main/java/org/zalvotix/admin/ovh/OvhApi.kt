package org.zalvotix.admin.ovh

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Null-safe readers for kotlinx JSON elements.
fun JsonElement?.obj() = this as? JsonObject
fun JsonElement?.arr() = this as? JsonArray
/**
 * JsonNull is a JsonPrimitive, so it is excluded to yield null.
 */
fun JsonElement?.text() = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }
/**
 * Quoted numbers count too: "12" gives 12.0.
 */
fun JsonElement?.num() = (this as? JsonPrimitive)?.content?.toDoubleOrNull()
fun JsonElement?.flag() = (this as? JsonPrimitive)?.content?.let {
    when (it) { "true" -> true; "false" -> false; else -> null }
}
fun JsonObject.str(k: String): String? = this[k].text()
/**
 * Truncates toward zero: 2.9 gives 2.
 */
fun JsonObject.int(k: String): Int? = this[k].num()?.toInt()
