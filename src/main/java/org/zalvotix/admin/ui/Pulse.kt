package org.zalvotix.admin.ui

/**
 * A status summary: its tone, the leading wording, the tiles under it and
 * the issues found.
 */
class Pulse(
    val tone: Tone,
    val title: String,
    val sub: String,
    val tiles: List<PulseTile>,
    val issues: List<String>,
)
