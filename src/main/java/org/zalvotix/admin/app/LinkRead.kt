package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli

/**
 * Reads what the server's CLI answered when a connection is opened or accepted. Every field is
 * checked rather than trusted, and an answer with anything missing is refused outright.
 */
object LinkRead {
    // Three groups of four, from an alphabet without I, O, 0 and 1.
    private val CODE = Regex("[A-HJ-NP-Z2-9]{4}(-[A-HJ-NP-Z2-9]{4}){2}")
    /**
     * A SHA-256 digest written as hex is exactly 64 digits.
     */
    private val HEX64 = Regex("[A-Fa-f0-9]{64}")

    /** DNS name, or an IPv4 address, then an explicit port. An IPv6 address has to be bracketed. */
    private val HOSTPORT = Regex("[A-Za-z0-9.-]{1,253}:[0-9]{1,5}|\\[[0-9A-Fa-f:]{2,39}\\]:[0-9]{1,5}")

    /**
     * Gives null for numbers, booleans, JSON null, objects and arrays, so only string fields are
     * read.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** Whether a code has the shape this app is willing to send on. */
    fun codeOk(c: String): Boolean = c matches CODE

    /** Whether an address is one this app will open a connection to. */
    fun hostPortOk(a: String): Boolean = a matches HOSTPORT && !a.startsWith("-")

    /** Turns a URL into host:port, adding 443 when no port is given; null when the result isn't valid. */
    fun hostPort(url: String): String? {
        val h = url.trim().removePrefix("https://").substringBefore('/')
        if (h.isBlank()) return null
        // A bracketed IPv6 address has colons of its own, so only "]:" counts as a port there.
        val out = when {
            // A bracketed address with no "]:" gets the default port, so "[::1]" becomes
            // "[::1]:443".
            h.startsWith("[") -> if ("]:" in h) h else "$h:443"
            ':' in h -> h
            else -> "$h:443"
        }
        // Anything that doesn't pass hostPortOk gives null, including a host that starts with a
        // dash.
        return out.takeIf { hostPortOk(it) }
    }

    /**
     * Either the opened connection or the reason it was refused, never a half-filled result.
     */
    fun opened(out: String): Pair<ConnectOpened?, String?> {
        // This marker is checked before any JSON is parsed.
        if (out.contains("lp-no-cli"))
            return null to "ZalvoTix isn't on this server."
        // With no JSON to read, the last line the CLI printed becomes the reason.
        val o = LpCli.json(out) ?: return null to (InviteLines.last(out) ?: "The server didn't answer.")
        // Compared as content, so both the string and the boolean false count as a refusal.
        if ((o["ok"] as? JsonPrimitive)?.contentOrNull == "false") {
            val e = o["error"]
            // The top-level message wins, then error.message, then an error given as a plain
            // string.
            val why = o["message"].str() ?: (e as? JsonObject)?.get("message").str() ?: e.str()
            // The web UI being down gets its own plain advice.
            return null to when {
                // Any reason that mentions webui gets the same advice.
                why == "webui_down" || why?.contains("webui") == true ->
                    "ZalvoTix's own page isn't running on this server. Start it, then try again."
                else -> why ?: "The server didn't open the connection."
            }
        }
        val code = o["code"].str()?.takeIf { codeOk(it) }
            ?: return null to "The server answered with a code that isn't valid."
        // Example: "SHA256:AB:CD…" becomes "ABCD…", which is then lowercased when the result is
        // built.
        val fp = o["fingerprint"].str()?.removePrefix("SHA256:")?.replace(":", "")
            ?.takeIf { it matches HEX64 }
            ?: return null to "The server answered with a certificate fingerprint that isn't valid."
        // A missing array gives no addresses, and non-string entries are skipped.
        val addrs = (o["addresses"] as? JsonArray)?.mapNotNull { it.str() } ?: emptyList()
        // The summary address counts too.
        val withSummary = (addrs + listOfNotNull(o["address"].str())).mapNotNull { hostPort(it) }.distinct()
        return ConnectOpened(
            code = code,
            expires = o["expires"].str() ?: "",
            addresses = withSummary,
            fingerprint = fp.lowercase(),
        ) to null
    }

    /** Reads what the LibreBackup answered when asked to accept a connection, telling a refusal
     *  apart from no answer at all. */
    fun accept(exit: Int, out: String): AcceptResult {
        val o = LpCli.json(out) ?: return AcceptResult(false, null,
            InviteLines.last(out) ?: "The LibreBackup did not answer.", null)
        // Success needs ok to be "true"; a missing ok counts as a refusal.
        if ((o["ok"] as? JsonPrimitive)?.contentOrNull == "true") return AcceptResult(true, null, o["message"].str() ?: "", null)
        val e = o["error"] as? JsonObject
        // An install block inside error is preferred over one at the top level.
        val inst = (e?.get("install") as? JsonObject) ?: (o["install"] as? JsonObject)
        return AcceptResult(
            ok = false,
            errorCode = e?.get("code").str(),
            message = e?.get("message").str() ?: o["message"].str() ?: "The LibreBackup refused.",
            install = inst?.let {
                // Missing install fields become empty strings rather than making the block null.
                AcceptInstall(it["name"].str() ?: "", it["version"].str() ?: "", it["fingerprint"].str() ?: "")
            },
        )
    }

    /**
     * What to say when the LibreBackup answered and didn't add the source.
     */
    fun words(r: AcceptResult, who: String, bs: String, source: String): String = when (r.errorCode) {
        "refused" ->
            "$who refused the connection. The code may have been used or have run out: make a new one and try again."
        "exists" ->
            "$bs already has a source called '$source'. Pick another name, or open that one."
        "confirm_fingerprint" ->
            "The fingerprint didn't match what $who showed, so nothing was sent."
        "bad_name" ->
            "The name '$source' can't be used. Use 3 to 40 letters, digits or dashes."
        "unreachable" ->
            "$bs couldn't reach $who. $who may be off, or only reachable from its trusted places: " +
                "add $bs's address there, or join them with a private network first."
        "bad_link" ->
            "$bs couldn't set up the private link to $who. ${r.message}"
        "bad_code" ->
            "That code isn't the right shape. It is three groups of four letters and digits."
        else -> r.message.ifBlank { "$bs didn't add $who." }
    }
}
