package org.zalvotix.admin.api

/**
 * What a probe reports for a service: facts, chips and notice lines.
 */
public class ProbeReading(
    /** label to value. */
    public val facts: Map<String, String> = emptyMap(),
    public val chips: List<ExtChip> = emptyList(),
    /** Notice lines to show with the reading. */
    public val notices: List<String> = emptyList(),
)
