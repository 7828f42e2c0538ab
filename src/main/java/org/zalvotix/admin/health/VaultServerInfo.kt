package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * A vault machine's details as an instance reports them.
 */
class VaultServerInfo(
    val state: String,
    /** Address, empty when none was given. */
    val address: String,
    val port: Int,
    /** Certificate SHA-256 fingerprint, lowercase hex without colons. */
    val certSha256: String,
    val ownerInvited: Boolean,
    val ownerJoined: Boolean,
) {
    /** The web-UI address, empty unless the state is ok with a usable
     *  address and port. */
    val url: String get() =
        if (state != "ok" || address.isBlank() || port !in 1..65535) "" else "https://$address:$port"

    companion object {
        /** Null when the output is not JSON or carries no state. */
        fun parse(out: String): VaultServerInfo? {
            val o = LpCli.json(out) ?: return null
            // Only JSON strings count, so a number under a string key reads as absent.
            fun s(k: String): String? = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            // A flag that is absent or unreadable counts as false.
            fun b(k: String): Boolean = (o[k] as? JsonPrimitive)?.booleanOrNull ?: false
            // The state is the one required field. Every other field falls back to empty, 0 or
            // false.
            val state = s("state") ?: return null
            return VaultServerInfo(
                state = state,
                address = s("address").orEmpty(),
                port = (o["port"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0,
                // drop the colons of a grouped fingerprint
                certSha256 = s("certSha256").orEmpty().replace(":", "").lowercase(),
                ownerInvited = b("ownerInvited"),
                ownerJoined = b("ownerJoined"),
            )
        }
    }
}
