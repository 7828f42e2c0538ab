/*
 * Persists per-domain DNS state behind DnsStore: the wanted records go through the Controller's
 * settings, while backups and change logs are JSON lists in the app cache. Reads turn a missing or
 * unparsable file into an empty list, and writes turn any failure into a DnsException. saveBackup
 * reads the held backups first, so it relies on backups() to avoid duplicate timestamps and to
 * trim the list.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup

/**
 * This device's DNS bookkeeping: the zone backups ([ZoneBackup]) and change logs ([ChangeLog]),
 * kept per domain as JSON in the app cache, and the records the zone should serve ([own]),
 * kept in the settings.
 */
internal class LocalDnsStore(private val c: Controller) : DnsStore {

    /**
     * ignoreUnknownKeys lets a file carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val backupList = ListSerializer(ZoneBackup.serializer())
    private val logList = ListSerializer(ChangeLog.serializer())

    override fun own(domain: String): List<RRset> =
        c.settings.dnsOwn[domain].orEmpty()

    /**
     * An empty list removes the domain's key instead of storing an empty entry; own() returns
     * empty in both cases.
     */
    override fun setOwn(domain: String, list: List<RRset>) {
        val whole = c.settings
        c.updateSettings(whole.copy(
            dnsOwn = if (list.isEmpty()) whole.dnsOwn - domain else whole.dnsOwn + (domain to list),
        ))
    }

    /**
     * Lowercasing and filtering make "Ex_ample.COM" and "example.com" share the file
     * "dns-backup-example.com.json".
     */
    private fun name(kind: String, domain: String): String =
        "dns-$kind-${domain.lowercase().filter { it.isLetterOrDigit() || it == '.' || it == '-' }}.json"

    override fun saveBackup(b0: ZoneBackup) {
        val held = backups(b0.domain)
        var at = b0.at
        while (held.any { it.at == at }) at++   // bump the timestamp until no held backup shares it
        val entry = if (at == b0.at) b0 else b0.copy(at = at)
        // Sorted oldest first, so takeLast drops the oldest; with 12 held, saving a 13th evicts
        // the earliest.
        val kept = (held + entry).sortedBy { it.at }.takeLast(BACKUPS_KEPT)
        try {
            c.p.cache.write(name("backup", entry.domain), json.encodeToString(backupList, kept))
        } catch (e: Exception) {
            throw DnsException("The backup couldn't be kept on this device, so nothing was changed.")
        }
    }

    /**
     * A corrupt file reads as no backups, and the next saveBackup overwrites it.
     */
    override fun backups(domain: String): List<ZoneBackup> =
        c.p.cache.read(name("backup", domain))
            ?.let { runCatching { json.decodeFromString(backupList, it) }.getOrNull() }
            .orEmpty()
            .sortedByDescending { it.at }

    override fun log(domain: String): List<ChangeLog> =
        c.p.cache.read(name("log", domain))
            ?.let { runCatching { json.decodeFromString(logList, it) }.getOrNull() }
            .orEmpty()

    override fun setLog(domain: String, list: List<ChangeLog>) {
        try {
            c.p.cache.write(name("log", domain), json.encodeToString(logList, list))
        } catch (e: Exception) {
            throw DnsException("The change log couldn't be kept on this device.")
        }
    }

    companion object {
        const val BACKUPS_KEPT = 12
    }
}
