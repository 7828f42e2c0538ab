package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The read side of the status snapshot a server writes: the cached file,
 * or a fresh one with [REFRESH], parsed into a [HealthDoc] when its schema
 * is known and it is not too old.
 */
object StatusSnapshot {

    /** Schema prefix only, so later revisions of the snapshot still parse. */
    const val SCHEMA = "zalvotix.status-snapshot/"

    /**
     * Prints the first readable snapshot of the two locations, or exits 3
     * when neither is readable.
     */
    const val READ =
        "for f in /zalvotix-system/status-snapshot.json /docker/status-snapshot.json; do" +
        " if [ -r \"\$f\" ]; then cat \"\$f\"; exit 0; fi; done\nexit 3\n"

    val REFRESH = arrayOf("status", "snapshot", "--refresh")

    /**
     * A [HealthDoc], or null for an unknown schema, a snapshot that is too
     * old or dated too far ahead, or anything unparseable.
     */
    fun parse(out: String, nowMs: Long): HealthDoc? {
        val o = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(o).startsWith(SCHEMA)) return null
        // Without generatedAtEpoch the snapshot's age can't be known, so it is rejected.
        val generated = (o["generatedAtEpoch"] as? JsonPrimitive)?.longOrNull ?: return null
        // When maxAgeSeconds is missing, the limit is 600 s.
        val maxAge = (o["maxAgeSeconds"] as? JsonPrimitive)?.longOrNull ?: 600L
        // Age is in seconds. For example, nowMs 1_000_000 with generated 400 gives 600, which is
        // still accepted at the default limit, while 601 is not.
        val age = nowMs / 1000 - generated
        // Dated more than 300 s ahead is not trusted.
        if (age > maxAge || age < -300) return null
        return HealthDoc.parse(o, nowMs)
    }
}
