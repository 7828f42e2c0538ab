package org.zalvotix.admin.app

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for RDAP JSON: picking the RDAP server for a domain from the
 * bootstrap file, and reading the registrar name and expiry date from a
 * domain response. Registrar names are canonicalised for well-known brands.
 */
object Rdap {

    /** RDAP base URL for [domain], taken from the DNS bootstrap file. */
    fun registryFor(bootstrap: String, domain: String): String? {
        val root = try { Json.parseToJsonElement(bootstrap) as? JsonObject } catch (_: Exception) { null } ?: return null
        // A trailing root dot is dropped, so "Example.COM." splits to ["example", "com"].
        val labels = domain.lowercase().trim('.').split('.')
        var best: String? = null
        var bestLen = 0
        val services = root["services"] as? JsonArray ?: return null
        for (s in services) {
            val pair = s as? JsonArray ?: continue
            val tlds = (pair.getOrNull(0) as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content?.lowercase()
            } ?: continue
            val urls = (pair.getOrNull(1) as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content
            } ?: continue
            // An https URL is preferred. An entry without any URL is skipped.
            val url = urls.firstOrNull { it.startsWith("https://") } ?: urls.firstOrNull() ?: continue
            for (tld in tlds) {
                // len counts the labels in the TLD entry, so "co.uk" gives 2. For
                // "a.example.co.uk", both "uk" and "co.uk" match, and the longer one replaces the
                // shorter. A bare "uk" domain matches nothing.
                val len = tld.count { it == '.' } + 1
                // Must be a strict suffix of the domain; the longest match wins.
                if (len <= labels.size - 1 && len > bestLen &&
                    labels.takeLast(len).joinToString(".") == tld
                ) {
                    best = url
                    bestLen = len
                }
            }
        }
        return best
    }

    /** Expiration date (yyyy-MM-dd) from the first "expiration" event, if well-formed. */
    fun expiry(body: String): String? {
        val root = try { Json.parseToJsonElement(body) as? JsonObject } catch (_: Exception) { null } ?: return null
        val events = root["events"] as? JsonArray ?: return null
        for (e in events) {
            val d = e as? JsonObject ?: continue
            if ((d["eventAction"] as? JsonPrimitive)?.content == "expiration")
                // Only the first expiration event counts. take(10) keeps the date part of a
                // timestamp such as "2030-04-01T00:00:00Z", and a shorter value gives null rather
                // than reading later events.
                return (d["eventDate"] as? JsonPrimitive)?.content?.take(10)?.takeIf { it.length == 10 }
        }
        return null
    }

    /** Display name of the entity whose roles include "registrar", from its jCard `fn` entry. */
    fun registrar(body: String): String? {
        if (body.isBlank()) return null
        val root = try { Json.parseToJsonElement(body) as? JsonObject } catch (_: Exception) { null } ?: return null
        val entities = root["entities"] as? JsonArray ?: return null
        for (e in entities) {
            val obj = e as? JsonObject ?: continue
            val roles = (obj["roles"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            if ("registrar" in roles) {
                // vcardArray = ["vcard", [ ["fn", {}, "text", "Name"], … ]]
                val vcard = (obj["vcardArray"] as? JsonArray)
                    ?.getOrNull(1) as? JsonArray ?: continue
                for (field in vcard) {
                    val f = field as? JsonArray ?: continue
                    if ((f.getOrNull(0) as? JsonPrimitive)?.content == "fn") {
                        // The first fn entry decides the result, even when its value is missing or
                        // blank.
                        return name((f.getOrNull(3) as? JsonPrimitive)?.content)
                    }
                }
            }
        }
        return null
    }

    /**
     * Brand checks run in order and the first substring hit wins. Otherwise all-caps words of up
     * to three chars stay as they are, e.g. "ABC NAMES INC." becomes "ABC Names". "INC." is four
     * chars, so it turns into "Inc." and is then dropped.
     */
    fun name(raw: String?): String? {
        val r = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val l = r.lowercase()
        return when {
            "namecheap" in l -> "Namecheap"
            "ovh" in l -> "OVH"
            "gandi" in l -> "Gandi"
            "godaddy" in l -> "GoDaddy"
            "cloudflare" in l -> "Cloudflare"
            "porkbun" in l -> "Porkbun"
            "hetzner" in l -> "Hetzner"
            "ionos" in l || "1&1" in l -> "IONOS"
            "name.com" in l -> "Name.com"
            "squarespace" in l -> "Squarespace"
            "google" in l -> "Google"
            "hostinger" in l -> "Hostinger"
            "njalla" in l || "1337" in l -> "Njalla"
            else -> r.split(' ')
                .joinToString(" ") { w ->
                    if (w.length <= 3 && w == w.uppercase()) w
                    else w.lowercase().replaceFirstChar { it.uppercase() }
                }
                // Drop a trailing "Inc." / "Inc" suffix.
                .removeSuffix(" Inc.").removeSuffix(" Inc")
        }
    }
}
