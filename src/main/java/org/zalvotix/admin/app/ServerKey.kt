/*
 * Converts an API key's secret, public key and fingerprint to and from JSON text using the shared
 * appJson format.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.appJson

/** An API key: its secret, public key and fingerprint. */
@Serializable
class ServerKey(
    val secret: String,
    val publicKey: String,
    val fingerprint: String,
) {
    fun encode(): String = appJson.encodeToString(serializer(), this)

    companion object {
        fun decode(text: String?): ServerKey? {
            if (text == null) return null
            // Any parse failure becomes null instead of an exception, so callers handle unreadable
            // text the same as absent text.
            return runCatching { appJson.decodeFromString(serializer(), text) }.getOrNull()
        }
    }
}
