package org.zalvotix.admin.api

/**
 * A missing probe and a missing key both make fact return null, so callers can't tell them apart.
 */
class EditionServer(
    val id: String,
    val name: String,
    val host: String,
    val user: String,
    val online: Boolean,
    val apps: List<String>,
    val probes: Map<String, ProbeReading>,
) {
    /** The reading for one data source, or null if there is none. */
    fun reading(probeId: String): ProbeReading? = probes[probeId]
    /** A single value out of a data source's facts. */
    fun fact(probeId: String, key: String): String? = probes[probeId]?.facts?.get(key)
}
