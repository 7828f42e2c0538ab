package org.zalvotix.admin.health

/** Collected facts: failed logins, keys, ports and CrowdSec state. */
class PlainFacts(
    val failedAvailable: Boolean,
    val failedByIp: List<Pair<String, Int>>,        // failed-login attempts, grouped by source IP
    val keys: List<PlainKey>,
    val keysReadable: Boolean,
    val ports: List<PlainPort>,
    val crowdsecRunning: Boolean,
    val crowdsecDecisions: Int,
    val crowdsecAlerts: Int
)
