/*
 * Turns the JSON output of a server-side security command into an immutable snapshot of SSH failed
 * logins, SSH key changes, listening-port changes and CrowdSec status. parse is the only producer
 * from raw output: it returns null unless the text is JSON carrying a security-events schema, then
 * reads each of four sections, treating missing or mistyped fields as empty, zero or false.
 * withoutKeys yields a copy whose added-key list is filtered, so changes, which counts added keys
 * plus new ports, drops too.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * `security-events` — what shifted on the server: the SSH surface
 * (failed logins, keys) and the network surface (listening ports).
 */
class SecurityDoc(
    val generatedMs: Long?,
    val failedAvailable: Boolean,
    val failedReason: String?,
    val failedCount: Int,
    val failedByIp: List<Pair<String, Int>>,
    val keysTotal: Int,
    val keysAdded: List<KeyChange>,
    val keysRemoved: List<KeyChange>,
    val portsTotal: Int,
    val portsNew: List<PortChange>,
    val portsGone: List<PortChange>,
    val baselineSavedMs: Long?,
    /** The CrowdSec posture. */
    val csInstalled: Boolean,
    val csRunning: Boolean,
    val csDecisions: Int,
    val csAlerts24h: Int,
    /** When this reading was taken (epoch ms). */
    val takenAt: Long = 0L,
) {
    /** Things that appeared: new keys plus new ports. */
    val changes: Int get() = keysAdded.size + portsNew.size

    /** Same doc minus the added keys [drop] flags. */
    fun withoutKeys(drop: (KeyChange) -> Boolean): SecurityDoc {
        // When no added key matches, the same instance is returned and no copy is built.
        if (keysAdded.none(drop)) return this
        // Arguments are positional and must follow the constructor's declared order; keysTotal is
        // passed through unchanged even though added keys are removed.
        return SecurityDoc(
            generatedMs, failedAvailable, failedReason, failedCount, failedByIp, keysTotal,
            keysAdded.filterNot(drop), keysRemoved,
            portsTotal, portsNew, portsGone, baselineSavedMs,
            csInstalled, csRunning, csDecisions, csAlerts24h, takenAt,
        )
    }

    companion object {
        fun parse(out: String, takenAt: Long): SecurityDoc? {
            // Output that LpCli.json cannot turn into an object yields null, which the caller
            // treats as unparsed.
            val o = LpCli.json(out) ?: return null
            // Only the prefix is checked, so any suffix after the slash is accepted.
            if (!LpCli.schemaOf(o).startsWith("zalvotix.security-events/")) return null
            fun obj(e: JsonElement?) = e as? JsonObject
            // Non-object array entries are skipped, and a missing or non-array value gives an
            // empty list.
            fun arr(e: JsonElement?) = (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            // Any of these sections may be absent, in which case every field read from it falls
            // back to null, zero or false.
            val f = obj(o["ssh_failed_logins"])
            val k = obj(o["ssh_keys"])
            val p = obj(o["listening_ports"])
            val cs = obj(o["crowdsec"])
            // s accepts only JSON strings, so a bare number under a text key reads as null, while
            // b treats anything not read as a boolean as false.
            fun s(e: JsonElement?) = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            fun l(e: JsonElement?) = (e as? JsonPrimitive)?.longOrNull
            fun b(e: JsonElement?) = (e as? JsonPrimitive)?.booleanOrNull ?: false
            // Keys without a fingerprint and ports without a numeric port are dropped; a missing
            // proto becomes "tcp", and the baseline time is read from the ssh_keys section.
            return SecurityDoc(
                generatedMs = Iso.parse(s(o["generated"])),
                failedAvailable = b(f?.get("available")),
                failedReason = s(f?.get("reason")),
                failedCount = l(f?.get("count"))?.toInt() ?: 0,
                failedByIp = arr(f?.get("by_ip")).mapNotNull { m -> s(m["ip"])?.let { it to (l(m["count"])?.toInt() ?: 0) } },
                keysTotal = l(k?.get("total"))?.toInt() ?: 0,
                keysAdded = arr(k?.get("added")).mapNotNull { x ->
                    KeyChange(s(x["fingerprint"]) ?: return@mapNotNull null, s(x["type"]) ?: "", s(x["comment"]) ?: "")
                },
                keysRemoved = arr(k?.get("removed")).mapNotNull { x ->
                    KeyChange(s(x["fingerprint"]) ?: return@mapNotNull null, s(x["type"]) ?: "", s(x["comment"]) ?: "")
                },
                portsTotal = l(p?.get("total"))?.toInt() ?: 0,
                portsNew = arr(p?.get("new")).mapNotNull { x ->
                    PortChange(s(x["proto"]) ?: "tcp", l(x["port"])?.toInt() ?: return@mapNotNull null, (x["addresses"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList())
                },
                portsGone = arr(p?.get("gone")).mapNotNull { x ->
                    PortChange(s(x["proto"]) ?: "tcp", l(x["port"])?.toInt() ?: return@mapNotNull null, (x["addresses"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList())
                },
                baselineSavedMs = Iso.parse(s(k?.get("baseline_saved_at"))),
                csInstalled = b(cs?.get("installed")),
                csRunning = b(cs?.get("running")),
                csDecisions = l(cs?.get("decisions_active"))?.toInt() ?: 0,
                csAlerts24h = l(cs?.get("alerts_24h"))?.toInt() ?: 0,
                takenAt = takenAt,
            )
        }
    }
}
