package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.provider.ProviderCatalogue
import java.util.HashSet

/**
 * Finds out which company hosts a server's address and which company a domain
 * is registered with, and keeps the answers in observable maps. Each lookup is
 * asked for once per key.
 */
class CompanyDetect(private val c: Controller) {
  // server id to the company found hosting its address, null when the lookup
  // gave no name
  val hosting = mutableStateMapOf<String, FoundCompany?>()

  // domain name to the company it is registered with
  val domain = mutableStateMapOf<String, FoundCompany?>()

  // what has been asked already per key, so the detection never runs twice for
  // one key
  private val asked = HashSet<String>()

  // Returns the id of the first catalogued provider, other than "any-vps",
  // whose name (three letters or more) appears in one of the blurbs or whose
  // id is one of their words
  private fun match(vararg blurbs: String): String? {
    // Blurbs are lowercased, but ids are compared unchanged, so only lowercase ids can match a
    // word. For example, "Acme-Cloud Ltd" splits into acme, cloud and ltd.
    val lower = blurbs.map { it.lowercase() }
    return ProviderCatalogue.all.firstOrNull { p ->
      p.id != "any-vps" && lower.any { blurb ->
        (p.name.lowercase().let { it.length >= 3 && blurb.contains(it) }) ||
          blurb.split(Regex("[^a-z0-9]+")).contains(p.id)
      }
    }?.id
  }

  // Looks up the owner of the server's address through RDAP and records the
  // matching company under the server's id. Asked once per server
  fun loadHosting(s: Server) {
    // The "h:" prefix keeps server ids apart from the "d:" domain keys in the shared set. The key
    // is marked before the lookup, so a failed lookup is never retried.
    if (!asked.add("h:${s.id}")) return
    // the server's address; nothing to look up without one
    val ip = c.dnsWanted.ipOf(s)?.takeIf { it.isNotBlank() } ?: return

    // Collects the names a record carries: the "fn" of every vCard, at any depth
    fun walkedNames(out: MutableList<String>, e: JsonElement?) {
      when (e) {
        is JsonObject -> for ((k, v) in e) {
          if (k == "vcardArray") {
            // This matches vCard entries shaped like ["fn",{},"text","Name"] in the serialized
            // JSON. An "fn" that carries parameters is not picked up.
            Regex(""""fn"\s*,\s*\{\}\s*,\s*"text"\s*,\s*"([^"]+)"""").findAll(v.toString())
              .forEach { out.add(it.groupValues[1]) }
          } else walkedNames(out, v)
        }
        is JsonArray -> for (c in e) walkedNames(out, c)
        else -> {}
      }
    }

    c.scope.launch {
      val r = withContext(c.p.io) {
        runCatching {
          c.p.http.request(
            "GET",
            "https://rdap.org/ip/$ip",
            mapOf("Accept" to "application/rdap+json"),
            "",
          )
        }.getOrNull()
      }
      // A transport failure, a non-2xx status or a body that is not an object ends the lookup with
      // nothing recorded.
      val o = r?.takeIf { it.code in 200..299 }
        ?.let { runCatching { appJson.parseToJsonElement(it.body).jsonObject }.getOrNull() }
        ?: return@launch
      // the range's own name first, then the names of the entities it lists;
      // matched against the provider catalogue, else against the known networks
      val names = buildList {
        (o["name"] as? JsonPrimitive)?.contentOrNull?.let { add(it) }
        walkedNames(this, o["entities"])
      }
      val id = match(*names.toTypedArray())
      // Known networks are consulted only when the catalogue gives no match.
      val known = if (id == null) KnownNetworks.match(names) else null
      hosting[s.id] = names.firstOrNull()?.let {
        // with no company matched, the first name the record gives is shown
        val hid = id ?: known?.id
        // When the record gives no names at all, null is stored under the server id.
        FoundCompany(hid, id?.let { i -> ProviderCatalogue.byId(i)?.name } ?: known?.name ?: it, "its address")
      }
    }
  }

  // Looks up the registrar of a domain and records the matching company under
  // the domain. Asked once per domain
  fun loadDomain(d: String) {
    if (!asked.add("d:$d")) return
    c.scope.launch {
      val found = runCatching { c.domains.detect(d) }.getOrNull()
        ?: return@launch
      val registrar = found.registrar
      // Without a registrar, nothing is recorded for the domain.
      if (registrar != null) {
        val registrarId = match(registrar)
        match(registrar).let {
          domain[d] = FoundCompany(registrarId, it?.let { i -> ProviderCatalogue.byId(i)?.name } ?: registrar, d)
        }
      }
    }
  }
}
