package org.zalvotix.admin.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.HostZone

/** Read a zone and list its domains, off the main thread, never throwing.
 *  A failure is not the same as an empty zone, so the sentence is kept.
 *  When only the domain list fails, it is left empty. */
suspend fun zoneRead(e: DnsEngine, zn: String): Triple<HostZone?, List<String>, String?> =
    withContext(Dispatchers.IO) {
        // A failed zone read gives a null zone and the error's message, which may itself be null.
        runCatching {
            val zone = e.host.read(zn)
            // Caught separately so a listing failure still returns the zone, with no message.
            val names = runCatching { e.host.domains().map { it.name } }.getOrDefault(emptyList())
            Triple<HostZone?, List<String>, String?>(zone, names, null)
        }.getOrElse { Triple(null, emptyList(), it.message) }
    }
