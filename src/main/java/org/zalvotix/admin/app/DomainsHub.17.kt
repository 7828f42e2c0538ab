package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain

class DomainsHub(
    private val c: Controller,
    private val inventory: SnapshotStateMap<String, List<HostDomain>>,
    private val moveTarget: HashMap<String, String>,
    private var zoneWaitMs: Long,
    private var zoneWaitTries: Int,
) {
    private val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()
    private val extras = HashMap<String, List<RRset>>()
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val switchWhenCopied = HashSet<String>()
    private val copyUnverified = HashSet<String>()
    private val plans = DomainPlans(c.p)

    companion object

    /**
     * Carries the move of [d] on once its zone [made] exists at [hostId]: points the domain at the new
     * host, waits for the zone's nameservers, copies the records and leaves the move at the registrar step.
     */
    private suspend fun continueMove(
        d: String,
        hostId: String,
        made: ZoneMake.Made,
        copyFrom: String?,
    ) {
        val h = host(hostId) ?: return
        val m = managed(d) ?: ManagedDomain(d)
        // The zone exists now, so point the domain at its new host.
        val settings = c.settings
        // Drops any existing entry for d, so settings keep one entry per domain.
        val kept = c.settings.domains.filterNot { it.name == d }
        c.updateSettings(settings.copy(domains = kept + m.copy(host = hostId)))
        moveTarget[d] = hostId
        // The zone's nameservers may take a moment to show. Poll for them, waiting between tries,
        // until they show or the tries run out.
        var ns = made.nameservers
        var polls = 0
        // At most zoneWaitTries lookups, each empty result followed by a delay; with zoneWaitTries
        // 0, no lookup runs and ns may stay empty. With 3 tries, up to 3 lookups and 3 delays.
        while (ns.isEmpty() && polls++ < zoneWaitTries) {
            ns = withContext(c.p.io) { h.nameservers(d) }
            if (ns.isEmpty()) delay(zoneWaitMs)
        }
        // List the domain on its new host if it is not there yet.
        if (inventory[hostId].orEmpty().none { it.name == d }) {
            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, proxied = false, replaceable = true)
        }
        // Copy the records into the new zone when they come from another host or extra records wait for it.
        val records0 = copyFrom == null || copyFrom == hostId
        // copy stays "" when the records already sit on hostId and no extras wait; it is appended
        // to the move message.
        val copy = if (!records0 || extras[d].orEmpty().isNotEmpty()) withContext(c.p.io) { copyRecordsFrom(d, copyFrom, hostId) } else ""
        // Extra records are dropped after one use, whether or not a copy ran.
        extras.remove(d)
        plans.mark(d, "records")
        // Run the step waiting for the zone, or else the plan's step after records; a failure there
        // does not stop the move.
        (afterZones[d] ?: plans.afterRecords(d))?.let { runCatching { it() } }
        // Only a domain registered at a Namecheap host and moving off it needs the registrar step
        // watched.
        val reg = host("namecheap") is NamecheapHost && inventory["namecheap"].orEmpty().any { it.name == d && it.registered } && hostId != "namecheap"
        // The move now waits for the nameservers to be set at the registrar.
        moves[d] = DnsMoveState(d, hostId, MovePhase.SET_NAMESERVERS, "Waiting for your registrar. This can take a few hours.$copy", ns, awaitLive = reg && d !in copyUnverified)
        // Set the nameservers at Namecheap for a domain registered there that asked to switch once copied,
        // when its copy is verified and the zone published nameservers.
        if (switchWhenCopied.remove(d) && reg && d !in copyUnverified && ns.isNotEmpty()) setAtNamecheap(d)
        watchMove(d)
    }

    /**
     * The provider id of the DNS company now serving [d], when it differs from [toId], is supported,
     * and no host is linked for it yet; otherwise null.
     */
    fun unlinkedDnsCompany(d: String, toId: String): String? {
        // A failed lookup or an unknown company yields null.
        val expected = (try { DnsCompany.of(lookup.nameservers(d)) } catch (e: Exception) { null })
            ?.let { DnsCompany.providerId(it) } ?: return null
        // Host ids may carry a ':' suffix; only the part before it is compared.
        val base = { x: String -> x.substringBefore(':') }
        if (expected == base(toId)) return null  // already on the company we are moving to
        if (expected !in setOf("ovh", "desec", "namecheap")) {
            val info = c.providers.info(expected)
            if (info?.built != true) return null  // unknown or unbuilt provider
        }
        return expected.takeIf { e -> hostIds().none { base(it) == e && host(it) != null } }
    }

}
