/*
 * Sorts pasted or deep-linked text into an Incoming kind using string checks only. classify treats
 * LA1- text as access and maps a branded link's path to a kind; otherwise it looks for an
 * lp-invite token in the fragment. joinOf rebuilds server-plus-token forms into a v=1 join link.
 */
package org.zalvotix.admin.oneapp

import org.zalvotix.admin.api.ID_RULE
import org.zalvotix.admin.brand.Brand

/** Classify an externally delivered paste/deep-link without fetching anything. */
object IncomingLink {
  private val TOKEN = Regex("[A-Za-z0-9_-]{16,200}")

  /** Classify externally delivered link text; null when it is not recognised. */
  fun classify(raw: String): Incoming? {
    val t = raw.trim()
    // Rejects empty text, text over 4000 chars, and text with any control character below space.
    if (t.isEmpty() || t.length > 4000 || t.any { it.code < 0x20 }) return null
    if (t.startsWith("LA1-")) return Incoming.Access(t)
    val rest = Brand.data.linkRest(t)
    if (rest != null) {
      // The path is slash-trimmed and lowercased, so "/Join/?x" becomes "join".
      val path = rest.substringBefore('?').trim('/').lowercase()
      val kv = query(rest)
      return when (path) {
        "pair", "backup" -> Incoming.Pair(t)
        "join" -> {
          val server = kv["server"]
          val invite = kv["invite"]
          // A join link without v but with server and invite is rebuilt into the v=1 form; if
          // rebuilding fails, the raw text is kept.
          if (kv["v"] == null && server != null && invite != null) joinOf(server, invite) ?: Incoming.Join(t)
          else Incoming.Join(t)
        }
        "add-backup" -> Incoming.AddBackup
        "access" -> Incoming.Access(t)
        "connect" -> Incoming.Connect(kv["server"].orEmpty().trim(), kv["code"].orEmpty().trim())
        "invite" -> Incoming.Invite(t)
        else -> path.takeIf { it.startsWith("ext/") }?.removePrefix("ext/")?.substringBefore('/')
          ?.takeIf { ID_RULE.matches(it) }?.let { Incoming.Ext(it, kv["arg"]?.take(200)) }
      }
    }
    val frag = t.substringAfter('#', "")
    // Only an lp-invite inside a '#' fragment counts; the link's own host becomes the server, with
    // https assumed when there is no scheme.
    val tok = query(frag)["lp-invite"]?.takeIf { '#' in t } ?: return null
    val full = if ("://" in t) t else "https://$t"
    val origin = full.origin() ?: return null
    return joinOf(origin, tok)
  }

  private fun joinOf(server: String, token: String): Incoming.Join? {
    // A bare server defaults to http, unlike the fragment path, which defaults to https.
    val origin = (if (server.contains("://")) server else "http://$server").origin() ?: return null
    val addr = Links.cleanAddress(origin) ?: return null
    if (!TOKEN.matches(token)) return null
    return Incoming.Join(Brand.linkStart + "join?v=1&t=" + token + "&a=" + enc(addr))
  }

  private fun String.origin(): String? {
    val scheme = substringBefore("://", "").lowercase()
    if (scheme != "http" && scheme != "https") return null
    val host = substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#')
    // Keeps only the scheme and host; a host that is empty or contains '@' gives null.
    return if (host.isEmpty() || '@' in host) null else "$scheme://$host"
  }

  private fun query(s: String): Map<String, String> {
    val qs = if ('?' in s) s.substringAfter('?') else s
    val out = mutableMapOf<String, String>()
    // The first occurrence of a key wins, and a part without '=' maps to an empty value.
    for (p in qs.split('&')) if (p.isNotEmpty()) out.putIfAbsent(
      Links.decode(p.substringBefore('=')), Links.decode(p.substringAfter('=', "")))
    return out
  }

  private fun enc(s: String): String {
    val sb = StringBuilder()
    for (c in s) if (c.isLetterOrDigit() || c in "-._~") sb.append(c)
    else for (b in c.toString().encodeToByteArray()) {
      // Percent-encodes each UTF-8 byte as two uppercase hex digits, so a space becomes %20.
      sb.append('%').append("0123456789ABCDEF"[b.toInt() and 0xff ushr 4]).append("0123456789ABCDEF"[b.toInt() and 0xff and 15])
    }
    return sb.toString()
  }
}
