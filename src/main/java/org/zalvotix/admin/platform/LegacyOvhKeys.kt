/*
 * Reads the legacy keys file as a JSON object and builds OvhKeys from it; an unreadable file, a
 * non-object root or a parse error is caught and turned into null.
 */
package org.zalvotix.admin.platform

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.appJson

/**
 * Legacy ovh-console keys interop: `{"ak","as","ck"}` JSON at
 * `<userHome>/.config/ovh-console/keys`. Returns null if the file is absent or
 * malformed.
 */
class LegacyOvhKeys(
    private val file: File = File(userHome(), ".config/ovh-console/keys"),
) : LegacyKeys {
    override fun ovhConsoleKeys(): OvhKeys? {
        if (!file.isFile) return null
        return try {
            val obj = appJson.parseToJsonElement(file.readText()) as JsonObject
            fun s(k: String) = (obj[k] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
            // s yields null for a missing, non-primitive or blank field, and any such null returns
            // null from ovhConsoleKeys; a number like 5 passes as "5".
            OvhKeys(s("ak") ?: return null, s("as") ?: return null, s("ck") ?: return null)
        } catch (_: Exception) {
            null
        }
    }
}
