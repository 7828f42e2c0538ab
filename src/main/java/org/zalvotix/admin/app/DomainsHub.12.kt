package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.OvhDnsHost
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DomainsHub(internal val c: Controller) {

    companion object

    // Registration facts for a domain, read from RDAP.
    class RdapFacts(val registrar: String?, val expires: String?)

    // The step list shown for each domain. Tick states: 0 waiting, 1 running, 2 done, 3 failed.
    val ticks: SnapshotStateMap<String, List<Tick>> = mutableStateMapOf()

    private val tickLines = listOf(
        "Opening a connection to OVH's API",
        "The identity behind the key answered"
    )

    // RDAP redirector; the domain name is appended to it.
    var rdapBase = "https://rdap.org/domain/"

    val rdap: SnapshotStateMap<String, RdapFacts> = mutableStateMapOf()

    // The IANA bootstrap registry, which maps a TLD to the RDAP base URL of its registry.
    var rdapBootstrap = "https://data.iana.org/rdap/dns.json"

    // The bootstrap document, fetched once and then reused.
    private var bootstrapDoc: String? = null
    var rdapTimeoutMs = 30_000

    // Sets reverse DNS for the mail server's address at OVH, then reads it back from OVH rather
    // than trusting the acceptance of the call.
    fun ptrSet() {
        val ip = mailIp.trim()
        // The trailing dot is stripped so that "mail.example.org." passes the check below.
        val name = mailHost.trim().trimEnd('.')
        val h = host("ovh") as? OvhDnsHost ?: return
        if (ptrBusy) return
        if (!ptrPossible()) {
            setPtrMessage("Reverse DNS can only be set here for a mail server at OVH, with OVH connected.")
            return
        }
        // A value containing '/' is refused as well, so only a single address reaches OVH.
        if (!IpAddr.valid(ip) || ip.contains('/')) {
            setPtrMessage("That isn't a single address. Nothing was changed.")
            return
        }
        // Each label is 1 to 63 characters and starts and ends with a letter or digit. At least
        // two labels are needed.
        if (!Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+").matches(name)) {
            setPtrMessage("That isn't a host name. Use something like mail.example.org. Nothing was changed.")
            return
        }
        val server = mailServer()
        // Only the address OVH itself reports for the mail server may be changed.
        val own = server?.provider?.serviceName?.let { c.ovh.remote[it]?.ip }
        // The addresses are compared as plain strings, so the same address written another way is
        // refused.
        if (own == null || own != ip) {
            val shown = if (own != null) " ($own)" else ""
            setPtrMessage("$ip isn't the address OVH shows for the mail server$shown, so nothing was changed.")
            return
        }
        ptrBusy = true
        c.scope.launch {
            try {
                withContext(c.p.io) { h.setReverseName(ip, name) }
                // A failed read-back counts as no reverse name rather than as an error.
                val seen = runCatching { withContext(c.p.io) { h.readReverseName(ip) } }.getOrNull()
                // A null read-back never matches, so it is reported as no reverse name. The
                // comparison ignores case.
                if (seen.equals(name, ignoreCase = true)) {
                    setPtrCurrent(seen)
                    setPtrMessage("Reverse DNS for $ip is now $name (checked at OVH).")
                } else {
                    setPtrCurrent(seen)
                    setPtrMessage("OVH accepted it, but now shows ${seen ?: "no reverse name"} for $ip. Look again in a minute, or in OVH's panel.")
                }
            } catch (x: DnsException) {
                setPtrMessage(x.message ?: "OVH would not set it.")
            } finally {
                // The busy flag is cleared even when the call fails with something other than
                // DnsException.
                ptrBusy = false
            }
        }
    }

    fun startTicks(d: String) {
        // With two lines the states start as [1, 0].
        ticks[d] = tickLines.mapIndexed { i, t -> Tick(t, if (i == 0) 1 else 0) }
    }

    // Steps before upTo are done, those in working are running, the rest are waiting.
    private fun setTicks(d: String, upTo: Int, working: IntRange) {
        // For example, setTicks(d, 1, 1..1) gives [2, 1].
        ticks[d] = tickLines.mapIndexed { i, t ->
            Tick(t, when { i < upTo -> 2; i in working -> 1; else -> 0 })
        }
    }

    fun tickHandler(d: String): (String) -> Unit = { step -> handleTick(d, step) }

    // On success every step is done; on failure the running steps are marked failed.
    fun endTicks(d: String, ok: Boolean) {
        // Does nothing when startTicks was never called for this domain.
        val cur = ticks[d] ?: return
        // On failure, steps already done stay done.
        ticks[d] = if (ok) tickLines.map { Tick(it, 2) }
        else cur.map { if (it.state == 1) Tick(it.text, 3) else it }
    }

    // The body of a successful RDAP read, or the empty string for an error status or a failure.
    private fun rdapGet(url: String): String =
        try {
            c.p.http.request(
                "GET", url, mapOf("Accept" to "application/rdap+json"), "", rdapTimeoutMs
            ).let { if (it.code in 200..299) it.body else "" }
        } catch (e: Exception) { "" }

    // Asks the redirector first; failing that, looks up the TLD's registry in the IANA bootstrap
    // and asks it directly. Empty when neither answers.
    internal fun rdapBody(d: String): String {
        // A blank body, whether from an error status or a failure, falls through to the bootstrap
        // lookup.
        rdapGet(rdapBase + d)
            .ifBlank { null }
            ?.let { return it }
        val base = try {
            if (bootstrapDoc == null) {
                val boot = c.p.http.request(
                    "GET", rdapBootstrap, mapOf("Accept" to "application/json"), "", rdapTimeoutMs
                )
                // Only a successful body is cached, so a failed bootstrap fetch leaves it null and
                // the next lookup tries again.
                bootstrapDoc = if (boot.code in 200..299) boot.body else null
            }
            bootstrapDoc?.let { Rdap.registryFor(it, d) }
        } catch (e: Exception) {
            null
        } ?: return ""
        // The trailing '/' is trimmed so the path never has a double slash.
        return rdapGet("${base.trimEnd('/')}/domain/$d")
    }
}
