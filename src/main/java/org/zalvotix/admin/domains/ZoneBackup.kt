package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/**
 * A copy of a domain's zone records. [readOnly] rows are kept alongside [rrsets]
 * for the record.
 */
@Serializable
data class ZoneBackup(
    val domain: String,
    val host: String,
    /** When the backup was taken. */
    val at: Long,
    /** Which operation triggered it. */
    val reason: String,
    val rrsets: List<RRset>,
    val readOnly: List<RRset> = emptyList(),
    /** Domain-level attributes that aren't part of the zone itself. */
    val extras: Map<String, String> = emptyMap(),
)
