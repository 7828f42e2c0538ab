package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The parsed answer to a key change for one peer. */
class KeyAnswer(val status: String, val keyChangedAtMs: Long?, val newKey: String?) {
    companion object {
        /** Reads the JSON answer; null if it has no status. */
        fun parse(out: String): KeyAnswer? {
            val obj = LpCli.json(out) ?: return null
            // A status that is missing, not a primitive or JSON null makes the whole answer null.
            val status = (obj["status"] as? JsonPrimitive)?.contentOrNull ?: return null
            // The time and the new key stay null when absent. The time is also null when it does
            // not parse.
            return KeyAnswer(
                status = status,
                keyChangedAtMs = Iso.parse((obj["key_changed_at"] as? JsonPrimitive)?.contentOrNull),
                newKey = (obj["new_public_key"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }
}
