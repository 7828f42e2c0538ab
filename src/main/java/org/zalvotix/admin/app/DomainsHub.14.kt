package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(internal val c: Controller) {

    /** Domains listed at each host, by host id. */
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()

    /** What the domain answered with, written down. */
    private val live = mutableStateMapOf<String, LiveFacts>()

    /** How a move is being shown, per domain, where more than one happens at once. */
    val moves = mutableStateMapOf<String, DnsMoveState>()

    /** Steps waiting to run for a domain's move, by domain. */
    private val afterZones = HashMap<String, suspend () -> Unit>()

    /** Domains whose move goes on as soon as their records are copied. */
    private val switchWhenCopied = HashSet<String>()
    val moveConfirmed = mutableStateMapOf<String, Boolean>()

    /** The registrar that serves the domain's DNS and can hand it to [toId], or null. */
    fun switchableRegistrar(d: String, toId: String): String? {
        val from = "namecheap"
        val ok = host(from) is NamecheapHost &&
                (inventory[from] ?: emptyList()).any { it.name == d && it.registered } &&
                ProviderCatalogue.baseId(toId) != from
        return if (ok) from else null
    }

    /** A seller that already holds this domain's records, worth reading. */
    fun recordsSourceLinked(d: String, toId: String): Boolean =
        hostIds().any { id ->
            id != toId &&
                    (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns } &&
                    host(id) != null
        }

    /** "Copy my existing records", on the review card. */
    fun moveNow(d: String) {
        val m = moves[d] ?: return
        // These are the same checks confirmCopy makes, tested first so that switchWhenCopied and
        // moveConfirmed are only set when the copy will actually start.
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        switchWhenCopied += d
        moveConfirmed[d] = true
        confirmCopy(d, true)
    }

    /** Copy from where the records are read, or hand the domain over bare. */
    fun confirmCopy(d: String, copy: Boolean) {
        val m = moves[d] ?: return
        if (m.phase != MovePhase.REVIEW || moveBusy(d)) return
        // The phase leaves REVIEW before any work is dispatched, so a second tap fails the guard
        // above instead of starting a second copy.
        moves[d] = m.copy(phase = MovePhase.WORKING, text = "Copying the records\u2026")
        when {
            // Order matters: a ready zone wins over toDefault. Declining the copy passes a null
            // source, which hands the domain over bare.
            m.zoneReady -> writeChecklistRecords(d, m, if (copy) m.copyFrom else null)
            m.toDefault -> useNamecheapNow(d, if (copy) m.copyFrom else null)
            else -> moveDns(d, m.hostId, if (copy) m.copyFrom else null)
        }
    }

    /** Registered at Namecheap, reachable, and answering from another company. */
    fun canUseNamecheapDns(d: String): Boolean {
        if (host("namecheap") !is NamecheapHost) return false
        val own = (inventory["namecheap"] ?: emptyList()).any { it.name == d && it.registered }
        val facts = live[d]
        // With no live facts yet recorded, the answer is false. The company must differ from the
        // exact string "Namecheap".
        return own && facts != null && facts.reached && facts.company != "Namecheap"
    }

    /** Move the domain to Namecheap DNS, offering first to copy the records from the host that serves them. */
    fun useNamecheapDns(d: String) {
        // Drops steps queued by an earlier move of this domain so they cannot run after this one.
        afterZones.remove(d)
        val src =
            hostIds().firstOrNull { id ->
                id != "namecheap" &&
                        (inventory[id] ?: emptyList()).any { it.name == d && it.hostsDns }
            }
        if (src != null && host(src) != null) {
            moves[d] = DnsMoveState(
                d,
                "namecheap",
                MovePhase.WORKING,
                "Reading the records at ${nameOf(src)}\u2026",
                toDefault = true
            )
            c.scope.launch {
                val zone = try {
                    withContext(c.p.io) { fetchZone(src, d) }
                } catch (_: Exception) {
                    null
                }
                // A failed read, an exception, or a zone with no records all skip the review card
                // and move the domain bare.
                if (zone == null || zone.rrsets.isEmpty())
                    useNamecheapNow(d, null)
                else
                    moves[d] = DnsMoveState(
                        d,
                        "namecheap",
                        MovePhase.REVIEW,
                        "These records at ${nameOf(src)} will be copied to " +
                                "Namecheap, so mail and everything else keeps working.",
                        records = zone.rrsets,
                        copyFrom = src,
                        toDefault = true
                    )
            }
            return
        }
        useNamecheapNow(d, null)
    }
}
