package org.zalvotix.admin.oneapp

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * An icon file from the relay: its MIME type, an optional version and the decoded bytes.
 */
class AppIconFile(val type: String, val version: String?, val bytes: ByteArray) {
    companion object {
        /** Largest icon accepted, in bytes. */
        const val MAX = 256 * 1024

        /**
         * `{type, data, version?}` from the relay, or null for anything outside the contract.
         * The data guard runs before Base64 can allocate: 256 KiB raw is at most 349 528
         * characters, so a string longer than 349 533 cannot have come from a within-limit file.
         */
        @OptIn(ExperimentalEncodingApi::class)
        fun parse(o: JsonObject): AppIconFile? {
            val type = o.s("type") ?: return null
            // Only PNG and SVG are accepted; any other type is rejected before the data is read.
            if (type != "image/png" && type != "image/svg+xml") return null
            val data = o.s("data") ?: return null
            if (data.isEmpty() || data.length > 349533) return null
            // Malformed Base64 throws, and runCatching turns that into null instead of an
            // exception.
            val bytes = runCatching { Base64.Default.decode(data) }.getOrNull() ?: return null
            // The length guard leaves a few characters of slack, so the decoded size is checked
            // again against MAX.
            if (bytes.isEmpty() || bytes.size > MAX) return null
            return AppIconFile(type, o.s("version"), bytes)
        }

        /**
         * An absent key, JSON null, an object or an array all read as null.
         */
        private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    }
}
