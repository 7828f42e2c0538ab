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
