package org.zalvotix.admin.njalla

/** A record with its TTL and optional priority. */
class NjallaRecord(
    val id: String,
    val name: String,
    val type: String,
    val content: String,
    val ttl: Int,
    val prio: Int?,
)
