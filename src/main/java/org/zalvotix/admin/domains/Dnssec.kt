/*
 * Builds DnssecInfo from a JSON object's "keys" array: each key's "ds" strings and its single
 * "dnskey" string are parsed, and duplicates by text are removed.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Разбор DNSSEC из массива `keys`: берём только DS и DNSKEY. */
fun parseDnssec(o: JsonObject): DnssecInfo {
    // A missing or non-array "keys" gives empty lists, and non-object items are skipped.
    val keys = (o["keys"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    // The stable sort puts digest type 2 first and otherwise keeps the original order.
    val ds = keys.flatMap { k ->
        ((k["ds"] as? JsonArray).orEmpty()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.let(DsRecord::parse) }
    }.distinctBy { it.text }.sortedBy { if (it.digestType == 2) 0 else 1 }
    val dk = keys.mapNotNull { k -> (k["dnskey"] as? JsonPrimitive)?.contentOrNull?.let(DnsKey::parse) }
        .distinctBy { it.text }
    return DnssecInfo(ds, dk)
}
