package org.zalvotix.admin.install

/**
 * The hosted zone that [d] belongs under: null when [d] is itself a
 * hosted zone, else the longest hosted zone that [d] ends in. A failed
 * lookup counts as no zones.
 */
suspend fun Installer.zoneOf(d: String, dnsId: String): String? {
    val zs = runCatching {
        c.domains.host(dnsId)?.domains()?.map { it.name.lowercase() }
    }.getOrNull() ?: emptyList()
    if (d in zs) return null
    // With zones example.com and a.example.com, x.a.example.com gives a.example.com; the leading
    // dot keeps badexample.com from matching.
    return zs.filter { d.endsWith(".$it") }.maxByOrNull { it.length }
}
