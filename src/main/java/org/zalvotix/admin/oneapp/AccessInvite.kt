package org.zalvotix.admin.oneapp

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.model.appJson

/**
 * A parsed `LA1-` libreaccess invite. The token is a base64url(JSON) blob, carried either
 * after the `LA1-` prefix, as the `d` query parameter of a link, or bare. This class only
 * decodes and validates, and it never echoes the seed.
 *
 * Shape (v1): id, addresses, port, user, host-key fingerprints, expiresAtSeconds,
 * seed (32 raw bytes), display name.
 */
class AccessInvite(
    val id: String,
    val name: String,
    val addresses: List<String>,
    val port: Int,
    val user: String,
    val fingerprints: List<String>,
    val expiresAt: Long,
    /** The 32-byte seed. Private on purpose: never echoed. */
    private val seed: ByteArray,
) {
    /** A defensive copy: the only read of the seed. */
    fun seedCopy(): ByteArray = seed.copyOf()

    /**
     * Whole seconds by integer division, and strictly later, so an invite is still valid during
     * its last second: nowMs 5_999 gives 5, which is not past expiresAt 5.
     */
    fun expired(nowMs: Long): Boolean = nowMs / 1000 > expiresAt

    /** Zero the seed. */
    fun wipe() { seed.fill(0) }

    /**
     * Only id and name, so logging an invite never prints the seed, addresses or fingerprints.
     */
    override fun toString(): String = "AccessInvite($id, $name)"

    /** Parse result. Named cases instead of exceptions: callers match, never catch. */
    sealed class Parsed {
        class Ok(val invite: AccessInvite) : Parsed()
        class Bad(val why: String) : Parsed()
    }

    companion object {
        const val MAX_BLOB = 3_000
        const val CODE_PREFIX = "LA1-"

        /**
         * Accept the three carriers of the same token: bare "LA1-…", a link carrying the
         * blob as its `d` query parameter, or a bare blob. Surrounding whitespace is
         * trimmed. Control characters, unrelated, or oversize input return null.
         */
        fun blobOf(text: String): String? {
            val t = text.trim()
            // A cheap length cap before any regex runs, leaving room above MAX_BLOB for the prefix
            // or link text.
            if (t.length > 3200) return null
            if (t.any { it.code < 0x20 }) return null // no control bytes inside a token
            val token = when {
                t.startsWith(CODE_PREFIX) -> t.removePrefix(CODE_PREFIX)
                "://" in t -> "(?:^|[?&])d=([A-Za-z0-9_-]+)".toRegex()
                                .find(t.substringAfter('?', ""))?.groupValues?.get(1)
                                ?: return null
                else -> t
            }
            return token.takeIf { it.matches(BLOB) }
        }

        fun isInvite(text: String): Boolean = text.trim().startsWith(CODE_PREFIX)

        private val ID = "[0-9a-f]{12}".toRegex()
        private val ADDR = "[A-Za-z0-9._:-]{1,253}".toRegex()
        private val USER = "[a-z_][a-z0-9_.-]{0,31}".toRegex()
        private val FP = "SHA256:[A-Za-z0-9+/]{43}".toRegex()
        private val BLOB = "[A-Za-z0-9_-]{16,$MAX_BLOB}".toRegex()

        // base64url, padding optional.
        @OptIn(ExperimentalEncodingApi::class)
        private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

        /** The Bad reason text shared by every malformed-invite branch. */
        private const val UNREADABLE = "That isn't an invite from libreaccess."

        /**
         * Decode and fully validate. Any shape problem returns Bad(UNREADABLE); an
         * unsupported version or an expired invite gets its own reason.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun parse(text: String, nowMs: Long): Parsed {
            val blob = blobOf(text) ?: return Parsed.Bad(UNREADABLE)
            // Bad base64, bytes that are not JSON, or JSON that is not an object all become
            // UNREADABLE.
            val j = runCatching { appJson.parseToJsonElement(b64.decode(blob).decodeToString()) }
                .getOrNull() as? JsonObject ?: return Parsed.Bad(UNREADABLE)
            // This comes before the field checks, so a missing or non-integer "v" also gets the
            // "newer libreaccess" reason rather than UNREADABLE.
            if ((j["v"] as? JsonPrimitive)?.intOrNull != 1) {
                return Parsed.Bad("This invite is from a newer libreaccess. Update the app.")
            }
            val id = j["id"].asStrOrNull()?.takeIf { it.matches(ID) } ?: return Parsed.Bad(UNREADABLE)
            // Non-string entries are dropped silently; only an empty result after dropping is
            // refused.
            val addrs = (j["a"] as? JsonArray)?.mapNotNull { it.asStrOrNull() }.orEmpty()
            // ADDR allows '-', but an address may not begin with one.
            if (addrs.isEmpty() || addrs.size > 8 || addrs.any { !it.matches(ADDR) || it.startsWith("-") }) {
                return Parsed.Bad(UNREADABLE)
            }
            val port = (j["p"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..65535 } ?: return Parsed.Bad(UNREADABLE)
            val user = j["u"].asStrOrNull()?.takeIf { it.matches(USER) } ?: return Parsed.Bad(UNREADABLE)
            val fps = (j["f"] as? JsonArray)?.mapNotNull { it.asStrOrNull() }.orEmpty()
            if (fps.isEmpty() || fps.size > 8 || fps.any { !it.matches(FP) }) return Parsed.Bad(UNREADABLE)
            val exp = j["x"].asNumOrNull() ?: return Parsed.Bad(UNREADABLE)
            val key = j["k"].asStrOrNull() ?: return Parsed.Bad(UNREADABLE)
            // 32 bytes need exactly 43 unpadded base64 characters (43 × 6 = 258 bits), so a wrong
            // length is refused before decoding.
            if (key.length != 43) return Parsed.Bad(UNREADABLE)
            val seed = runCatching { b64.decode(key) }.getOrNull()
                ?.takeIf { it.size == 32 } ?: return Parsed.Bad(UNREADABLE)
            // Name: strip controls, cap, default to the first address. Display only.
            val name = j["n"].asStrOrNull().orEmpty()
                .filter { it.code >= 0x20 && it.code != 0x7F }
                .trim().take(60).ifBlank { addrs.first() }

            val inv = AccessInvite(id, name, addrs, port, user, fps, exp, seed)
            // An expired invite's seed is zeroed before Bad is returned, so the discarded object
            // holds no key.
            if (inv.expired(nowMs)) {
                inv.wipe()
                return Parsed.Bad("That invite has run out. Make a new one on the server: libreaccess invite")
            }
            return Parsed.Ok(inv)
        }

}
}

// Readers for absent, non-primitive or non-string JSON values.
private fun JsonElement?.asStrOrNull(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonElement?.asNumOrNull(): Long? =
    (this as? JsonPrimitive)?.longOrNull
