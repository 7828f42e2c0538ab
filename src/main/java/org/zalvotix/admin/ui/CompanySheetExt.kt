package org.zalvotix.admin.ui

import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderInfo

/**
 * What the app can do with [p], one capability a line. Ordering servers is told only with
 * [resale] (the server-host sheet); a data-centre sheet leaves it out.
 */
fun ProviderTags.capability(p: ProviderInfo, resale: Boolean): String =
    p.capabilities
        .filter { resale || it != Capability.BUY_SERVERS }
        .sortedBy { it.ordinal }
        .joinToString("\n") { "\u2022 ${it.words}" }
        .ifBlank { "Nothing yet: ${p.name} is listed for reference only." }

/** [codes] split into those [Flags] can draw and the rest, each in the given order. */
fun Flags.split(codes: List<String>): Pair<List<String>, List<String>> = codes.partition { has(it) }

/** The countries of [codes] (a provider's serversIn, already names), joined with commas. */
fun Flags.nameList(codes: List<String>): String = codes.joinToString(", ")
