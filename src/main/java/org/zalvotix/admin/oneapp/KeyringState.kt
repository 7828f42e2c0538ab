package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

// The server's keyring deposit flag.
class KeyringState(
    val kept: Boolean,         // a keyring was created and deposited
    val at: String?,           // when it was kept
) {
    /**
     * A null object parses to null rather than a not-kept state, so callers can tell a missing
     * flag from a false one.
     */
    companion object {
        // Never throws: a garbled reply reads as "not kept". `at` is dropped when it is the
        // literal "null" or longer than 64 characters.
        fun parse(o: JsonObject?): KeyringState? = o?.let {
            KeyringState(
                kept = (it["kept"] as? JsonPrimitive)?.booleanOrNull == true,
                at = (it["at"] as? JsonPrimitive)?.contentOrNull?.takeIf { a -> a != "null" && a.length <= 64 },
            )
        }
    }
}
