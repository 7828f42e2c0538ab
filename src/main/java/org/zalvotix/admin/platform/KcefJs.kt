package org.zalvotix.admin.platform

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shared helpers for scripts run in kcef tabs and the results they return.
 */
object KcefJs {
    /**
     * A multi-line IIFE is prefixed with `return` so its value comes back; anything else
     * is passed through unchanged.
     */
    fun body(js: String): String {
        val t = js.trim().trimEnd(';').trimEnd()
        // Single-line scripts come back exactly as given, untrimmed.
        if ('\n' !in t && '\r' !in t) return js
        if (t.startsWith("(function") && t.endsWith(")")) {
            // E.g. "(function(){\n return 1\n})();" becomes "return (function(){\n return
            // 1\n})()".
            return "return $t"
        }
        return js
    }

    /** Strip bridged conventions (outer quotes, JSON escapes) so results are pure. */
    fun norm(raw: String?): String? {
        if (raw == null) return null
        var s = raw.trim()
        // E.g. "\"{\\\"a\\\":1}\"" yields {"a":1}, while "\"hi\"" stays quoted because hi is not
        // JSON-shaped.
        if (s.startsWith("\"")) {
            // Let JSON parse the outer quotes AND the bridge's escapes in one pass;
            // keep the result only when it is JSON again.
            s =
                runCatching { (Json.parseToJsonElement(s) as JsonPrimitive).content }
                    .getOrNull()
                    ?.takeIf { it.startsWith("{") || it.startsWith("\"") } ?: return s
        }
        return s
    }
}
