/*
 * Holds a serializable report of page, name, description, validity, rights and create values,
 * built from JSON text by parse, with a default for any missing key.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class OvhReport(
    val page: String = "other",
    val nameField: Boolean = false,
    val name: String = "",
    val descField: Boolean = false,
    val desc: String = "",
    val validity: OvhValidityReport = OvhValidityReport(),
    val rights: List<String> = emptyList(),
    val create: Boolean = false
) {
    companion object {
        /**
         * Extra keys and lenient JSON syntax do not make decoding fail.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
        fun parse(raw: String?): OvhReport? {
            return try {
                // Null, blank or literal "null" input returns null, and so does any decoding
                // exception.
                if (raw.isNullOrBlank() || raw == "null") null
                else json.decodeFromString<OvhReport>(serializer(), raw)
            } catch (e: Exception) { null }
        }
    }
}
