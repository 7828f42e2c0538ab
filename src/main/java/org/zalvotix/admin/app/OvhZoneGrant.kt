package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhRights

/**
 * OVH DNS zone onboarding: the rules a token is granted for a zone, the
 * credential payload sent to the server, the `zalvotix dns ...` commands
 * run there, and the parsing of their JSON answers.
 */
object OvhZoneGrant {

    /**
     * At least two labels, each 1 to 63 lowercase letters, digits or inner hyphens. So "localhost"
     * and "-a.com" are rejected, and a valid name holds no shell or path characters.
     */
    private val ZONE = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")

    /** A normalised zone name, or null when [domain] is not one. */
    fun zoneOf(domain: String): String? {
        // Whitespace goes first, then outer dots, so " Example.COM. " becomes "example.com".
        val z = domain.trim().trim('.').lowercase()
        // 253 is the longest domain name DNS allows.
        return if (z.length <= 253 && ZONE.matches(z)) z else null
    }

    /**
     * The access rules requested for a zone: read the zone itself, read and
     * write everything under it, and read the API time.
     */
    fun rules(zone: String): List<OvhRights.Rule> {
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return listOf(
            OvhRights.Rule("GET", "/domain/zone/$z"),
            OvhRights.Rule("GET", "/domain/zone/$z/*"),
            OvhRights.Rule("POST", "/domain/zone/$z/*"),
            OvhRights.Rule("PUT", "/domain/zone/$z/*"),
            OvhRights.Rule("DELETE", "/domain/zone/$z/*"),
            OvhRights.Rule("GET", "/auth/time"),
        )
    }

    /** The endpoint word if it is a known OVH endpoint, `eu` otherwise. */
    fun endpointWord(endpoint: String): String =
        endpoint.lowercase().takeIf { it in Ovh.endpoints } ?: "eu"

    /** The credential document handed to the server on stdin. */
    fun payload(
        endpoint: String,
        applicationKey: String,
        applicationSecret: String,
        consumerKey: String,
    ): String = buildJsonObject {
        // An unknown or mixed-case endpoint is normalised here, so the server only ever sees a
        // known word.
        put("endpoint", endpointWord(endpoint))
        put("applicationKey", applicationKey)
        put("applicationSecret", applicationSecret)
        put("consumerKey", consumerKey)
    }.toString()

    /**
     * Wraps a `zalvotix` command so it runs as the zalvotix user:
     * directly when already that user, else through `runuser`, else through
     * `sudo -n runuser`, else as is.
     */
    private fun asManager(cli: String, readStdin: Boolean): String {
        // When no switch works, R stays empty and the command runs as the current user.
        val pick =
            "if [ \"\$(id -un)\" = zalvotix ]; then R=; " +
                "elif runuser -u zalvotix -- true >/dev/null 2>&1; then R='runuser -u zalvotix --'; " +
                "elif sudo -n runuser -u zalvotix -- true >/dev/null 2>&1; then R='sudo -n runuser -u zalvotix --'; " +
                "else R=; fi"

        val run = if (readStdin) {
            // Stdin is captured first and piped on, so the payload never appears on the command line.
            "p=\$(cat); printf '%s' \"\$p\" | \$R zalvotix $cli 2>/dev/null"
        } else {
            // No stdin, so nothing can wait on a prompt.
            "\$R zalvotix $cli </dev/null 2>/dev/null"
        }
        return "$pick; $run"
    }

    /** Adds the zone with the OVH provider; the credentials are read from stdin. */
    fun addCommand(zone: String): String {
        // The checked name has only letters, digits, dots and hyphens, so it sits unquoted in the
        // shell line as a single word.
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return asManager("dns zone add $z --provider ovh --json", readStdin = true)
    }

    /** Lists the state of every zone on the server. */
    fun zonesCommand(): String = asManager("dns zones --json", readStdin = false)

    /** Lists all records of a zone. */
    fun recordsCommand(zone: String): String {
        val z = zoneOf(zone) ?: throw IllegalArgumentException("Not a zone name")
        return asManager("dns records list --all --zone $z --json", readStdin = false)
    }

    /** The last line of [out] that parses as a JSON object, or null. */
    internal fun document(out: String): JsonObject? =
        out.lines().asReversed().firstNotNullOfOrNull { l ->
            val s = l.trim().takeIf { it.startsWith("{") } ?: return@firstNotNullOfOrNull null
            // Lines that fail to parse, or parse to something other than an object, are skipped.
            // Earlier log lines cannot hide the final answer.
            runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull()
        }

    /** The outcome of `dns zone add --json`. */
    sealed class Added {
        /** The zone was added. */
        data class Ready(val zone: String) : Added()

        /** The add failed; [words] is ready to show. */
        data class Failed(val code: String, val words: String) : Added()
    }

    /** The content of a non-null primitive field, or null. */
    private fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    fun parseAdd(out: String, vararg secrets: String): Added {
        val doc = document(out)
            ?: return Added.Failed("no_answer", "The server did not understand the request. Update ZalvoTix on the server and try again.")
        // text() compares content, so both a JSON true and the string "true" count as success.
        if (doc.text("ok") == "true") return Added.Ready(doc.text("zone").orEmpty())
        val code = doc.text("error") ?: "unknown"
        // Secrets shorter than six characters are left in the message as they are.
        val said = scrub(doc.text("message").orEmpty().trim(), *secrets) // never echo the keys
        val words = when (code) {
            "unavailable" -> "The server could not keep it. ${said.ifBlank { "Try again." }}".trim()
            "zone_not_ready" -> "OVH did not accept the key for this domain. " +
                (said.ifBlank { "Check the domain is in the OVH account you approved with." })
            "bad_request" -> said.ifBlank { "The server did not accept the details." }
            else -> said.ifBlank { "The server said no ($code)." }
        }
        return Added.Failed(code, words)
    }

    /** One zone as reported by `dns zones --json`. */
    data class ZoneState(val zone: String, val provider: String?, val ready: Boolean, val error: String?)

    /** The zones in the answer; `null` when the answer is missing or not ok. */
    fun parseZones(out: String): List<ZoneState>? {
        val doc = document(out) ?: return null
        if (doc.text("ok") != "true") return null
        /**
         * A missing "zones" array gives an empty list, not null. Entries without a zone name are
         * dropped.
         */
        return ((doc["zones"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
            val z = el as? JsonObject ?: return@mapNotNull null
            val zone = z.text("zone") ?: return@mapNotNull null
            // Either field being ready is enough, e.g. {"state":"ready"} without "ready".
            val ready = z.text("ready") == "true" || z.text("state") == "ready" // tolerate both shapes
            ZoneState(zone, z.text("provider"), ready, z.text("error"))
        }
    }

    /** One record as reported by `dns records list`, its values joined into one line. */
    data class Seen(val name: String, val type: String, val values: String, val ttl: Int?, val state: String)

    /** The record rows and the tally per state. */
    class Records(
        val rows: List<Seen>,
        val ok: Int,
        val missing: Int,
        val different: Int,
        val extra: Int,
    )

    /** The records in the answer; `null` when the answer is missing or not ok. */
    fun parseRecords(out: String): Records? {
        val doc = document(out) ?: return null
        if (doc.text("ok") != "true") return null
        val rows = ((doc["records"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
            val r = el as? JsonObject ?: return@mapNotNull null
            val name = r.text("name") ?: return@mapNotNull null
            Seen(
                name = name,
                type = r.text("type").orEmpty(),
                values = ((r["values"] as? JsonArray) ?: emptyList())
                    .joinToString(", ") { (it as? JsonPrimitive)?.content ?: "" },
                ttl = r.text("ttl")?.toIntOrNull(),
                state = r.text("state").orEmpty(), // ok | missing | different | extra
            )
        }
        // The server's own tally wins; otherwise count the rows in that state.
        val sum = doc["summary"] as? JsonObject
        /**
         * Each key falls back on its own. With a summary of {"ok":"3"}, "missing" is still counted
         * from the rows.
         */
        fun n(k: String) = sum?.text(k)?.toIntOrNull() ?: rows.count { it.state == k }
        return Records(
            rows, n("ok"), n("missing"), n("different"), n("extra"),
        )
    }

    /** Replaces every secret of at least six characters in [text] with `***`. */
    fun scrub(text: String, vararg secrets: String): String =
        secrets.filter { it.length >= 6 }.fold(text) { t, s -> t.replace(s, "***") }
}
