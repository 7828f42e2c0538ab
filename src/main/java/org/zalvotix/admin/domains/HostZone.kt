package org.zalvotix.admin.domains

/**
 * A zone as the host serves it: the editable record sets, the read-only ones, and
 * extra named values.
 */
class HostZone(
    val rrsets: List<RRset>,
    val readOnly: List<RRset> = emptyList(),
    val extras: Map<String, String> = emptyMap(),
)
