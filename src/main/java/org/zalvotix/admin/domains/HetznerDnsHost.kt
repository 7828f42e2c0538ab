package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.platform.Http

/**
 * Talks to Hetzner DNS over its v1 API.
 *
 * Hetzner writes target values relative to the zone unless they are fully
 * qualified with a trailing dot, so values are made absolute before they are
 * compared or handed to the model.
 */
class HetznerDnsHost(
  private val http: Http,
  private val token: String,
  base: String = "https://dns.hetzner.com/api/v1",
) : DnsHost {

  override val id = "hetzner-dns"
  override val name = "Hetzner DNS"

  /**
   * The trailing slash is trimmed so that base + "/zones" never has a doubled slash.
   */
  private val base = base.trimEnd('/')

  override fun supports(type: String) = type in SUPPORTED

  private fun call(method: String, path: String, body: String = ""): JsonElement? {
    val r = try {
      http.request(
        method, base + path,
        mapOf(
          "Auth-API-Token" to token,
          "Accept" to "application/json",
          "Content-Type" to "application/json",
        ),
        body,
      )
    } catch (e: Exception) {
      throw DnsException("Couldn't reach Hetzner DNS. Check your internet connection.")
    }
    if (!r.ok()) {
      // Read the error message when there is one so a refusal names its
      // reason instead of a bare status code.
      val detail = try {
        Json.parseToJsonElement(r.body)
          .let { it as? JsonObject }
          ?.get("error")?.let { it as? JsonObject }?.get("message")
          ?.jsonPrimitive?.contentOrNull
      } catch (_: Exception) {
        null
      }.orEmpty()
      throw DnsException(
        when (r.code) {
          401, 403 -> "Hetzner DNS does not accept the token. Check it in Providers."
          404 -> "Hetzner DNS does not have that."
          429 -> "Hetzner DNS says too many requests. Wait a minute and try again."
          // The server's message is cut to 160 characters to keep the error short.
          400, 422 -> "Hetzner DNS refused the change" +
              (if (detail.isNotBlank()) ": ${detail.take(160)}" else ".")
          else -> "Hetzner DNS answered with an error (${r.code})."
        }, r.code,
      )
    }
    // A blank body gives null, and the paging loops treat that as the end of the listing.
    if (r.body.isBlank()) return null
    return try {
      Json.parseToJsonElement(r.body)
    } catch (_: Exception) {
      throw DnsException("Hetzner DNS gave an answer this app does not understand.")
    }
  }

  private class HetznerZone(val id: String, val name: String, val ns: List<String>)

  private fun zones(): List<HetznerZone> {
    val out = mutableListOf<HetznerZone>()
    /**
     * At most 50 pages of 100, so the listing stops at 5000 zones. A blank response ends the loop
     * early.
     */
    for (page in 1..50) {
      val o = (call("GET", "/zones?page=$page&per_page=100") as? JsonObject) ?: break
      (o["zones"] as? JsonArray).orEmpty()
        .mapNotNull { it as? JsonObject }
        .forEach { z ->
          out += HetznerZone(
            id = z["id"]!!.jsonPrimitive.content,
            name = z["name"]!!.jsonPrimitive.content.lowercase(),
            ns = (z["ns"] as? JsonArray).orEmpty()
              .mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd('.') },
          )
        }
      // With no pagination data, the first page is taken as the last.
      val last = (o["meta"] as? JsonObject)
        ?.get("pagination")?.let { it as? JsonObject }
        ?.get("last_page")?.jsonPrimitive?.intOrNull ?: 1
      if (page >= last) break
    }
    return out
  }

  private fun zone(domain: String): HetznerZone =
    zones().find { it.name == domain.lowercase() }
      ?: throw DnsException("Hetzner DNS does not have that domain.", 404)

  override fun domains(): List<HostDomain> =
    zones().map { HostDomain(it.name, false, true) }.sortedBy { it.name }

  /**
   * runCatching also swallows an unknown domain (404) and network errors.
   */
  override fun nameservers(domain: String): List<String> =
    // Falls back to the default set when the read fails or the zone lists none.
    runCatching { zone(domain).ns }.getOrDefault(emptyList()).ifEmpty { DEFAULT_NS }

  override fun createZone(domain: String): ZoneMake {
    // An existing zone counts as made.
    if (zones().any { it.name == domain.lowercase() }) {
      return ZoneMake.Made(nameservers(domain), true)
    }
    val body = buildJsonObject {
      put("name", domain.lowercase())
      put("ttl", 3600)
    }
    val made = call("POST", "/zones", body.toString())
    // Trailing dots are trimmed so these names take the same form as those read in zones().
    val ns = (((made as? JsonObject)?.get("zone") as? JsonObject)
      ?.get("ns") as? JsonArray).orEmpty()
      .mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd('.') }
    return ZoneMake.Made(ns.ifEmpty { DEFAULT_NS })
  }

  private class Rec(val id: String, val name: String, val type: String, val value: String, val ttl: Int)

  private fun records(zoneId: String): List<Rec> {
    val out = mutableListOf<Rec>()
    /**
     * This has the same 50-page cap and stop rules as zones(), here per zone.
     */
    for (page in 1..50) {
      val o = (call("GET", "/records?zone_id=$zoneId&page=$page&per_page=100") as? JsonObject) ?: break
      (o["records"] as? JsonArray).orEmpty()
        .mapNotNull { it as? JsonObject }
        .forEach { r ->
          out += Rec(
            id = r["id"]!!.jsonPrimitive.content,
            name = r["name"]?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { "@" },
            type = r["type"]!!.jsonPrimitive.content.uppercase(),
            value = r["value"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            ttl = r["ttl"]?.jsonPrimitive?.intOrNull ?: 3600,
          )
        }
      val last = (o["meta"] as? JsonObject)
        ?.get("pagination")?.let { it as? JsonObject }
        ?.get("last_page")?.jsonPrimitive?.intOrNull ?: 1
      if (page >= last) break
    }
    return out
  }

  /** Hetzner writes names relative to the zone ("mail", "@") unless they are
   *  fully qualified with a trailing dot. Makes the last word of a
   *  target-bearing value absolute before it reaches [Zone.norm]; values of
   *  other types, TXT among them, pass through untouched. */
  private fun absolute(zone: String, type: String, v: String): String {
    if (type !in setOf("CNAME", "NS", "MX", "SRV")) return v
    // Splitting and rejoining also collapses any run of whitespace in the value to a single space.
    val parts = v.trim().split(Regex("\\s+")).toMutableList()
    val last = parts.lastIndex
    // Example for zone "example.com": MX "10 mail" becomes "10 mail.example.com.", and
    // "mail.other.org." is left as is. A bare "@" is skipped here so that it becomes
    // "example.com." below rather than "@.example.com.".
    if (last >= 0 && parts[last] != "@" && !parts[last].endsWith(".")) {
      parts[last] = "${parts[last]}.$zone."
    }
    if (last >= 0 && parts[last] == "@") parts[last] = "$zone."
    return parts.joinToString(" ")
  }

  override fun read(domain: String): HostZone {
    val z = zone(domain)
    val all = Zone.group(records(z.id).map {
      Triple(it.name, it.type, it.ttl to absolute(z.name, it.type, it.value))
    })
    // Read-only: types this host does not support, types in Zone.managedTypes,
    // and the apex NS set.
    val readOnly = all.filter {
      !(it.type in SUPPORTED && it.type !in Zone.managedTypes &&
        !(it.name == "@" && it.type == "NS"))
    }
    return HostZone(all - readOnly.toSet(), readOnly)
  }

  override fun write(domain: String, changes: List<Change>) {
    if (changes.isEmpty()) return
    val z = zone(domain)
    val all = records(z.id)
    // Each change is applied with separate DELETE, PUT and POST calls. A failing call throws and
    // stops the loop, so changes already sent stay applied and nothing is rolled back.
    for (c in changes) {
      val have = all.filter { it.name == c.name && it.type == c.type }
        // Made absolute so a stored value and a desired value of the same node
        // meet in the set difference instead of looking like two different
        // records.
        .map { it to Zone.norm(c.type, absolute(z.name, c.type, it.value)) }
      // A change with no after state wants nothing, so every record of that name and type is
      // deleted.
      val want = c.after?.values.orEmpty()
      val ttl = c.after?.ttl
      // Drop what is no longer wanted, update the TTL on what is kept.
      have.forEach { (r, v) -> if (v !in want) call("DELETE", "/records/${r.id}") }
      val kept = have.filter { it.second in want }
      // Without a TTL in the change, kept records keep their own TTL. New records still get 3600
      // from recordBody.
      if (ttl != null) kept.forEach { (r, v) ->
        if (r.ttl != ttl) call("PUT", "/records/${r.id}", recordBody(z, c, ttl, v))
      }
      // Add what is missing.
      want.forEach { v ->
        if (kept.none { it.second == v }) {
          call("POST", "/records", recordBody(z, c, ttl, v))
        }
      }
    }
  }

  override fun protectedKeys(zone: HostZone): Set<String> = super.protectedKeys(zone)

  override fun conflicts(zone: HostZone, changes: List<Change>): List<String> =
    super.conflicts(zone, changes)

  /** The record body as the API takes it; TXT values go out quoted. */
  private fun recordBody(z: HetznerZone, c: Change, ttl: Int?, value: String) =
    buildJsonObject {
      put("zone_id", z.id)
      put("type", c.type)
      put("name", c.name)
      // Only writes quote TXT values. Values read back go to the model as the API returns them.
      put("value", if (c.type == "TXT") Zone.quoteTxt(value) else value)
      put("ttl", ttl ?: 3600)
    }.toString()

  companion object {
    /** Record types this host reads and writes, uppercase. */
    val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "SRV", "CAA", "NS")

    val DEFAULT_NS = listOf(
      "hydrogen.ns.hetzner.com",
      "oxygen.ns.hetzner.com",
      "helium.ns.hetzner.de",
    )
  }
}
