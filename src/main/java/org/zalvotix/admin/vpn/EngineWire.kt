package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/* ── The wire to the network engine ─────────────────────────────────────
   One JSON object per line: request builds an outgoing line, answer and
   version read an incoming one. */
internal object EngineWire {

    /**
     * prettyPrint must stay off, since a line break inside the JSON would split one message across
     * lines. Unknown keys are ignored.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false; prettyPrint = false }

    @Serializable
    private class Req(
        val id: Int,
        val op: String,
        val networks: List<NetSpec>? = null,
        val upstream: List<String>? = null,
        val role: String? = null,
        val info: Map<String, NetInfo>? = null,
    )

    @Serializable private class Sys(val resolver: Boolean = true, val otherFullTunnel: String? = null)

    /* Null fields are left out of the line, and an empty info map is sent
       as absent. */
    fun request(
        id: Int,
        op: String,
        nets: List<NetSpec>? = null,
        upstream: List<String>? = null,
        role: String? = null,
        info: Map<String, NetInfo>? = null,
    ): String = json.encodeToString(
        Req(id, op, nets, upstream, role, info?.ifEmpty { null }),
    ) + "\n"

    /**
     * Any decode error becomes a failed answer rather than an exception.
     */
    fun answer(line: String): EngineAnswer = try {
        val r = json.decodeFromString<Rep>(line)
        // Missing networks become an empty list. If system or its resolver is absent, resolver
        // counts as on.
        EngineAnswer(r.ok, r.error, r.networks ?: emptyList(),
            r.system?.otherFullTunnel, r.system?.resolver ?: true)
    } catch (_: Exception) {
        EngineAnswer(false, "The network engine's answer wasn't understood.")
    }

    /* Null when the line can't be parsed. */
    fun version(line: String): String? = try {
        json.decodeFromString<Rep>(line).version
    } catch (_: Exception) { null }

    /**
     * A reply with no "ok" field decodes as a failure, because ok defaults to false.
     */
    @Serializable
    private class Rep(
        val id: Int = 0,
        val ok: Boolean = false,
        val error: String? = null,
        val version: String? = null,
        val mode: String? = null,
        val networks: List<NetStat>? = null,
        val system: Sys? = null,
    )
}
