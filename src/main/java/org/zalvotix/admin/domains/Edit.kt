package org.zalvotix.admin.domains

/**
 * One change to the record set at [name] and [type], applied per [mode] with [ttl] and
 * [values]. [why] is a short note describing the change.
 */
data class Edit(
    val name: String,
    val type: String,
    val mode: EditMode,
    val ttl: Int = 3600,
    val values: List<String> = emptyList(),
    val explicit: Boolean = false,
    val optional: Boolean = false,
    val why: String = "",
)
