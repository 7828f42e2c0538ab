package org.zalvotix.admin.vpn

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The app-allowlist wire format: a JSON array of [AllowedApp]. Kept free of
 * android imports. Missing, blank or unparsable input yields an empty list.
 */
object AllowedAppsWire {

    private val ser: KSerializer<List<AllowedApp>> = ListSerializer(AllowedApp.serializer())

    fun parse(text: String?): List<AllowedApp> {
        if (text.isNullOrBlank()) return emptyList()
        // Malformed or wrongly shaped JSON yields an empty list instead of throwing.
        return try {
            EngineWire.json.decodeFromString(ser, text)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Encodes with the same json instance as parse, so written text parses back.
     */
    fun write(list: List<AllowedApp>): String =
        EngineWire.json.encodeToString(ser, list)
}
