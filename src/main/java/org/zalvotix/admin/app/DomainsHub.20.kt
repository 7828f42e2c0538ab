package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain

class DomainsHub(
    private val controller: Controller,
    val inventory: SnapshotStateMap<String, List<HostDomain>>,
    private val moveTarget: HashMap<String, String>,
    val moves: SnapshotStateMap<String, DnsMoveState>,
    private val extras: HashMap<String, List<RRset>>,
    private val planWork: HashSet<String>,
) {

    fun createManagedZone(d: String, hostId: String) {
        val h = host(hostId) ?: return
        // add returns false when d is already being planned, so a second call does nothing until
        // the finally block clears it.
        if (!planWork.add(d)) return

        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking ${nameOf(hostId)} to take $d…", active = true)
        controller.scope.launch {
            try {
                // Only the host call itself is mapped to a failed move; later errors propagate.
                val made = try {
                    withContext(controller.p.io) { makeZone(h, d) }
                } catch (e: DnsException) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        e.message ?: "${nameOf(hostId)} would not do that.",
                        active = true,
                        needsDomain = e.needsDomain,
                        said = e.said.orEmpty(),
                    )
                    return@launch
                } catch (e: Exception) {
                    moves[d] = DnsMoveState(
                        d, hostId, MovePhase.FAILED,
                        "Couldn't reach ${nameOf(hostId)}.",
                        active = true,
                    )
                    return@launch
                }
                when (made) {
                    is ZoneMake.Unavailable -> {
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.NEEDS_COMPANY_PAGE,
                            made.reason, url = made.url, active = true,
                        )
                    }
                    is ZoneMake.NeedsConfirm -> {
                        moves[d] = DnsMoveState(
                            d, hostId, MovePhase.FAILED,
                            "${nameOf(hostId)} wants an order for this zone, which the checklist does not place.",
                            active = true,
                        )
                    }
                    is ZoneMake.Made -> {
                        // Keeps any fields already set for d and changes only hostId; filterNot
                        // then + drops the old entry and appends the new one at the end of the
                        // list.
                        val existing = managed(d) ?: ManagedDomain(name = d)
                        controller.updateSettings(
                            controller.settings.copy(
                                domains = controller.settings.domains.filterNot { it.name == d } +
                                    existing.copy(hostId = hostId),
                            ),
                        )
                        moveTarget[d] = hostId
                        val list = inventory[hostId].orEmpty()
                        // Adds d to the host's list only if absent, so a repeat never duplicates
                        // it.
                        if (list.none { it.name == d })
                            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, false, true)
                        reviewRecords(d, hostId)
                    }
                }
            } finally {
                // Runs on every exit, including the early return@launch paths, so a failed attempt
                // does not block retrying d.
                planWork.remove(d)
            }
        }
    }

    fun reviewRecords(d: String, hostId: String) {
        // Records added by hand for d are discarded on each review.
        extras.remove(d)
        // Picks the first other host that lists d as hosting DNS or registered and is still known
        // to host(); null when none qualifies.
        val src = hostIds().firstOrNull {
            it != hostId && inventory[it].orEmpty().any { x -> x.name == d && (x.hostsDns || x.registered) }
                && host(it) != null
        }
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Looking at the records of $d…", active = true)

        controller.scope.launch {
            reviewRecordsBody(src, d, hostId)
        }
    }

    /**
     * Returns null on success, otherwise a message to show.
     */
    fun addMoveRecord(d: String, type: String, name: String, value: String): String? {
        val m = moves[d] ?: return "Nothing to add to."
        val t = type.trim().uppercase()
        val n = name.trim().ifBlank { "@" }
        val v = value.trim()
        if (v.isBlank()) return "Type the value of the record."
        if (t !in setOf("A", "AAAA", "CNAME", "MX", "TXT")) return "Choose a record type."
        // Checks only the shape: four dot-separated groups of one to three digits.
        if (t == "A" && !Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(v))
            return "An A record is an address such as 203.0.113.5."
        // Expects digits, one space, then a name with no spaces, as in "10 mail.example.org".
        if (t == "MX" && !Regex("""^\d+ \S+$""").matches(v))
            return "An MX record is a number and a name, such as 10 mail.example.org."
        val r = RRset(n, t, 3600, listOf(v))
        // A record counts as a duplicate only when both key and value match.
        if (m.records.any { it.key == r.key && v in it.values })
            return "That record is already in the list."
        extras[d] = extras[d].orEmpty() + r
        moves[d] = m.copy(records = m.records + r)
        return null
    }

    private fun writeChecklistRecords(d: String, m: DnsMoveState, copyFrom: String?) {
        moves[d] = m.copy(
            phase = MovePhase.WORKING,
            message = "Writing the records to ${nameOf(m.hostId)}…",
        )
        controller.scope.launch {
            continueMove(d, m.hostId, ZoneMake.Made(emptyList()), copyFrom)
        }
    }
}
