package org.zalvotix.admin.alphavps

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * An [AvPage] backed by an [AlphaVpsView]. Scripts are evaluated through the
 * view and their results waited for, up to [evalTimeoutMs].
 */
class SessionPage(
    private val s: AlphaVpsView,
    /** Timeout for eval round-trips. */
    private val evalTimeoutMs: Long = 30_000,
) : AvPage {

    @Volatile var closed = false

    override val address: String? get() = s.address
    override val loading: Boolean get() = s.loading
    override val alive: Boolean get() = !closed

    override fun eval(expr: String): String? {
        if (closed) return null
        val latch = CountDownLatch(1)
        var out: String? = null
        val sent = s.runForResult(expr) { raw ->
            out = unwrap(raw)
            latch.countDown()
        }
        // A script the view would not take returns null at once instead of waiting out the
        // timeout.
        if (!sent) return null
        // A timeout returns null, the same as a script that yields no value; a result that arrives
        // after the wait is not returned.
        return if (latch.await(evalTimeoutMs, TimeUnit.MILLISECONDS)) out else null
    }

    override fun go(url: String) {
        if (!closed && url.startsWith("https://")) s.load(url)
    }

    companion object {
        /**
         * Turns a raw script result into plain text. Empty, "null" and
         * "undefined" mean no value. A quoted scalar is unwrapped via Json's
         * string parser; anything else is passed through.
         */
        fun unwrap(raw: String?): String? {
            if (raw == null) return null
            val t = raw.trim()
            if (t.isEmpty() || t == "null" || t == "undefined") return null
            // Only quoted text is decoded; numbers, booleans and objects come back as trimmed raw
            // text, so 42 stays "42".
            if (!t.startsWith("\"")) return t
            return try {
                (Json.parseToJsonElement(t) as? JsonPrimitive)?.contentOrNull
            } catch (e: Exception) {
                t // not valid JSON after all — fail soft by passing it through
            }
        }
    }
}
