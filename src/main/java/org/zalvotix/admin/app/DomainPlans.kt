package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.model.DomainPlan
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.ui.AppVisibility

/**
 * Keeps one plan for every domain being added, stored in the settings, and checks
 * each one again in the background until it is complete.
 *
 * A plan is one of two ways of hosting the domain:
 *   - "managed": a DNS company hosts the zone and the steps are followed for the user.
 *   - "self": the user puts in the edits that are shown, and they are checked.
 */
class DomainPlans(
    private val c: Controller,
    private val hub: DomainsHub,
) {
    val selfRows: SnapshotStateMap<String, List<SelfRow>> = mutableStateMapOf()

    /** When each self-hosted domain was last checked. */
    val checkedAt: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /** Pause between two checks of a domain, in milliseconds. */
    var everyMs = 60_000L

    /* which server a domain was chosen for; kept in memory only, so it is gone after
       a restart */
    private val serverHint = HashMap<String, String>()

    private val jobs = HashMap<String, Job>()

    val hostId: String? get() = ProviderCatalogue.getManaged()?.id
    fun hostName(): String = ProviderCatalogue.getManaged()?.name ?: "the DNS company"

    operator fun get(d: String): DomainPlan? =
        c.settings.domainPlans.firstOrNull { it.domain == d }

    private fun put(p: DomainPlan) {
        val s = c.settings
        c.updateSettings(
            s.copy(domainPlans = s.domainPlans.filterNot { it.domain == p.domain } + p))
    }

    /** Remember the chosen way for this domain. Choosing the same way again only
     *  clears "later"; choosing another way starts a fresh plan. */
    fun choose(d: String, mode: String, server: Server? = null) {
        if (server != null) serverHint[d] = server.id
        val current = get(d)
        if (current != null && current.mode == mode) {
            // Staying on the same way keeps the steps already ticked off.
            if (current.later) put(current.copy(later = false))
        } else {
            // Switching ways drops the old plan and its ticked steps.
            put(DomainPlan(d, mode))
            selfRows.remove(d)
        }
        keepChecking(d)
    }

    fun clear(d: String) {
        if (get(d) != null) {
            val s = c.settings
            c.updateSettings(s.copy(domainPlans = s.domainPlans.filterNot { it.domain == d }))
        }
        // The old rows are dropped too, so a new self plan does not start out looking complete.
        jobs.remove(d)?.cancel()
        selfRows.remove(d)
    }

    /** Tick off one step. Idempotent: ticking the same one twice is ticking it once. */
    fun mark(d: String, id: String) {
        val p = get(d) ?: return
        if (id !in p.done) put(p.copy(done = p.done + id))
    }

    /** Put this domain out of sight for now. Putting it away is not the same thing as
     *  being done with it, so the checking carries on. */
    fun later(d: String) {
        val p = get(d) ?: return
        if (!p.later) put(p.copy(later = true))
        keepChecking(d)
    }

    fun open(): List<DomainPlan> =
        c.settings.domainPlans.filterNot { complete(it.domain) }

    /* ---------------- the server and the address it will answer from ---------------- */

    fun serverOf(d: String): Server? {
        // A hint naming a server that is no longer listed falls through to the hub's servers.
        val byHint = serverHint[d]?.let { id -> c.servers.firstOrNull { it.id == id } }
        if (byHint != null) return byHint
        /* without a hint, fall back to the first server the hub links to the domain */
        return hub.serversOf(d).firstOrNull()
    }

    /** The address the records are meant to point at, or null while no server is known. */
    fun ipOf(d: String): String? {
        val s = serverOf(d) ?: return null
        return c.dnsWanted.ipOf(s)
    }

    /* ---------------- managed: a DNS company hosts the zone ---------------- */

    fun connected(): Boolean {
        val id = hostId ?: return false
        // Host ids from the hub are reduced to their base id before comparing.
        return id in hub.hostIds().map { ProviderCatalogue.baseId(it) }
    }

    fun zoneExists(d: String): Boolean {
        val id = hostId ?: return false
        return ((hub.inventory[id] ?: emptyList())).any { it.name == d }
    }

    /** The switch is done: either the move finished, or the domain is seen answered by
     *  the DNS company with its zone and records in place. */
    private fun switched(d: String): Boolean {
        val w = hub.moves[d]
        if (w?.phase == MovePhase.DONE) return true
        val live = hub.live[d] ?: return false
        return live.reached && live.company == hostName() && zoneExists(d) && recordsDone(d)
    }

    fun nameserversSet(d: String) {
        mark(d, "ns")
        if (hub.moves[d] != null) hub.watchMove(d)
    }

    fun recordsDone(d: String): Boolean = get(d)?.done?.contains("records") == true

    /** The steps for a domain that goes to a DNS company: five of them, and the first
     *  one that is not done yet is the active one. */
    fun managedSteps(d: String): List<PlanStep> {
        val w = hub.moves[d]
        val p = get(d)
        // The name server step also counts as done once the registrar side is done or the switch
        // is seen, even if it was never ticked off.
        val done = listOf(
            connected(),
            connected() && zoneExists(d),
            recordsDone(d),
            "ns" in (p?.done ?: emptyList()) || w?.registrarDone == true || switched(d),
            switched(d),
        )
        val texts = listOf(
            "Make a free account",
            "Paste the token",
            "Confirm the records",
            "Set the name servers at your registrar",
            "Wait for your registrar",
        )
        val ids = listOf("account", "token", "records", "nameservers", "waiting")
        // With every step done this is -1, so no step is ACTIVE. A later step can be DONE while an
        // earlier one is still open, for example records confirmed before the token.
        val active = done.indexOfFirst { !it }
        return ids.indices.map { i ->
            PlanStep(
                ids[i],
                texts[i],
                when {
                    done[i] -> PlanState.DONE
                    i == active -> PlanState.ACTIVE
                    else -> PlanState.TODO
                },
                /* the only one that moves on its own, so it is the only one that says
                   when someone last looked */
                if (ids[i] == "waiting" && w != null && w.checkedAt > 0 && !done[i])
                    "Last checked " + UtcStamp.stamp(w.checkedAt).takeLast(5) else "",
            )
        }
    }

    /* ---------------- self-hosted: the user puts in the edits ---------------- */

    fun selfEdits(d: String, ip: String): List<Edit> {
        val e = mutableListOf<Edit>()
        e += Edit("@", "A", EditMode.ADD, 3600, listOf(ip), false, false, "$d goes to your server")
        e += Edit("*", "A", EditMode.ADD, 3600, listOf(ip), false, false,
            "Every app name under $d goes to your server")
        if (hub.managed(d)?.mail == true) {
            e += Templates.mail(MailSpec(d, "mail.$d", ip))
                .edits.filterNot { it.optional || it.type == "CAA" || (it.name == "@" && it.type == "A") }
        }
        // The first edit with a given name, type and values wins, so the two A records above are
        // kept over any copy from the mail template.
        return e.distinctBy { "${it.name}|${it.type}|${it.values}" }
    }

    /** Check this domain's edits against public DNS and keep the rows found and the
     *  time of the check. */
    suspend fun checkSelf(d: String, ip: String) {
        val edits = selfEdits(d, ip)
        val done = withContext(c.p.io) {
            val results = MailCheck.run(edits, d, "", null, c.worldDns)
            // Results are paired with edits by position. An edit with no result shows as UNKNOWN
            // with nothing found.
            edits.mapIndexed { i, edit ->
                val v = results.getOrNull(i)
                SelfRow(edit, v?.state ?: CheckState.UNKNOWN, v?.found ?: "")
            }
        }
        selfRows[d] = done
        checkedAt[d] = c.p.now()
    }

    /* ---------------- shared ---------------- */

    fun complete(d: String): Boolean {
        // A domain with no plan counts as complete, which also ends its watcher's loop.
        val p = get(d) ?: return true
        return when (p.mode) {
            "managed" -> managedSteps(d).all { it.state == PlanState.DONE }
            else -> (selfRows[d] ?: emptyList()).let { it.isNotEmpty() && it.all { r -> r.ok } }
        }
    }

    /** A plan can be continued when it is complete, or when it is self-hosted and no
     *  address is known for it yet. */
    fun canContinue(d: String): Boolean {
        val p = get(d) ?: return false
        // A self plan with no known address can go on even though it is not complete. selfTick
        // does nothing until a server is known.
        return if (p.mode == "self" && ipOf(d) == null) true else complete(d)
    }

    /* ---------------- the watching ---------------- */

    /** Check this domain again every [everyMs], until it is complete or its plan is
     *  cleared. */
    fun keepChecking(d: String) {
        // There is at most one watcher per domain. A call while one is running changes nothing.
        if (jobs[d]?.isActive == true) return
        jobs[d] = c.scope.launch {
            while (true) {
                // The plan is read again each round, so clearing it or switching its mode takes
                // effect at the next round.
                val plan = get(d) ?: break
                /* only check while the app is visible */
                if (!AppVisibility.visible) {
                    delay(everyMs)
                    continue
                }
                // A failed tick is dropped, and the next round simply tries again after the pause.
                runCatching {
                    if (plan.mode == "managed") managedTick(d) else selfTick(d)
                }
                if (complete(d)) break
                delay(everyMs)
            }
        }
    }

    /** Pick up after a restart. */
    fun resumeAll() {
        for (p in c.settings.domainPlans) keepChecking(p.domain)
    }

    private suspend fun managedTick(d: String) {
        val id = hostId ?: return
        if (!connected()) return
        // While the company's zone list is not loaded yet, only a refresh is asked for. The rest
        // waits for the next round.
        if (hub.inventory[id] == null) { hub.refresh(true); return }
        if (hub.planBusy(d)) return
        val w = hub.moves[d]
        if (!zoneExists(d)) {
            // A zone is created only when there is no move, or when the last one failed. This
            // avoids a second create while one is in flight.
            if (w == null || w.phase == MovePhase.FAILED) hub.createManagedZone(d, id)
        } else if (w == null) {
            /* records already confirmed: wait for the switch; otherwise review them first */
            if (recordsDone(d)) hub.resumeWait(d, id) else hub.reviewRecords(d, id)
        }
    }

    private suspend fun selfTick(d: String) {
        val ip = ipOf(d) ?: return
        checkSelf(d, ip)
    }

    /* For a managed plan with a known server: the step that applies that server's
       wanted DNS once the records are confirmed. Null otherwise. */
    fun afterRecords(d: String): (suspend () -> Unit)? {
        if (get(d)?.mode != "managed") return null
        val s = serverOf(d) ?: return null
        return { c.dnsWanted.apply(s) }
    }
}
