package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.install.DomainFacts

class DomainsHub(private val c: Controller) {
    // Domains listed by each host, keyed by host id.
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()

    // Registration facts (registrar, expiry) read over RDAP. Cached per domain; absent
    // until the lookup answers.
    class RdapFacts(val registrar: String?, val expires: String?)
    val rdap = mutableStateMapOf<String, RdapFacts>()
    private val rdapBusy = HashSet<String>()

    // Read the registration facts for a domain off its RDAP record in the background. A
    // no-op when already looked up, or when a lookup is running.
    private fun lookRdap(d: String) {
        // add() both tests and marks the domain busy, so a second call while a lookup runs returns
        // here and does not start another.
        if (rdap.containsKey(d) || !rdapBusy.add(d)) return
        c.scope.launch {
            try {
                val body = withContext(c.p.io) { rdapBody(d) }
                // If reading or parsing throws, no entry is written and the finally still clears
                // the busy mark, so a later call can try again.
                rdap[d] = RdapFacts(Rdap.registrar(body), Rdap.expiry(body))
            } finally { rdapBusy.remove(d) }
        }
    }

    // Gather what we know about a domain: its registrar (from RDAP) and the DNS
    // company serving it (from its nameservers).
    suspend fun detect(d: String): DomainFacts =
        withContext(c.p.io) {
            val registrar = Rdap.registrar(rdapBody(d))
            // A failed nameserver query counts as no nameservers, so the company comes out null
            // instead of detect failing.
            val ns = try {
                lookup.nameservers(d)
            } catch (e: Exception) {
                emptyList()
            }
            val company = DnsCompany.of(ns)
            // The last flag is true only when RDAP gave no registrar and no nameservers were
            // found.
            DomainFacts(
                d,
                registrar,
                company,
                company?.let { DnsCompany.providerId(it) },
                registrar == null && ns.isEmpty(),
            )
        }

    // --- Moving DNS between hosts --------------------------------

    // Where the move of each domain stands.
    val moves = mutableStateMapOf<String, DnsMoveState>()
    // Time between checks on a running move.
    var moveEveryMs = 4_000L
    // How long a move may go before it gives up.
    var moveGiveUpMs = 300_000L
    // Wait between checks for a zone, and how many checks are made.
    var zoneWaitMs = (20 * 1000).toLong()
    /**
     * 40 checks 20 s apart give about 800 s of waiting for a zone in all.
     */
    var zoneWaitTries = 40

    // Work to run once a domain's zone is in place, per domain.
    private val afterZones = HashMap<String, suspend () -> Unit>()

    private val moveConfirmed = mutableStateMapOf<String, Boolean>()

    private val switchWhenCopied = HashSet<String>()

    private val plans = DomainPlans()

    // True while the move of the domain is working or busy.
    fun moveBusy(d: String): Boolean = moves[d]?.let { it.phase == MovePhase.WORKING || it.busy.isNotEmpty() } ?: false

    // The domain whose move is under way, or null.
    fun runningMove(): String? = moves.entries.firstOrNull { it.value.phase == MovePhase.WORKING || it.value.busy.isNotEmpty() }?.key

    fun startMove(
        d: String,
        hostId: String,
        afterZone: (suspend () -> Unit)?,
    ) {
        // One move at a time.
        val active = runningMove()
        // runningMove looks across every domain, so a move of any other domain blocks this one
        // too.
        if (active != null) {
            c.say(
                if (active == d) {
                    "The move of $d is already under way."
                } else {
                    "Wait for the move of $active to finish first."
                },
                true,
            )
            return
        }
        val existing = moves[d]
        // A repeat start for the same host is refused only while the move is still in progress. A
        // move that is done, failed or waiting on the operator may start again.
        if (existing != null &&
            existing.hostId == hostId &&
            existing.phase !in setOf(MovePhase.DONE, MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK)
        ) {
            c.say("$d is already being moved to ${nameOf(hostId)}.")
            return
        }
        // Replacing or clearing the hook keeps one from an earlier start from running after this
        // move.
        if (afterZone != null) {
            afterZones[d] = afterZone
        } else {
            afterZones.remove(d)
        }
        // Clear state left by an earlier attempt, so this move starts unconfirmed.
        moveConfirmed.remove(d)
        switchWhenCopied.remove(d)

        // Records already done and the target host already lists the domain: move straight away.
        if (plans.recordsDone(d) &&
            inventory[hostId].orEmpty().any { it.name == d }
        ) {
            moveDns(d, hostId, null)
            return
        }
        // The first other host, in hostIds order, that lists the domain as serving its DNS.
        val carrier =
            hostIds().firstOrNull { id ->
                id != hostId && inventory[id].orEmpty().any { it.name == d && it.hostsDns }
            }
        // A carrier with no host object falls through to the public lookup below.
        if (carrier != null && host(carrier) != null) {
            // Read the zone off the host that actually answers for it.
            moves[d] =
                DnsMoveState(
                    d, hostId, MovePhase.WORKING,
                    "Reading the records at ${nameOf(carrier)}…",
                )
            c.scope.launch {
                val zone: HostZone? = try {
                    withContext(c.p.io) { readZone(carrier, d) }
                } catch (e: Exception) {
                    null
                }
                // An unreadable or empty zone leaves nothing to review, so the move goes ahead
                // without copying.
                if (zone != null && zone.rrsets.isNotEmpty()) {
                    moves[d] =
                        DnsMoveState(
                            d, hostId, MovePhase.REVIEW,
                            "These records at ${nameOf(carrier)} can be copied, so mail and " +
                                                                    "everything else keeps working.",
                            sifted = zone.rrsets, copyFrom = carrier,
                        )
                } else {
                    moveDns(d, hostId, null)
                }
            }
            return
        }
        // No linked host carries the domain: start from what DNS shows publicly.
        moves[d] =
            DnsMoveState(
                d, hostId, MovePhase.WORKING,
                "Looking at who keeps the records of $d…",
            )
        c.scope.launch {
            val seen = try {
                withContext(c.p.io) { readSeen(d) }
            } catch (e: Exception) {
                emptyList()
            }
            // fromIdOf is asked only when public records exist. A non-null answer means those
            // records should be read from that provider once it is linked.
            val fromId = if (seen.isEmpty()) null else withContext(c.p.io) { fromIdOf(d, hostId) }
            if (fromId != null) {
                moves[d] =
                    DnsMoveState(
                        d, hostId, MovePhase.NEEDS_LINK,
                        "Link ${nameOf(fromId)} first. It keeps the records of $d today, and they are " +
                                            "read from there in full, so nothing in use is left behind.",
                        copyFrom = fromId,
                    )
                return@launch
            }
            if (seen.isEmpty()) {
                // Nothing to carry across.
                moveDns(d, hostId, null)
                return@launch
            }
            // "public" marks records taken from public DNS, not from a host.
            moves[d] =
                DnsMoveState(
                    d, hostId, MovePhase.REVIEW,
                    "These records are what DNS shows publicly for $d" +
                        ". Records it cannot show are not included, so check that nothing you use is missing" +
                        "; you can add more at ${nameOf(hostId)} afterwards.",
                    sifted = seen, copyFrom = "public",
                )
        }
    }

    // Display name of a provider, for the operator.
    fun nameOf(id: String): String = c.providers.displayName(id)
}
