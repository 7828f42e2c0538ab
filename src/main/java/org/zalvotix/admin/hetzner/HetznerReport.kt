package org.zalvotix.admin.hetzner

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Report produced by the Hetzner sign-in flow. Every field is optional in the
 * JSON and falls back to its default when absent.
 */
@Serializable
class HetznerReport(
    val page: String = "other",
    val project: String = "",
    val nameField: Boolean = false,
    val name: String = "",
    val readWrite: Boolean? = null,
    val create: Boolean = false,
    val token: String = "",
) {
    companion object {
        private val json = Json {
            // Extra keys are skipped instead of failing the decode, which would otherwise make
            // parse return null.
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Tolerates two shapes: a bare JSON object, or a JSON string whose content
         * is the object. Blank input, the literal `null` and anything that fails to
         * decode yield null.
         */
        fun parse(raw: String?): HetznerReport? = runCatching {
            // A value starting with a quote is decoded first as a JSON string, and its content is
            // then decoded again as the report object.
            val body = raw?.takeIf { it.isNotBlank() && it != "null" }
                ?.let { if (it.startsWith("\"")) json.decodeFromString(JsonPrimitive.serializer(), it).content else it }
            body?.let { json.decodeFromString(HetznerReport.serializer(), it) }
        }.getOrNull()
    }
}
