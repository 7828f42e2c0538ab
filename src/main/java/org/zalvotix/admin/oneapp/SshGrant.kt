package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** A per-user SSH grant, parsed from its JSON object by [parse]. */
class SshGrant(
    val user: String?,
    val ports: List<Int>,
    val keyInstalled: Boolean,
    /** SSH host-key lines (`"<type> <base64>"`), shape-checked and capped at 4 by [parse]. */
    val hostKeys: List<String> = emptyList(),
    /** Null when the field is absent. */
    val diskUnlock: Boolean? = null,
    /** Null when the field is absent. */
    val keyInUnlock: Boolean? = null,
    /** Login names, shape-checked and capped at 8 by [parse]. */
    val logins: List<String> = emptyList(),
    val rootAvailable: Boolean = false,
    /** True when [unlockState] is `pending`. */
    val unlockPending: Boolean = false,
    val unlockState: String? = null,
    val unlockWhy: String? = null,
) {
    companion object {
        /**
         * Returns null only for a null object. Malformed fields never throw; they become empty,
         * null or false instead.
         */
        fun parse(o: JsonObject?): SshGrant? {
            if (o == null) return null
            fun bool(k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull
            fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            // Only names shaped like Unix login names are accepted.
            val user = (o["user"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) }
            // Non-integers and ports outside 1..65535 are dropped. Order and duplicates are kept,
            // so [22, 0, 22] gives [22, 22].
            val ports = ((o["ports"] as? JsonArray) ?: emptyList())
                .mapNotNull { (it as? JsonPrimitive)?.intOrNull?.takeIf { p -> p in 1..65535 } }
            // Keep only well-formed `<algo> <base64>` host-key lines, at most 4.
            val hostKeys = ((o["hostKeys"] as? JsonArray) ?: emptyList())
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { k ->
                    k.matches(Regex("(ssh-ed25519|ecdsa-sha2-nistp(256|384|521)|ssh-rsa) [A-Za-z0-9+/=]{40,800}"))
                } }.take(4)
            // The state is read once so that unlockPending and unlockState always agree.
            val state = str("unlockState")
            // keyInstalled and rootAvailable become false when absent or not boolean, while
            // diskUnlock and keyInUnlock stay null so absence can be told apart. unlockWhy falls
            // back to unlockError when unlockWhy is absent.
            return SshGrant(user, ports,
                keyInstalled = bool("keyInstalled") == true,
                hostKeys = hostKeys,
                diskUnlock = bool("diskUnlock"),
                keyInUnlock = bool("keyInUnlock"),
                logins = ((o["logins"] as? JsonArray) ?: emptyList())
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { l -> l.matches(Regex("[a-z_][a-z0-9_-]{0,31}")) } }
                    .take(8),
                rootAvailable = bool("rootAvailable") == true,
                unlockPending = state == "pending",
                unlockState = state,
                unlockWhy = str("unlockWhy") ?: str("unlockError"))
        }
    }
}
