package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.ZoneMake

/**
 * The administrator's hand on a domain's DNS: moves a domain to another host and keeps track of
 * where each move stands.
 */
class DomainsHub(
    private val controller: Controller,
) {

    /** Where each domain stands in being moved. */
    val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()

    /** The continuations for confirmations the administrator has not yet given. */
    private val pendingOrders = HashMap<String, Pair<() -> ZoneMake, String?>>()

    /**
     * Move a domain's DNS to the host the administrator chose. copyFrom is carried through to
     * [continueMove] once the zone exists.
     */
    fun moveDns(d: String, hostId: String, copyFrom: String?) {
        val toName = nameOf(hostId)
        val to = host(hostId)
        if (to == null) {
            moves[d] = DnsMoveState(
                domain = d, hostId = hostId, phase = MovePhase.FAILED,
                message = "$toName isn't connected here. Connect it first.",
            )
            return
        }
        // Set before launching so the move shows as WORKING at once. Each later result for d
        // replaces this entry.
        moves[d] = DnsMoveState(d, hostId, MovePhase.WORKING, "Asking $toName to take $d…")
        controller.scope.launch {
            // DnsException is caught first so the host's own message and needsDomain reach the
            // administrator. Any other error reads as the host being unreachable.
            val made = try {
                withContext(controller.p.io) { to.makeZone(d) }
            } catch (e: DnsException) {
                moves[d] = DnsMoveState(
                    d, hostId, MovePhase.FAILED,
                    e.message ?: "$toName would not do that.",
                    needsDomain = e.needsDomain, said = e.said.orEmpty(),
                )
                return@launch
            } catch (e: Exception) {
                moves[d] = DnsMoveState(d, hostId, MovePhase.FAILED, "Couldn't reach $toName.")
                return@launch
            }
            when (made) {
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, hostId, MovePhase.NEEDS_COMPANY_PAGE, made.reason, companyUrl = made.url,
                )
                is ZoneMake.NeedsConfirm -> {
                    // The confirm step and copyFrom are kept together so that confirmOrder resumes
                    // with the same copyFrom.
                    pendingOrders[d] = made.confirm to copyFrom
                    moves[d] = DnsMoveState(d, hostId, MovePhase.CONFIRM_ORDER, made.summary)
                }
                is ZoneMake.Made -> continueMove(d, hostId, made, copyFrom)
            }
        }
    }

    /** Place the order the administrator has just read, then carry on as a move normally does. */
    fun confirmOrder(d: String) {
        // Taking the pending order out before placing it means a repeated confirm does nothing, so
        // each confirmation places at most one order. With no pending order, the state is left as
        // it is.
        val (go, copyFrom) = pendingOrders.remove(d) ?: return
        val m = moves[d] ?: return
        moves[d] = m.copy(phase = MovePhase.WORKING, message = "Ordering the zone at ${nameOf(m.hostId)}…")
        controller.scope.launch {
            // A second confirmation request is not chained: it ends as FAILED, so one confirm
            // never places two orders.
            when (val r = withContext(controller.p.io) { go() }) {
                is ZoneMake.Made -> continueMove(d, m.hostId, r, copyFrom)
                is ZoneMake.Unavailable -> moves[d] = DnsMoveState(
                    d, m.hostId, MovePhase.NEEDS_COMPANY_PAGE, r.reason, companyUrl = r.url,
                )
                is ZoneMake.NeedsConfirm -> moves[d] = DnsMoveState(
                    d, m.hostId, MovePhase.FAILED,
                    "${nameOf(m.hostId)} asked for another order. Nothing more was ordered.",
                )
            }
        }
    }

    /**
     * Drops both the pending confirmation and the move entry. For a domain with neither, nothing
     * changes.
     */
    fun cancelOrder(d: String) {
        pendingOrders.remove(d)
        moves.remove(d)
    }

}
