package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * Sends Namecheap API calls through one of your servers, so they come from an
 * address Namecheap's allow-list can hold. Every other request, and any
 * Namecheap call that no server could make, goes out from this computer.
 */
class NamecheapVia(private val c: Controller) : Http {

    /** Who relayed the last Namecheap request, or null when it went out from
     *  this computer. */
    @Volatile var lastVia: String? = null
        private set

    // When each address was last refused by Namecheap; recently refused ones are
    // tried last.
    private val refusedAt = ConcurrentHashMap<String, Long>()

    /** What the relay itself reported when no answer came back. */
    @Volatile private var relayError: String? = null

    /** Can this server ask: reachable, with working SSH and a usable address. */
    private fun ready(s: Server): Boolean =
        c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE && c.sshMode[s.id] == SshMode.OK &&
            address(s) != null

    /** The box that asks: the one you chose, else the first that can. */
    fun server(): Server? = servers().firstOrNull()

    /**
     * Every box that can ask, best first. Namecheap checks the address at the
     * other end, so several are worth trying: one may be refused while another
     * goes through. The box you chose comes first, then the others, those
     * running ZalvoTix before those that do not, then by name. Only one box
     * per address is kept, and addresses refused within [REFUSED_FOR_MS] are
     * moved to the end rather than skipped.
     */
    fun servers(): List<Server> {
        val all = c.servers.toList()
        val named = c.settings.namecheapVia?.let { id -> all.find { it.id == id } }?.takeIf(::ready)
        val rest = all
            .filter { ready(it) && it.id != named?.id }
            .sortedWith(compareByDescending<Server> { it.runsZalvoTix == true }.thenBy { it.name.lowercase() })
        val now = c.p.now()
        // distinctBy keeps the first box for each address, so the box you chose keeps its address.
        // sortedBy is stable, so refused addresses only move to the end and keep their order.
        return listOfNotNull(named).plus(rest).distinctBy { address(it) }
            .sortedBy { s ->
                val tried = address(s)?.let(refusedAt::get)
                // A refusal counts for 600 000 ms (ten minutes). An address refused 300 000 ms ago
                // sorts last. One refused 700 000 ms ago sorts with the rest again.
                if (tried != null && tried > now - REFUSED_FOR_MS) 1 else 0
            }
    }

    /** The public IPv4 this server asks from: its DNS address, or its host when
     *  that is a public IPv4. Namecheap compares against the source address it sees. */
    fun address(s: Server): String? {
        val ip = c.dnsWanted.ipOf(s)
        if (ip != null && ip.matches(IPV4)) return ip
        val host = s.host
        // A host starting with 10., 192.168. or 100. is never used as the asking address.
        return host.takeIf { it.matches(IPV4) && !it.startsWith("100.") && !it.startsWith("10.") && !it.startsWith("192.168.") }
    }

    /** A GET is always asked from this computer. */
    override fun get(url: String, insecure: Boolean, timeoutMs: Int): HttpResult = c.p.http.get(url, insecure, timeoutMs)

    override fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult =
        request("POST", url, headers, body, timeoutMs)

    override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int): HttpResult {
        if (method == "POST" && NAMECHEAP.matches(url)) {
            for (s in servers()) {
                val ip = address(s) ?: continue
                // The ClientIp in the form has to name the address Namecheap will see.
                val form = CLIENT_IP.replace(body) { m -> "${m.groupValues[1]}ClientIp=$ip" }
                val attempt = runCatching { relay(s, url, form, timeoutMs) }
                val res = attempt.getOrNull()
                // Success needs both a 2xx code and no refusal in the body, because a refusal can
                // come back as HTTP 200.
                if (res != null && res.code in 200..299 && !refusedAddress(res.body)) {
                    refusedAt.remove(ip)
                    // The log line is written only when the relaying box changes, not on every
                    // request.
                    if (lastVia != s.name) c.p.log("namecheap: requests go through ${s.name} ($ip)")
                    lastVia = s.name
                    return res
                }
                if (res != null && refusedAddress(res.body)) refusedAt[ip] = c.p.now()
                val why = attempt.exceptionOrNull()?.message
                val detail = when {
                    res == null -> "no answer" + (why?.let { ": $it" } ?: "")
                    refusedAddress(res.body) -> "address not allowed"
                    else -> "error ${res.code}: ${res.body.replace(Regex("""\s+"""), " ").take(160)}"
                }
                c.p.log("namecheap: through ${s.name} ($ip) didn't work ($detail); asking from this computer")
            }
        }
        // This is reached by every other request, when no box is ready, and after every box has
        // failed.
        lastVia = null
        return c.p.http.request(method, url, headers, body, timeoutMs)
    }

    /**
     * Runs curl on the server over SSH. The form goes in on standard input, and
     * the HTTP status is appended after a marker so it can be split from the body.
     */
    private fun relay(s: Server, url: String, form: String, timeoutMs: Int): HttpResult {
        relayError = null
        // Milliseconds become curl seconds, kept between 5 and 60. For example, 30 000 gives 30, 2
        // 000 gives 5, and 120 000 gives 60.
        val max = (timeoutMs / 1000).coerceIn(5, 60)
        val cmd = "curl -sS --max-time $max -X POST " +
            "-H 'Content-Type: application/x-www-form-urlencoded' --data-binary @- " +
            "-w '\\n$MARK%{http_code}' '$url'"
        // The SSH call is allowed 15 000 ms more than timeoutMs, which is always longer than
        // curl's --max-time, so curl gives up first.
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), cmd, form, timeoutMs + 15_000))
        // The last marker is the one -w wrote after the body, so marker-like text inside the body
        // cannot split the output early.
        val i = r.out.lastIndexOf("\n$MARK")
        if (i < 0) {
            // No marker came back: curl never answered, so keep what the shell said.
            val why = "exit ${r.exit}${if (r.timedOut) ", timed out" else ""}: " +
                r.err.replace(Regex("""\s+"""), " ").take(120)
            relayError = why
            error(why)
        }
        // The +1 skips the newline. A status that does not parse becomes 0, which then fails the
        // 2xx check.
        val code = r.out.substring(i + 1 + MARK.length).trim().toIntOrNull() ?: 0
        return HttpResult(code, r.out.substring(0, i))
    }

    companion object {
        private const val MARK = "#lp-http:"
        const val REFUSED_FOR_MS = 600_000L
        private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
        private val NAMECHEAP = Regex("""https://api(\.sandbox)?\.namecheap\.com/xml\.response""")
        private val CLIENT_IP = Regex("""(^|&)ClientIp=[^&]*""")

        /**
         * Whether Namecheap refused the request's source address. The refusal can
         * come with an HTTP 200, so the body has to be checked.
         */
        fun refusedAddress(body: String): Boolean =
            body.contains("Invalid request IP") || Regex("""Number="10111(47|50)"""").containsMatchIn(body)
    }
}
