/*
 * Builds a ServerStatus snapshot from pushed text by picking one candidate line, parsing it as a
 * JSON object, and reading each section through lenient helpers that give null for missing or
 * wrongly typed values. Callers carry state across pushes by passing back the previous lp state
 * and update count, which are reused when the new line lacks them, and `now` becomes takenAt.
 * parseLp decodes the string-wrapped maintenance and security documents into LpState.
 */
package org.zalvotix.admin.status

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.model.VpnPeer
import org.zalvotix.admin.model.appJson

/**
 * Parses the compact JSON one-liner emitted by the server's status-push
 * script. The last line starting with "{" and containing a "v" key is used.
 * All fields are optional.
 *
 * `lp` is an object whose `maintenance` and `security` entries are JSON
 * documents wrapped in strings.
 */
object StatusParser {

    /**
     * Returns null when no line qualifies or the chosen line is not a JSON object. The default
     * `now` of 0 makes takenAt 0 unless the caller supplies a time.
     */
    fun parse(text: String, previousLp: LpState? = null, now: Long = 0L, previousUpdates: Int? = null): ServerStatus? {
        // Trimming first lets indented lines match. The "v" test is a plain substring check, so a
        // line qualifies wherever the quoted text appears, even as a value.
        val line = text.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.startsWith("{") && it.contains("\"v\"") }
            ?: return null

        // jsonObject throws when the top level is an array or scalar, and this catch turns that
        // case into null as well.
        val parsed = try {
            appJson.parseToJsonElement(line).jsonObject
        } catch (e: Exception) {
            return null
        }

        // longOrNull rejects decimal text, so a value such as 42.5 reads as null rather than being
        // truncated.
        fun parseLong(e: JsonElement?): Long? =
            (e as? JsonPrimitive)?.longOrNull

        fun parseDbl(e: JsonElement?): Double? =
            (e as? JsonPrimitive)?.doubleOrNull

        // Whitespace-only values trim to empty and become null, so " " counts as absent.
        fun parseNets(net: JsonObject?, k: String): String? {
            val s = (net?.get(k) as? JsonPrimitive)?.contentOrNull?.trim() ?: return null
            return s.ifEmpty { null }
        }

        // Non-numeric entries stay as nulls in place, which keeps positions fixed. For example,
        // [0.5,"x",1.2] gives load1 0.5, load5 null and load15 1.2.
        val load = (parsed["load"] as? JsonArray)?.map { parseDbl(it) }
        val mem = parsed["mem"] as? JsonObject

        // Disks without an integer pct are dropped. Kept values are clamped, so 120 becomes 100
        // and -5 becomes 0.
        val disks = (parsed["disks"] as? JsonArray ?: emptyList()).mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val pct = parseLong(obj["pct"])?.toInt() ?: return@mapNotNull null
            DiskUse(
                mount = (obj["m"] as? JsonPrimitive)?.contentOrNull ?: "?",
                pct = pct.coerceIn(0, 100),
                sizeKb = parseLong(obj["size"]) ?: 0L,
                usedKb = parseLong(obj["used"]) ?: 0L,
            )
        }

        // docker is null only when the object is absent. A present object with missing counts
        // yields zeros.
        val dockerObj = parsed["docker"] as? JsonObject
        val docker = dockerObj?.let {
            DockerCounts(
                running = parseLong(it["running"])?.toInt() ?: 0,
                unhealthy = parseLong(it["unhealthy"])?.toInt() ?: 0,
                exited = parseLong(it["exited"])?.toInt() ?: 0,
            )
        }

        // previousLp is used both when "lp" is absent and when parseLp returns null because
        // neither nested document decodes.
        val lp: LpState? = (parsed["lp"] as? JsonObject)?.let(::parseLp) ?: previousLp

        val cpuObj = parsed["cpu"] as? JsonObject
        val topArr = (cpuObj?.get("top") as? JsonArray) ?: emptyList()
        // Entries without a non-blank cmd are skipped, and the remaining entries keep their
        // original order.
        val topProcs = topArr.mapNotNull { it as? JsonObject }.mapNotNull { obj ->
            val cmd = (obj["cmd"] as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } ?: return@mapNotNull null
            TopProc(
                cmd = cmd,
                args = (obj["args"] as? JsonPrimitive)?.contentOrNull ?: "",
                user = (obj["user"] as? JsonPrimitive)?.contentOrNull ?: "",
                pct = parseLong(obj["pct"])?.toInt() ?: 0,
            )
        }
        // A missing "net" object makes all three values null through the null-safe lookup in
        // parseNets.
        val netObj = parsed["net"] as? JsonObject
        val netV4 = parseNets(netObj, "v4")
        val netV6 = parseNets(netObj, "v6")
        val netOs = parseNets(netObj, "os")

        // updates reuses previousUpdates only when "updates" is absent or non-integer. For
        // apps, tokens split on single spaces are kept only if under 40 characters and made of
        // letters, digits, '-' or '_'.
        return ServerStatus(
            hostname = (parsed["host"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            uptimeSec = parseLong(parsed["up"]),
            load1 = load?.getOrNull(0),
            load5 = load?.getOrNull(1),
            load15 = load?.getOrNull(2),
            cpus = parseLong(parsed["cpus"])?.toInt(),
            memTotalKb = parseLong(mem?.get("total")),
            memAvailKb = parseLong(mem?.get("avail")),
            swapTotalKb = parseLong(mem?.get("swapTotal")),
            swapFreeKb = parseLong(mem?.get("swapFree")),
            disks = disks,
            rebootRequired = (parsed["reboot"] as? JsonPrimitive)?.booleanOrNull ?: false,
            rebootPkgs = (parsed["rebootWhy"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() },
            updates = parseLong(parsed["updates"])?.toInt() ?: previousUpdates,
            docker = docker,
            lp = lp,
            apps = (parsed["apps"] as? JsonPrimitive)?.contentOrNull
                ?.split(' ')?.map { it.trim() }
                ?.filter { it.isNotEmpty() && it.length < 40 && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' } },
            cpuPct = parseLong(cpuObj?.get("busy"))?.toInt()?.coerceIn(0, 100),
            cpuIowaitPct = parseLong(cpuObj?.get("iowait"))?.toInt()?.coerceIn(0, 100),
            cpuStealPct = parseLong(cpuObj?.get("steal"))?.toInt()?.coerceIn(0, 100),
            topProcs = topProcs,
            publicV4 = netV4,
            publicV6 = netV6,
            os = netOs,
            takenAt = now,
        )
    }

    /**
     * Returns null only when both nested documents are missing or undecodable. Otherwise each
     * field is null on its own when its path is absent.
     */
    private fun parseLp(obj: JsonObject): LpState? {
        // Entries are JSON documents carried as string values.
        fun nested(k: String): JsonObject? {
            val s = (obj[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
            // A malformed string, or one that decodes to a non-object, disables only that section.
            return try { appJson.parseToJsonElement(s) as? JsonObject } catch (_: Exception) { null }
        }
        fun parseLpBool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
        fun parseLpInt(e: JsonElement?): Int? = (e as? JsonPrimitive)?.intOrNull
        // A JSON null yields null here, so optional peer fields fall back to their defaults.
        fun parseLpT(m: JsonObject, k: String): String? = (m[k] as? JsonPrimitive)?.contentOrNull

        val maint = nested("maintenance")
        val sec = nested("security")
        // Returning null here is what lets parse fall back to previousLp.
        if (maint == null && sec == null) return null

        // Both lookups are null when the security document is missing, so every crowdsec and
        // wireguard field becomes null.
        val cs = sec?.get("crowdsec") as? JsonObject
        val wg = sec?.get("wireguard") as? JsonObject

        return LpState(
            restartNeeded = parseLpBool((maint?.get("restart") as? JsonObject)?.get("needed")),
            engineUpdateWaiting = parseLpBool((maint?.get("engineUpdates") as? JsonObject)?.get("waiting")),
            osUpdateResult = ((maint?.get("osUpdates") as? JsonObject)?.get("lastResult") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            osUpdateMode = ((maint?.get("osUpdates") as? JsonObject)?.get("mode") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            crowdsecInstalled = parseLpBool(cs?.get("installed")),
            crowdsecRunning = parseLpBool(cs?.get("running")),
            crowdsecAlerts24h = parseLpInt(cs?.get("alerts_24h")),
            crowdsecDecisions = parseLpInt((cs?.get("decisions_active") as? JsonObject)?.get("total")),
            vpnPeers = (wg?.get("peers") as? JsonArray)?.mapNotNull { el ->
                val m = el as? JsonObject ?: return@mapNotNull null
                // A peer is kept only with both a name and a public_key. A missing address or
                // platform becomes empty, and a missing admin becomes false. vpnPeers stays null
                // when "peers" is not an array.
                VpnPeer(
                    name = parseLpT(m, "name") ?: return@mapNotNull null,
                    address = parseLpT(m, "address") ?: "",
                    publicKey = parseLpT(m, "public_key") ?: return@mapNotNull null,
                    platform = parseLpT(m, "platform") ?: "",
                    admin = parseLpBool(m["admin"]) ?: false,
                )
            },
            vpnPort = parseLpInt(wg?.get("port")),
            vpnOn = parseLpBool(wg?.get("enabled")),
            vpnSubnet = (wg?.get("subnet") as? JsonPrimitive)?.contentOrNull,
        )
    }
}
