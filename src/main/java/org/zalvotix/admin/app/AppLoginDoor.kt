package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppResult

/**
 * Answers LibreSync's requests: "grants" and "servers" list what you hold on each paired server,
 * "code" hands out a sign-in code, asking you on screen first when the server wants approval.
 */
class AppLoginDoor(
    private val c: Controller,
    private val askMs: Long = 120_000,
    private val callsPerSecond: Int = 5,
) {
    /** The question waiting on screen, if any */
    var pending by mutableStateOf<Ask?>(null)
        private set

    /** One question at a time */
    private val one = Semaphore(1)

    private val recent = ArrayDeque<Long>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "lp-applogin").apply { isDaemon = true } }

    /** Last answer per server id, reused for TTL_MS */
    private val cache = ConcurrentHashMap<String, Cached>()
    private val viaPanel = ConcurrentHashMap<String, Boolean>()

    /**
     * Answer one request line with a JSON reply
     * Never throws, a bad line is refused
     */
    fun handle(line: String?): String {
        // The rate check runs before parsing, so malformed lines also use up a slot in the
        // one-second window.
        if (!allowCall()) return error(E_REFUSED)
        val o = try {
            // A null line, invalid JSON or JSON that isn't an object all end as refused.
            line?.let { appJson.parseToJsonElement(it) } as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return error(E_REFUSED)
        return try {
            when ((o["method"] as? JsonPrimitive)?.contentOrNull) {
                "grants" -> grants()
                "servers" -> servers()
                "code" -> code((o["server"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (o["device"] as? JsonPrimitive)?.contentOrNull)
                else -> error(E_REFUSED)
            }
        } catch (_: Exception) {
            // any failure while answering reads as unreachable
            error(E_UNREACHABLE)
        }
    }

    /** At most callsPerSecond calls a second */
    private fun allowCall(): Boolean = synchronized(recent) {
        // Milliseconds come from nanoTime, so wall-clock changes don't affect the window.
        val now = System.nanoTime() / 1_000_000
        // Sliding window: a call leaves the window once it is 1000 ms old. With callsPerSecond 5,
        // a sixth call within the same second is refused and not recorded.
        while (recent.isNotEmpty() && now - recent.first() >= 1_000) recent.removeFirst()
        if (recent.size >= callsPerSecond) return false
        recent.addLast(now)
        true
    }

    /** Paired servers that still have a key */
    private fun candidates(): List<Server> =
        c.servers.toList().filter { it.paired != null && c.pair.keyOf(it) != null }

    /** Ask every candidate at once, calls past the four-second deadline are dropped */
    private fun fetchAll(fresh: Boolean): List<Pair<Server, Membership>> {
        val todo = candidates()
        if (todo.isEmpty()) return emptyList()
        val out = ArrayList<Pair<Server, Membership>>()
        // invokeAll cancels tasks still running at four seconds. Results come back in candidate
        // order, so the reply lists servers in c.servers order.
        pool.invokeAll(todo.map { s -> Callable { s to memberOf(s, fresh) } }, 4, TimeUnit.SECONDS)
            .forEach { f ->
                if (f.isCancelled) return@forEach
                try {
                    val (s, m) = f.get()
                    // A server whose call threw or gave no membership is left out rather than
                    // failing the whole reply.
                    if (m != null) out += s to m
                } catch (_: Exception) {
                }
            }
        return out
    }

    /** Who you are on this server, cached for TTL_MS, null on failure */
    private fun memberOf(s: Server, fresh: Boolean): Membership? {
        // A negative age, when now is below atMs, counts as stale. With atMs 1000, the entry is
        // reused until now is 30999 and refetched at 31000.
        if (!fresh) cache[s.id]?.let { if (c.p.now() - it.atMs in 0 until TTL_MS) return it.membership }
        val got = callOn(s, probe = true) { a, k, pin, panel ->
            c.pair.api.appLoginStatus(a, k, pin, panel)
        }
        // Failures are never cached, so a failing server is asked again on every call.
        val ok = got as? AppResult.Ok ?: return null
        return parseMe(ok.value)?.also { cache[s.id] = Cached(c.p.now(), it) }
    }

    /** Reads a status answer, null when it has no apps list */
    private fun parseMe(o: JsonObject): Membership? {
        val p = o["person"] as? JsonObject
        // A blank or missing name falls back to username. With neither, person is "".
        val person = clean(((p?.get("name") as? JsonPrimitive)?.contentOrNull
            ?.takeIf { it.isNotBlank() }) ?: (p?.get("username") as? JsonPrimitive)?.contentOrNull, PERSON_MAX)
        // Without an apps array the answer is rejected and nothing is cached.
        val apps = o["apps"] as? JsonArray ?: return null
        val mine = apps.mapNotNull { it as? JsonObject }
            .firstOrNull { (it["app"] as? JsonPrimitive)?.contentOrNull == APP }
        // runs means an entry for APP exists. approved holds only for a JSON true, not "true" as a
        // string.
        return Membership(person, mine != null, (mine?.get("approved") as? JsonPrimitive)?.booleanOrNull == true)
    }

    /** Servers where you are signed in and LibreSync runs, with the address and pin to reach them */
    private fun servers(): String = buildJsonObject {
        put("v", 1); put("servers", buildJsonArray {
            fetchAll(false).forEach { (s, m) ->
                if (!m.runs || m.person.isBlank()) return@forEach
                val a = brokerAddress(s) ?: return@forEach
                val named = namedAddress(s, a)
                add(buildJsonObject {
                    put("id", wireId(s.id)); put("name", clean(s.name, NAME_MAX)); put("person", m.person)
                    put("address", clean(named.trimEnd('/'), ADDRESS_MAX))
                    put("fp", pinOf(s, named)); put("approved", m.approved)
                })
            }
        })
    }.toString()

    /** Every server paired and running, approved or not, no keys */
    private fun grants(): String = buildJsonObject {
        put("v", 1); put("grants", buildJsonArray {
            fetchAll(false).forEach { (s, m) ->
                if (!m.runs) return@forEach
                add(buildJsonObject { put("server", wireId(s.id)); put("name", clean(s.name, NAME_MAX)); put("approved", m.approved) })
            }
        })
    }.toString()

    /** Servers where LibreSync runs and is approved, asked fresh */
    fun approvedServers(): List<Server> =
        fetchAll(true).filter { it.second.runs && it.second.approved }.map { it.first }

    /** Removes LibreSync's grant on one server, a 404 on a server you are not a member of counts as already removed */
    fun revoke(serverId: String): Boolean {
        val s = candidates().firstOrNull { it.id == serverId } ?: return false
        val got = callOn(s, probe = true) { a, k, pin, panel -> c.pair.api.appLoginRevoke(a, k, APP, pin, panel) }
        cache.remove(s.id)
        // A 404 counts as removed only when you are not a member. The cache entry goes regardless
        // of outcome.
        return got is AppResult.Ok || (got as? AppResult.Err)?.status == 404 && s.paired?.isMember != true
    }

    /** Hands out a sign-in code for one server, blocks while the question waits for an answer */
    private fun code(wire: String, device: String?): String {
        val s = candidates().firstOrNull { wireId(it.id) == wire } ?: return error(E_NOT_SIGNED_IN)
        val member = s.paired?.isMember == true
        // This probe runs before the code and approve calls because it decides whether those calls
        // go through the panel.
        val st = callOn(s, probe = true) { a, k, pin, panel -> c.pair.api.appLoginStatus(a, k, pin, panel) }
        if (st is AppResult.Err) return error(word(st, member, E_REFUSED))
        val me = parseMe((st as AppResult.Ok).value) ?: return error(E_BAD)
        cache[s.id] = Cached(c.p.now(), me)
        if (!me.runs) return error(E_NOT_RUNNING)
        val a = brokerAddress(s) ?: return error(E_UNREACHABLE)
        val api = namedAddress(s, a) // the named way, the pin is looked up for that exact host
        val first = callOn(s) { ao, k, pin, panel -> c.pair.api.appLoginCode(ao, k, APP, PKG, pin, panel) }
        if (first is AppResult.Ok) return codeGranted(s, api, me, first.value)
        val err = first as AppResult.Err
        // 409 is taken as "not granted yet". Any other error maps to a word, with 404 reading as
        // not running.
        if (err.status != 409) return error(word(err, member, E_NOT_RUNNING))

        // not granted yet: ask on screen, then approve and fetch the code again
        cache.remove(s.id)
        // A second code request while a question is on screen is refused, not queued. The cache
        // was cleared above, so list calls ask again after this point.
        if (!one.tryAcquire()) return error(E_REFUSED)
        val ask = Ask(clean(s.name, NAME_MAX), me.person, api)
        try {
            pending = ask; runCatching { c.bringToFront?.invoke() }
            // A timeout, an interruption or a no all read as refused. The default wait is 120 s.
            val went = try { ask.answer.get(askMs, TimeUnit.MILLISECONDS) } catch (_: Exception) { false }
            if (!went) return error(E_REFUSED)
            ask.busy = true
            // The device name from the request wins, else the paired device name. Either way it is
            // cleaned and cut to 40 characters.
            val a = (device?.takeIf { it.isNotBlank() } ?: c.pair.deviceName).let { "LibreSync on ${clean(it, DEVICE_MAX)}" }
            val approvedHow = callOn(s) { ao, k, pin, panel ->
                c.pair.api.appLoginApprove(ao, k, APP, PKG, a, pin, panel)
            }
            if (approvedHow is AppResult.Err) return error(word(approvedHow, member, E_REFUSED))
            cache.remove(s.id)
            val got = callOn(s) { ao, k, pin, panel -> c.pair.api.appLoginCode(ao, k, APP, PKG, pin, panel) }
            return if (got is AppResult.Ok) codeGranted(s, api, me, got.value) else error(word(got as AppResult.Err, member, E_NOT_RUNNING))
        } finally {
            ask.answer.complete(false) // no effect when already answered, otherwise counts as a no
            pending = null; one.release()
        }
    }

    /** Answers a question, only the first answer counts */
    fun answer(ask: Ask, allow: Boolean) { if (allow) ask.busy = true; ask.answer.complete(allow) }

    /**
     * Run one call against a server with its grant key
     * A [probe] that gets a 404 from a server you are not a member of is retried through the panel session,
     * and when that works later calls to that server go through the panel too
     */
    private fun callOn(s: Server, probe: Boolean = false, f: (String, String, String?, Boolean) -> AppResult<JsonObject>): AppResult<JsonObject> {
        val p = s.paired
        // Only non-probe calls use the stored route. Probes always try the grant key first, so the
        // route can switch back.
        if (!probe && viaPanel[s.id] == true && p != null && !p.isMember) return callOnPanel(s, f, p)
        val got = c.pair.onServerPublic(s) { a, k, pin -> f(a, k, pin, false) }
        if (!probe) return got
        // The panel route is remembered only when the panel call succeeds.
        if (got is AppResult.Err && got.status == 404 && p != null && !p.isMember) {
            return callOnPanel(s, f, p).also { if (it is AppResult.Ok) viaPanel[s.id] = true }
        }
        // A working key call clears any earlier panel route for this server.
        if (got is AppResult.Ok) viaPanel[s.id] = false
        return got
    }

    /**
     * Order matters: an offline error reads as unreachable even when it also carries a 401 or 404
     * status.
     */
    private fun word(e: AppResult.Err, member: Boolean, notFound: String): String = when {
        e.offline || e.code == "offline" -> E_UNREACHABLE
        e.code == "no_key" || e.code == "device_revoked" || e.code == "not_panel" || e.status == 401 -> E_NOT_SIGNED_IN
        e.status == 404 -> notFound
        e.status == 403 || e.status == 429 || e.code == "forbidden" || e.code == "slow_down" -> E_REFUSED
        else -> E_UNREACHABLE
    }

    /** The first address that names a host, else the API one */
    internal fun namedAddress(s: Server, api: String): String {
        val named = (listOfNotNull(c.pair.panelAddress(s), s.webUrl) + c.pair.panelWays(s))
            .firstOrNull { isNamed(it) }
        return named ?: api
    }

    /** Calls through the panel's own session instead of the grant key */
    private fun callOnPanel(s: Server, f: (String, String, String?, Boolean) -> AppResult<JsonObject>, p: Paired?): AppResult<JsonObject> {
        // No panel session gives an offline error, which word() maps to unreachable.
        val (panel, session) = c.pair.panelSessionAt(s) ?: return AppResult.Err("offline", "Couldn't reach ${s.name}.", offline = true)
        val key = session.token
        // The pin is looked up by the panel's origin, not the server's API address.
        val pin = p?.pins?.get(c.pair.origin(panel))
        return f(panel, key, pin, true)
    }

    /** The panel address when the app API lives on the hostname, else the first API way, then the panel address, then the web URL */
    internal fun brokerAddress(s: Server): String? = if (s.paired?.appApiOnHostname == true) {
        c.pair.panelAddress(s) ?: s.webUrl
    } else {
        c.pair.apiWays(s).firstOrNull() ?: c.pair.panelAddress(s) ?: s.webUrl
    }

    /**
     * The pin is lowercased and must be 64 hex digits. Anything else is sent as an empty string.
     */
    private fun pinOf(s: Server, address: String): String =
        s.paired?.pins?.get(c.pair.origin(address))?.lowercase()?.takeIf { it.matches(FP) }.orEmpty()

    private fun codeGranted(s: Server, named: String, me: Membership, o: JsonObject): String {
        val code = (o["code"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        if (!code.matches(CODE)) return error(E_BAD) // a malformed code is never passed on
        return buildJsonObject {
            put("v", 1); put("ok", true); put("code", code); put("server", wireId(s.id))
            put("fp", pinOf(s, named)); put("name", clean(s.name, NAME_MAX)); put("person", me.person)
        }.toString()
    }

    /**
     * One question shown on screen
     * [answer] may be completed more than once, CompletableFuture keeps the first and ignores the rest
     */
    class Ask(
        val server: String,
        val person: String,
        val address: String,
    ) {
        val answer: CompletableFuture<Boolean> = CompletableFuture()

        /** Set once you allowed it, while the approval goes through */
        var busy by mutableStateOf(false)
    }

    /** The answer we last took, with when */
    private class Cached(val atMs: Long, val membership: Membership)

    private class Membership(val person: String, val runs: Boolean, val approved: Boolean)

    companion object {
        const val APP = "libresync"
        const val PKG = "org.zalvotix.libresync"
        const val TTL_MS = 30_000L
        const val NAME_MAX = 60
        const val PERSON_MAX = 40
        const val ADDRESS_MAX = 120
        private const val DEVICE_MAX = 40
        const val E_APPROVAL = "approval_needed"
        const val E_NOT_SIGNED_IN = "not_signed_in"
        const val E_NOT_RUNNING = "not_running"
        const val E_UNREACHABLE = "unreachable"
        const val E_REFUSED = "refused"
        const val E_BAD = "bad_answer"
        /**
         * Only lowercase hex passes unchanged, so "ABCDEF12" is hashed.
         */
        private val WIRE = Regex("[a-f0-9]{8,32}")
        private val CODE = Regex("[A-Za-z0-9_-]{8,160}")
        private val FP = Regex("[0-9a-f]{64}")

        fun error(word: String) = buildJsonObject { put("v", 1); put("ok", false); put("error", word) }.toString()

        /** A short hex id passes as it is, any other id is sent as the first 32 hex digits of its SHA-256 */
        fun wireId(id: String): String =
            if (WIRE.matches(id)) id
            else MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

        /** Whether the URL's host is a name rather than a bare IP or a .local or .internal address */
        fun isNamed(url: String): Boolean {
            val host = url.substringAfter("://").substringBefore('/').substringBefore(':').trim('[', ']')
            if (host.isBlank()) return false
            return host.any { it.isLetter() } && ':' !in host && '.' in host && !host.endsWith(".internal") && !host.endsWith(".local")
        }

        /** Drops control, format and line or paragraph separator characters, squeezes spaces, trims and cuts to [max] */
        fun clean(s: String?, max: Int): String {
            if (s == null) return ""
            val kept = buildString {
                for (ch in s) {
                    val t = Character.getType(ch)
                    val banned = Character.isISOControl(ch) ||
                        t == Character.FORMAT.toInt() || // bidi overrides and zero widths, invisible on screen
                        t == Character.LINE_SEPARATOR.toInt() ||
                        t == Character.PARAGRAPH_SEPARATOR.toInt()
                    if (!banned) append(ch)
                }
            }
            // Tabs and newlines are already gone as ISO controls, so only runs of plain spaces
            // need squeezing. The cut comes after trimming.
            return kept.replace(Regex(" {2,}"), " ").trim().take(max)
        }
    }
}
