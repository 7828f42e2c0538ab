package org.zalvotix.admin.alphavps

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand

/**
 * The conversation with AlphaVPS, through one open window.
 *
 * Polling for the sign-in, fetching pages, posting actions to a machine,
 * and filling the order form, all done by the page's own JavaScript. When the
 * site wants something from the person, the methods say so in words for them.
 */
class AlphaVpsSession(
  private val page: AvPage,
  private val script: String,
  private val sleep: (Long) -> Unit,
) {
  class Http(val code: Int, val url: String, val text: String)

  val address: String? get() = page.address
  val alive: Boolean get() = page.alive

  /**
   * A JSON string literal is also a JavaScript string literal, so quotes or backslashes in s
   * cannot end the argument early inside page.eval.
   */
  private fun quote(s: String): String = JsonPrimitive(s).toString()

  private fun obj(raw: String?): JsonObject? {
    if (raw == null) return null
    return try {
      // Text that is valid JSON but not an object also gives null.
      Json.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
      null
    }
  }

  /** Put the browser's own JavaScript on the page, the first time. */
  private fun ensureScript() {
    // A new page load drops the global, so this runs before every call; the trailing 'ok' makes
    // eval return a plain string rather than whatever the script's last statement gives.
    if (page.eval("String(typeof __lpAv)") != "object") page.eval("$script;'ok'")
  }

  /** What kind of AlphaVPS page the window shows; null when it is not on AlphaVPS or did not answer. */
  fun probe(): AvProbe? {
    if (!AlphaVps.trustedHost(page.address)) return null
    ensureScript()
    val o = obj(page.eval("__lpAv.probe()")) ?: return null
    return AvProbe(
      page = (o["page"] as? JsonPrimitive)?.contentOrNull ?: "other",
      address = (o["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
    )
  }

  /**
   * Poll until the window shows the client area ([true]) or time runs out or
   * the window closes ([false]). Whatever the person has to do in the window
   * is passed to [ask] on each round; [ask] gets null once signed in.
   */
  fun awaitSignedIn(ask: (String?) -> Unit, maxMs: Long): Boolean {
    // Starting far below zero lets the first off-site round send the window back at once: at
    // waited = 0 the gap is 100,000 ms, over 15,000.
    var lastGo = -100_000L
    var waited = 0L
    while (waited <= maxMs && page.alive) {
      val p: AvProbe? = probe()
      when {
        p?.page == "client" -> {
          ask(null)
          return true
        }
        p?.page == "challenge" -> {
          ask("AlphaVPS wants to check you are a person. Complete the check in the window.")
        }
        p?.page == "login" -> {
          ask("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
        }
        // Off AlphaVPS and done loading: send it back, at most every 15 seconds.
        p == null && !page.loading && !AlphaVps.trustedHost(page.address) -> {
          // Time is counted in sleep steps, not wall time, so a slow page.eval stretches both this
          // 15-second gap and maxMs.
          if (waited - lastGo > 15_000) {
            lastGo = waited
            page.go("https://alphavps.com/clients/clientarea.php")
          }
        }
      }
      sleep(700)
      waited += 700
    }
    return false
  }

  private fun checked(h: Http): Http {
    // A missing or non-numeric code reads as 0 and counts as not being on AlphaVPS.
    if (h.code == 0) throw AvAway("The window is not on AlphaVPS right now.")
    if (AlphaVpsParse.looksLikeCheck(h.code, h.text)) {
      throw AvNeedsPerson("AlphaVPS wants to check you are a person. Complete the check in the window.")
    }
    // A redirect to the sign-in page shows only in the final URL, so this is checked after the
    // check-page test.
    if (h.url.contains("/clients/login", true) || h.url.contains("rp=/login", true)) {
      throw AvNeedsPerson("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
    }
    return h
  }

  private fun http(call: String): Http {
    if (!page.alive) throw AvAway("The AlphaVPS window was closed.")
    if (!AlphaVps.trustedHost(page.address)) throw AvAway("The window is not on AlphaVPS right now.")
    ensureScript()
    val o = obj(page.eval(call)) ?: throw AvAway("The window did not answer.")
    return checked(
      Http(
        code = (o["code"] as? JsonPrimitive)?.intOrNull ?: 0,
        url = (o["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
        text = (o["text"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      ),
    )
  }

  fun get(path: String): Http {
    // Every fetch goes through getAllowed, including the paths built from group, planPath and id
    // below.
    if (!AlphaVps.getAllowed(path)) throw IllegalArgumentException("not an allowed page: $path")
    return http("__lpAv.get(${quote(path)})")
  }

  /**
   * Run one action on a machine, as the site's own form posts it. Only the
   * actions in [AlphaVps.ACTIONS] are allowed, and only on a numeric service
   * id; [fields] are posted after the action, form-encoded.
   */
  fun action(serviceId: String, action: String, fields: Map<String, String> = emptyMap()): AlphaVpsParse.Reply {
    if (action !in AlphaVps.ACTIONS) throw IllegalArgumentException("not an allowed action: $action")
    // Up to 12 digits only, so the id can go into the URL without escaping.
    if (serviceId.length !in 1..12 || !serviceId.all { it.isDigit() }) {
      throw IllegalArgumentException("not a service number")
    }
    // mg-action always comes first; fields follow in map order.
    val body = (listOf("mg-action" to action) + fields.toList()).joinToString("&") {
      enc(it.first) + "=" + enc(it.second)
    }
    val h = http(
      "__lpAv.post(${quote("clientarea.php?action=productdetails&id=$serviceId&json=true")}," +
        "${quote(body)})",
    )
    return AlphaVpsParse.reply(h.text)
  }

  /**
   * Percent-encodes the UTF-8 bytes and keeps only the RFC 3986 unreserved characters; "a b"
   * becomes "a%20b" (never "+"), and "é" becomes "%C3%A9".
   */
  private fun enc(s: String): String {
    val out = StringBuilder()
    for (b in s.encodeToByteArray()) {
      // Byte is signed, so masking is needed; -61 becomes 195, which is 0xC3.
      val c = b.toInt() and 0xff
      if (
        (c.toChar() in 'A'..'Z') || (c.toChar() in 'a'..'z') ||
        (c.toChar() in '0'..'9') || "-_.~".contains(c.toChar())
      ) {
        out.append(c.toChar())
      } else {
        val hex = "0123456789ABCDEF"
        out.append('%').append(hex[c shr 4]).append(hex[c and 0xf])
      }
    }
    return out.toString()
  }

  // ── The store and the order form ──

  fun storeGroup(group: String): List<StorePlan> =
    AlphaVpsParse.storePlans(get("store/$group").text, group)

  fun orderForm(planPath: String): OrderForm =
    AlphaVpsParse.orderForm(get("store/$planPath").text)

  fun emptyCart() {
    get("cart.php?a=empty")
  }

  fun services(): List<AlphaVpsParse.Service> =
    AlphaVpsParse.services(get("clientarea.php?action=products&serviceType=vps").text)

  /** The label AlphaVPS shows for a machine. */
  fun serviceLabel(id: String): String? =
    AlphaVpsParse.labelOnPage(get("clientarea.php?action=productdetails&id=$id").text)

  fun details(id: String): AlphaVpsParse.Details? =
    AlphaVpsParse.details(action(id, "detailsVM"))

  fun rescueOn(id: String): AlphaVpsParse.Rescue {
    val r = action(id, "rescueModeEnable", mapOf("rescueMode" to "1"))
    // A reported error wins over anything the reply might still parse into.
    r.error?.let { throw AvRefused(it) }
    return AlphaVpsParse.rescue(r)
      ?: throw AvRefused("AlphaVPS switched rescue mode on but its answer did not show where to log in.")
  }

  /** Switch rescue mode off again. */
  fun rescueOff(id: String) {
    val r = action(id, "rescueModeDisable", mapOf("rescueMode" to "1"))
    r.error?.let { throw AvRefused(it) }
  }

  /**
   * Open a plan's own page and wait for the order form to be there. False if
   * it did not appear in time; asks for a sign-in if the site wants one.
   */
  fun openOrderForm(planPath: String, maxMs: Long = 40_000): Boolean {
    page.go(AlphaVps.planUrl(planPath))
    var waited = 0L
    while (waited <= maxMs && page.alive) {
      val a = page.address.orEmpty()
      // Waiting until loading stops means the form's fields are there before fillOrder runs.
      if (AlphaVps.trustedHost(a) && "cart.php" in a && "confproduct" in a && !page.loading) return true
      if (AlphaVps.trustedHost(a) && a.contains("/login", true) && !page.loading) {
        throw AvNeedsPerson("Sign in to AlphaVPS in the window. ${Brand.name} does the rest.")
      }
      sleep(400)
      waited += 400
    }
    return false
  }

  private fun state(raw: String?): OrderState {
    val o = obj(raw)
      ?: return OrderState(false, "", "", "", "", false, false)
    return OrderState(
      onForm = (o["onForm"] as? JsonPrimitive)?.booleanOrNull ?: false,
      label = (o["label"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      os = (o["os"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      place = (o["place"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      cycle = (o["cycle"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      osFound = (o["osFound"] as? JsonPrimitive)?.booleanOrNull ?: false,
      placeFound = (o["placeFound"] as? JsonPrimitive)?.booleanOrNull ?: false,
      cartItems = (o["cartItems"] as? JsonPrimitive)?.intOrNull ?: 0,
    )
  }

  fun fillOrder(label: String, os: String, place: String, cycle: String): OrderState {
    if (!AlphaVps.trustedHost(page.address)) throw AvAway("The window is not on AlphaVPS right now.")
    ensureScript()
    val spec = buildJsonObject {
      put("label", label)
      put("os", os)
      put("place", place)
      put("cycle", cycle)
    }.toString()
    // The spec is JSON text and is quoted once more, so the page script receives one string and
    // not an object literal.
    return state(page.eval("__lpAv.fillOrder(${quote(spec)})"))
  }

  fun orderState(): OrderState {
    if (!AlphaVps.trustedHost(page.address)) return OrderState(false, "", "", "", "", false, false)
    ensureScript()
    return state(page.eval("__lpAv.orderState()"))
  }

  fun close() {}
}
