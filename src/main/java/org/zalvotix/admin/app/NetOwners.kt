package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Cache
import org.zalvotix.admin.platform.Http

// The network operator that holds an address block.

/** Looks up the operator of an address in the public RDAP records and keeps the answers. */
class NetOwners(
    private val http: Http,
    private val cache: Cache,
    private val now: () -> Long,
    private val log: (String) -> Unit = {},
) {
    private val state = mutableStateMapOf<String, HostCompany>()
    private val asked = HashSet<String>()

    /**
     * The stored answers. [country] is the registry record, kept beside the operator.
     */
    @Serializable
    private class Entry(
        val id: String? = null,
        val name: String? = null,
        val at: Long = 0,
        val found: Boolean = false,
        val failed: Boolean = false,
        val country: String? = null,
    )

    private val saved = HashMap<String, Entry>()
    private var loaded = false
    private val ser = MapSerializer(String.serializer(), Entry.serializer())

    private fun load() {
        if (loaded) return
        // Set before reading, so a missing or unreadable file is not read again; a file that fails
        // to decode leaves nothing loaded.
        loaded = true
        val raw = cache.read(FILE) ?: return
        saved.putAll(runCatching { appJson.decodeFromString(ser, raw) }.getOrNull() ?: return)
    }

    // Found is tested before failed, so a found entry always gets the longest life.
    private fun fresh(e: Entry): Boolean =
        now() - e.at < when {
            e.found -> FOUND_MS
            e.failed -> FAIL_MS
            else -> MISS_MS
        }

    fun known(ip: String): HostCompany? {
        load()
        // Neither place is checked for age, so a stale found entry is still returned.
        state[ip]?.let { return it }
        val e = saved[ip] ?: return null
        // A found entry without a name gives null.
        return if (e.found) HostCompany(e.id, e.name ?: return null) else null
    }

    // The public address each server was last reached at.
    private val lastIps = HashMap<String, String>()
    private var ipsLoaded = false
    private val ipSer = MapSerializer(String.serializer(), String.serializer())

    private fun loadIps() {
        if (ipsLoaded) return
        ipsLoaded = true
        val raw = cache.read(IPS_FILE) ?: return
        lastIps.putAll(runCatching { appJson.decodeFromString(ipSer, raw) }.getOrNull() ?: return)
    }

    fun lastIpOf(serverId: String): String? {
        loadIps()
        return lastIps[serverId]
    }

    fun rememberIp(serverId: String, ip: String) {
        loadIps()
        // An unchanged address skips the write.
        if (lastIps[serverId] == ip) return
        lastIps[serverId] = ip
        // A failed write is ignored; the address still holds in memory.
        runCatching { cache.write(IPS_FILE, appJson.encodeToString(ipSer, lastIps.toMap())) }
    }

    /** The country the registry records for this address, as an English name when one is known. */
    fun countryOf(ip: String): String? {
        load()
        return saved[ip]?.country?.let { countryName(it) }
    }

    /** Whether a stored answer for this address is still fresh. */
    fun hasAnswer(ip: String): Boolean {
        load()
        return synchronized(saved) { saved[ip] }?.let { fresh(it) } == true
    }

    private fun fetch(url: String): String? {
        // The request with the RDAP Accept header is tried first; plain get is used only when that
        // throws or gives null. A non-2xx reply counts as no answer.
        val r = runCatching { http.request("GET", url, mapOf("Accept" to "application/rdap+json"), "") }.getOrNull()
            ?: runCatching { http.get(url) }.getOrNull()
        return r?.takeIf { it.code in 200..299 }?.body
    }

    /**
     * One IP through the public record. The registries are asked in turn and the first that
     * answers decides. A found answer is kept for days and a miss for hours; a failed lookup is
     * retried in minutes. Returns the company found, null when a registry answered without
     * naming one, and null when none answered at all.
     */
    fun lookup(ip: String, label: String = ip): HostCompany? {
        load()
        // A fresh answer on record counts whether it was a company or not.
        if (hasAnswer(ip)) return known(ip)
        var company: HostCompany? = null
        var via = ""
        var country: String? = null
        var replied = false
        for (u in listOf(
            "https://rdap.org/ip/$ip",
            "https://rdap.db.ripe.net/ip/$ip",
            "https://rdap.arin.net/registry/ip/$ip",
            "https://rdap.apnic.net/ip/$ip",
            "https://rdap.lacnic.net/rdap/ip/$ip",
            "https://rdap.afrinic.net/rdap/ip/$ip",
        )) {
            fetch(u)?.let {
                replied = true
                company = companyFrom(it)
                country = countryFrom(it)
                // Keeps only the host for the log, e.g. "rdap.db.ripe.net".
                via = u.substringAfter("://").substringBefore('/')
                // The first registry to give a 2xx reply decides, even when it names no company;
                // the registries after it are not asked.
                return finish(ip, label, company, country, replied, via)
            }
        }
        // Reached only when no registry replied, so the answer is stored as failed and retried
        // after FAIL_MS.
        return finish(ip, label, company, country, replied, via)
    }

    private fun finish(
        ip: String, label: String, company: HostCompany?, country: String?,
        replied: Boolean, via: String,
    ): HostCompany? {
        // A reply naming no company is stored as neither found nor failed, so it lasts MISS_MS.
        synchronized(saved) {
            saved[ip] = Entry(company?.id, company?.name, now(), company != null, failed = !replied, country = country)
            cache.write(FILE, appJson.encodeToString(ser, saved.toMap()))
        }
        val detail = when {
            company != null -> "${company.name} via $ip ($via)"
            replied -> "no known company in the record of $ip ($via)"
            else -> "no answer for $ip from any registry"
        }
        log("check provider $label: $detail")
        if (company != null) synchronized(saved) { state[ip] = company }
        return company
    }

    /** Asks for an address the record does not yet hold, with at most one lookup in flight per address. */
    fun ensure(c: Controller, ip: String, label: String = ip) {
        load()
        if (hasAnswer(ip)) return
        // add returns false when the address is already in flight, so a second call starts
        // nothing.
        if (!asked.add(ip)) return
        c.scope.launch {
            withContext(c.p.io) { lookup(ip, label) }
            // Cleared after the lookup, so a later call can ask again once the stored answer is
            // stale.
            asked.remove(ip)
        }
    }

    companion object {
        /**
         * 604,800,000 ms (7 days) for a found company, 21,600,000 ms (6 hours) for a miss, 600,000
         * ms (10 minutes) for a failure.
         */
        const val FOUND_MS = 7L * 24 * 60 * 60_000
        const val MISS_MS = 6L * 60 * 60_000
        const val FAIL_MS = 10L * 60_000
        const val FILE = "net-owners-v2.json"
        const val IPS_FILE = "server-public-ips.json"

        /** The known company named in an RDAP answer, or null when none matches. */
        fun companyFrom(body: String): HostCompany? {
            val root = runCatching { appJson.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            // The top-level name comes first, then handles and vCard names in the order they
            // appear.
            val names = buildList {
                (root["name"] as? JsonPrimitive)?.contentOrNull?.let { add(it) }
                walk(root["entities"], this)
            }
            return KnownNetworks.match(names)
        }

        /**
         * The two-letter country code at the top of an RDAP answer, or null when there is none.
         */
        fun countryFrom(body: String): String? {
            val root = runCatching { appJson.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            // Only values of exactly two characters are kept.
            return (root["country"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.length == 2 }
        }

        // Country codes to English names.
        private val countries = mapOf(
            "GB" to "United Kingdom", "DE" to "Germany", "FR" to "France", "NL" to "Netherlands",
            "BG" to "Bulgaria", "US" to "United States", "CA" to "Canada", "FI" to "Finland",
            "SE" to "Sweden", "CH" to "Switzerland", "AT" to "Austria", "PL" to "Poland",
            "IE" to "Ireland", "ES" to "Spain", "IT" to "Italy", "LT" to "Lithuania",
            "RO" to "Romania", "CZ" to "Czechia", "IS" to "Iceland",
        )

        /**
         * An unlisted code comes back upper-cased, e.g. "jp" gives "JP".
         */
        fun countryName(code: String): String = countries[code.uppercase()] ?: code.uppercase()

        /**
         * Captures the name in an entry such as ["fn", {}, "text", "Example Net"]; it matches only
         * when the parameter object is empty.
         */
        private val NAME_IN_VCARD = Regex("\"fn\"\\s*,\\s*\\{\\}\\s*,\\s*\"text\"\\s*,\\s*\"([^\"]+)\"")

        /**
         * Handle and vcardArray values are read, not walked further.
         */
        private fun walk(el: JsonElement?, out: MutableList<String>) {
            when (el) {
                is JsonObject -> el.forEach { (key, value) ->
                    when (key) {
                        "handle" -> (value as? JsonPrimitive)?.contentOrNull?.let { out.add(it) }
                        "vcardArray" -> NAME_IN_VCARD.findAll(value.toString()).forEach { out.add(it.groupValues[1]) }
                        else -> walk(value, out)
                    }
                }
                is JsonArray -> el.forEach { walk(it, out) }
                else -> {}
            }
        }
    }
}
