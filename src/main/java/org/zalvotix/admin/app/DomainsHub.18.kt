package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server

class DomainsHub(private val c: Controller) {

    companion object

    /** What the public can see of the domain: look it up, nothing more. */
    fun publicRecords(d: String): List<RRset> {
        val l = lookup
        val out = mutableListOf<RRset>()
        listOf(
            "@", "www", "mail", "autodiscover", "autoconfig", "_dmarc"
        ).forEach { n ->
            val fq = if (n == "@") d else "$n.$d"
            listOf("A", "AAAA", "CNAME", "MX", "TXT").forEach { t ->
                if (t == "TXT" && n !in setOf("@", "_dmarc")) return@forEach
                if (t == "MX" && n != "@") return@forEach
                val rs = l.ask(fq, t).of(t)
                if (rs.isNotEmpty()) {
                    out += Zone.rrset(
                        n, t, rs.first().ttl.coerceIn(300, 86_400), rs.map { it.data }
                    )
                }
            }
        }
        // A name with a CNAME cannot also hold A records.
        val cnames = out.filter { it.type == "CNAME" }.map { it.name }.toSet()
        // If a name has a CNAME, its other sets are dropped and only the CNAME is kept.
        return out.filter { it.type == "CNAME" || it.name !in cnames }
    }

    val moves = mutableStateMapOf<String, DnsMoveState>()
    private val moveJobs = HashMap<String, Job>()
    /**
     * This is 300000 ms, or 5 minutes, between checks.
     */
    var moveEveryMs: Long = 5 * 60 * 1000L
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String>>()
    private val moveConfirmed = mutableStateMapOf<String, Boolean>()
    private val switchWhenCopied = HashSet<String>()

    fun watchMove(d: String) {
        // Only one watcher runs per domain. A second call leaves the running one in place.
        if (moveJobs[d]?.isActive == true) return
        moveJobs[d] = c.scope.launch {
            val started = c.p.now()
            do {
                val m = moves[d] ?: return@launch
                // The loop ends once the move is removed or has left SET_NAMESERVERS.
                if (m.phase != MovePhase.SET_NAMESERVERS) return@launch
                val done = checkMove(d)
                if (done) return@launch
                // It gives up after moveGiveUpMs from the start, even if the switch has not been
                // seen.
                if (c.p.now() - started > moveGiveUpMs) return@launch
                delay(moveEveryMs)
            } while (true)
        }
    }

    /** Ask the public DNS whether the registrar has switched yet. */
    suspend fun checkMove(d: String): Boolean {
        val m = moves[d] ?: return false
        val hostId = m.hostId
        val info = c.providers.info(hostId)
        val provider = info?.name ?: hostId
        // The host is asked only when no nameservers are stored. A failure gives an empty list.
        val expected = m.nameservers.ifEmpty {
            withContext(c.p.io) {
                runCatching { host(hostId)?.nameservers(d) }.getOrNull()
            } ?: emptyList()
        }
        val ns = withContext(c.p.io) { publicNameservers(d) }
        val done = DnsMove.switched(ns, expected, provider)
        val now = c.p.now()
        // This reads the latest entry, since it may have changed while this function was
        // suspended.
        moves[d] = (moves[d] ?: m).copy(
            phase = if (done) MovePhase.DONE else MovePhase.SET_NAMESERVERS,
            nameservers = expected,
            checkedAt = now,
            checks = m.checks + 1,
            status = if (done) "$provider now answers for $d." else "Waiting for your registrar. This can take a few hours."
        )
        if (done) refreshLive(force = true)
        return done
    }

    fun stopMove(d: String) {
        moveJobs.remove(d)?.cancel()
        moves.remove(d)
        pendingOrders.remove(d)
        afterZones.remove(d)
        switchWhenCopied.remove(d)
        moveConfirmed.remove(d)
    }

    val manualFor = mutableStateMapOf<String, Boolean>()

    fun addDomain(s: Server, d: String, dns: String, move: Boolean) {
        val manual = dns == "manual"
        val old = managed(d) ?: ManagedDomain(d)
        c.updateSettings(
            c.settings.copy(
                domains = (c.settings.domains.filterNot {
                    it.name == d
                }) + if (manual) old else old.copy(dns = dns),
                domainServers = c.settings.domainServers + (d to s.id)
            )
        )
        refreshLive(force = true)
        c.scope.launch {
            if (manual) {
                lucy("Add", d, listOf(if (move) ours_DNS else ours_DNS + " mail"))
                runCatching { c.setupDomain(s, d, dns) }
                    .onSuccess {
                        // These are only set when setup succeeds.
                        moveConfirmed[d] = true
                        manualFor[d] = true
                    }
                    .onFailure { c.say("$d is not pointed at us yet: ${it.message}") }
                return@launch
            }
            if (move) {
                // A move always sets up with our DNS, whatever dns was passed.
                runCatching { c.setupDomain(s, d, DomainsTab.DNS_ours) }
                    .onSuccess { moveConfirmed[d] = true }
                    .onFailure {
                        c.say("$d is managed, but not moved yet: ${it.message}")
                        // On failure, the domain is still stored as on our DNS, with an error
                        // telling the user to retry.
                        c.updateSettings(
                            c.settings.copy(
                                domains = c.settings.domains.map { m ->
                                    if (m.name != d) {
                                        m
                                    } else {
                                        m.copy(
                                            dns = DomainsTab.DNS_ours,
                                            last_error = "The move got stuck. When it works, use Check it now."
                                        )
                                    }
                                }
                            )
                        )
                        refreshLive(force = true)
                    }
            } else {
                lucy("Add", d, listOf(ours_DNS + " mail"))
            }
        }
    }
}
