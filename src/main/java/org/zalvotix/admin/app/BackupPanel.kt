package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ui.WayKind

/**
 * Opens a server's LibreBackup panel. One SSH line asks the server's LibreBackup for a panel
 * session: the addresses its panel is reachable at, with the kind of path each one is, and
 * a sign-in token where it can give one.
 */
internal class BackupPanel(private val c: Controller) {

  /** Server id -> the panel addresses that server named. */
  val ways = mutableStateMapOf<String, List<String>>()

  /** Panel address -> what kind of path it is. */
  val kinds = mutableStateMapOf<String, WayKind>()

  /** Every address worth trying: what the server named, then the server's own web address.
   *  Both can match, which is why this is a list with dedupe rather than a single value. */
  fun waysOf(s: Server): List<String> =
    (ways[s.id].orEmpty() + listOfNotNull(s.webUrl?.trimEnd('/'))).distinct()

  /** Keeps the addresses and kinds of a panel session; an empty list leaves what is known. */
  private fun remember(s: Server, h: PanelHandoff) {
    if (h.ways.isEmpty()) return
    // A URL with an unknown kind still goes into ways but gets no kind.
    kinds.putAll(h.ways.mapNotNull { w -> kindOf(w.kind)?.let { w.url to it } })
    ways[s.id] = h.ways.map { it.url }
  }

  /** Asks the server's LibreBackup only for the addresses its panel is reachable at. */
  suspend fun loadWays(s: Server) {
    // With no host and page "/", both checks pass, so this is never null.
    val sc = script(null, "/", addressesOnly = true) ?: return
    val r = c.caps.run(s, sc, 30)
    parse(r.out)?.let { h -> remember(s, h) }
  }

  /** Which of the addresses answer: their `/login` page returns a status from 200 to 499
   *  within 4 seconds. Any failure counts as not answering. */
  suspend fun answering(addresses: List<String>): Set<String> =
    withContext(c.p.io) {
      // The checks run at once, so all of them together take about 4 seconds, not 4 per address.
      addresses.map { a ->
        c.scope.async(c.p.io) {
          a to runCatching {
            // A 4xx still means a server is there, such as a sign-in page refusing the request.
            c.p.http.get("${a.trimEnd('/')}/login", true, 4000).code in 200..499
          }.getOrDefault(false)
        }
      }.awaitAll().filter { it.second }.map { it.first }.toSet()
    }

  /** The address to open, a note to show with it, or an error when there is nothing to open. */
  class Plan(val url: String?, val note: String? = null, val error: String? = null)

  suspend fun open(s: Server, path: String, via: String?) {
    val p = plan(s, path, via, c.pair.panelAddress(s))
    if (p.url == null) { c.say(p.error ?: "Couldn't open ${s.name}'s panel.", true); return }
    p.note?.let { c.say(it) }
    c.openWeb(s, p.url, "${s.name} \u00b7 LibreBackup", null, false, false, false, true)
  }

  suspend fun plan(s: Server, path: String, via: String?, saved: String?): Plan {
    // An address given for this open wins over the saved one; a blank one counts as none.
    val known = (via ?: saved)?.trimEnd('/')?.takeIf { it.isNotBlank() }
    // An address or page the script won't accept is not sent to the server at all.
    val sc = script(known?.let { hostOf(it) }, path) ?: return "That address or page doesn't look right.".let { Plan(known, it, it) }
    val r = c.caps.run(s, sc, 30)
    val h = parse(r.out)
    h?.let { remember(s, it) }
    // Addresses are tried in this order: the known one, the first the server named, then the
    // server's web address.
    val base = known ?: h?.ways?.firstOrNull()?.url ?: s.webUrl?.trimEnd('/')
    val t = h?.token
    // With a token, the page goes to the server as `--next`, so only the sign-in address is opened
    // here.
    if (base != null && t != null) return Plan("$base/app-signin?t=$t")
    val plain = base?.let { it + if (path != "/") path else "" }
    // ssh exits 255 when the connection itself fails, so that is told apart from a LibreBackup
    // refusal.
    val why = if (r.exit == 255)
      "Couldn't reach ${s.name} over SSH, so the panel opens at its sign-in page."
    else refusal(r.out) ?: OLDER
    return if (plain == null) Plan(null, error = "Couldn't find ${s.name}'s panel address. $why") else Plan(plain, why)
  }

  companion object {
    /**
     * Only URL-safe characters, so the token goes into the query string without encoding.
     */
    private val TOKEN = Regex("[A-Za-z0-9_-]{20,100}")
    private val HOST = Regex("[A-Za-z0-9.:\\[\\]-]{1,100}")
    private val PATH = Regex("/[A-Za-z0-9._~/%+-]{0,150}(\\?[A-Za-z0-9._~/%+=&-]{0,100})?")

    /** Why there may be no token: an older LibreBackup doesn't speak this command. */
    const val OLDER = "This LibreBackup is older than the app's sign-in, so you may be asked to sign in. Update it to open signed in."

    /** The content of a JSON string, or null for anything else. */
    private fun s(e: JsonElement?): String? =
      (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** The host of an address, with brackets kept on an IPv6 literal and any port dropped. */
    fun hostOf(address: String): String {
      val a = address.substringAfter("://").substringBefore('/')
      return if (a.startsWith("[")) a.substringBefore(']') + "]" else a.substringBefore(':')
    }

    /** The shell line that asks LibreBackup for a panel session, or null if the host or the
     *  path doesn't match its pattern. Runs through `sudo -n` unless already root, with
     *  stderr folded into the output. `--addresses` asks only for the addresses. */
    fun script(host: String?, path: String, addressesOnly: Boolean = false): String? {
      // The host and page are checked against the patterns before quoting, so nothing else reaches
      // the remote shell.
      if (host != null && !HOST.matches(host)) return null
      if (path != "/" && !PATH.matches(path)) return null
      val args = (if (host != null) " --host " + MoveCli.quote(host) else "") +
        (if (path != "/") " --next " + MoveCli.quote(path) else "") +
        (if (addressesOnly) " --addresses" else "")
      // A fixed PATH finds the tool under sudo, and the C locale keeps its output unlocalized.
      return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
        "\$S librebackup panel session --json$args 2>&1\n"
    }

    /** Reads a panel session: the token if it looks like one, the host, and the http(s)
     *  addresses with their kinds. Null if the output isn't a panel session. */
    fun parse(out: String): PanelHandoff? {
      val o = LpCli.json(out) ?: return null
      // Any version of the session schema is accepted.
      if (!LpCli.schemaOf(o).startsWith("librebackup.panel-session/")) return null
      val ws = (o["addresses"] as? JsonArray).orEmpty().mapNotNull { w ->
        val a = w as? JsonObject ?: return@mapNotNull null
        val url = s(a["url"])?.trimEnd('/')
          ?.takeIf { it.startsWith("https://") || it.startsWith("http://") } ?: return@mapNotNull null
        PanelHandoff.Way(url, s(a["kind"]).orEmpty())
      }
      // A token that fails the pattern is dropped, and the plan falls back to the plain address.
      return PanelHandoff(s(o["token"])?.takeIf { TOKEN.matches(it) }, s(o["host"]), ws)
    }

    /** The message of a LibreBackup error reply, or null if the output isn't one. */
    fun refusal(out: String): String? {
      val o = LpCli.json(out) ?: return null
      return if (LpCli.schemaOf(o).startsWith("librebackup.error/"))
        s((o["error"] as? JsonObject)?.get("message")) ?: "The LibreBackup refused." else null
    }

    /** The kinds of path this build knows; any other kind is null. */
    fun kindOf(k: String): WayKind? = when (k) {
      "public" -> WayKind.PUBLIC
      "lan" -> WayKind.HOME
      "vpn" -> WayKind.VPN
      else -> null
    }
  }
}
