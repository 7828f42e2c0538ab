package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.model.ManagedDomain

class DomainsHub(private val c: Controller) {

    companion object

    /** The domains each provider reports, keyed by provider id. */
    val inventory: SnapshotStateMap<String, List<HostDomain>> = mutableStateMapOf()

    /** The target recorded for each domain that is being moved. */
    private val moveTarget = HashMap<String, String>()

    /** Where each domain's move stands, keyed by domain name. */
    val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()

    private fun useNamecheapNow(d: String, copyFrom: String) {
        val nc = host("namecheap") as? NamecheapHost ?: run {
            moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED,
                "Namecheap isn't connected here. Connect it first.",
                indeterminate = true)
            return
        }
        // Visible before the slow call, because it goes through the network.
        moves[d] = DnsMoveState(d, "namecheap", MovePhase.WORKING, "Switching $d to Namecheap's DNS…",
            indeterminate = true)
        c.scope.launch {
            var written = false
            var before: NamecheapHost.NsState? = null
            val topic = managed(d)
            // Read before the move starts, so a failed move can restore this exact target,
            // including having none.
            val where = moveTarget[d]
            try {
                val message = withContext(c.p.io) {
                    before = nc.nameserverState(d)
                    val copied = copyRecords(copyFrom, d)
                    // A failed copy throws before the switch, so the domain never points at
                    // Namecheap without its records.
                    if (!copied.ok) throw CopyFailed(copied)
                    nc.setDefaultNameservers(d)
                    // Set only after the name servers switched, so the catch knows whether there
                    // is anything to roll back.
                    written = true
                    " " + copied.sentence(true)
                }
                // List the domain under Namecheap if it isn't there yet.
                if (inventory["namecheap"].orEmpty().none { it.name == d }) {
                    inventory["namecheap"] =
                        inventory["namecheap"].orEmpty() +
                            HostDomain(d, true, true)
                }
                moves[d] = DnsMoveState(
                    d, "namecheap", MovePhase.SET_NAMESERVERS,
                    "Waiting for the change to reach everyone. This can take a few hours." + message,
                    nc.nameservers(d),
                    installed = true,
                    done = true,
                    working = "Switched at Namecheap." + message.ifBlank { "" } +
                        " Undo puts the old name servers back.",
                    indeterminate = true,
                )
                watchMove(d)
            } catch (e: Exception) {
                var failure = when (e) {
                    is CopyFailed -> e.result.sentence(false)
                    is DnsException -> e.message ?: "Namecheap would not do that."
                    else -> "Couldn't reach Namecheap."
                }
                // Nothing was written at Namecheap, so there is nothing to undo.
                if (!written) {
                    moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED,
                        failure + " The name servers were not changed.",
                        indeterminate = true)
                    return@launch
                }
                val restored = putNameServersBack(before, nc, d)
                // Put the recorded target and the domain list back as they were before the move.
                restoreMoveTarget(where, d, topic)
                failure += if (restored)
                    " The old name servers were put back (checked), so $d answers as it did before."
                else {
                    // An empty earlier list is shown as "Namecheap's own" rather than as nothing.
                    val ns = before?.servers?.joinToString(", ")
                        ?.ifBlank { null } ?: "Namecheap's own"
                    " The old name servers could NOT be put back from here: $d is now on " +
                        "Namecheap's name servers. Use Undo, or set the old ones by hand: $ns. " +
                        "The records at the old company were saved in a backup."
                }
                moves[d] = DnsMoveState(d, "namecheap", MovePhase.FAILED, failure,
                    indeterminate = true)
            }
        }
    }

    /** Returns whether the old name servers were actually set and checked. */
    private suspend fun putNameServersBack(
        before: NamecheapHost.NsState?, nc: NamecheapHost, d: String,
    ): Boolean = withContext(c.p.io) {
        // Without the earlier state there is nothing to restore, which counts as not restored.
        val prior = before ?: return@withContext false
        try {
            // An empty server list can't be set as custom servers, so it falls back to Namecheap's
            // defaults, as does a domain that was already on them.
            if (prior.usingOurDns || prior.servers.isEmpty()) nc.setDefaultNameservers(d)
            else nc.setNameservers(d, prior.servers)
        } catch (_: Throwable) {
            return@withContext false
        }
        // Success means the state read back matches the earlier one. Server names are compared
        // ignoring case but keeping their order.
        try {
            val now = nc.nameserverState(d)
            if (prior.usingOurDns) now.usingOurDns
            else !now.usingOurDns &&
                now.servers.map { it.lowercase() } == prior.servers.map { it.lowercase() }
        } catch (_: Throwable) {
            false
        }
    }

    private fun restoreMoveTarget(where: String?, d: String, before: ManagedDomain?) {
        // A null target means none was recorded before, so the entry is removed rather than kept.
        if (where == null) moveTarget.remove(d)
        else moveTarget[d] = where
        // Drops every entry for d, then adds back the earlier one. If there was none, d stays out
        // of the list.
        c.updateSettings(c.settings.copy(
            domains = c.settings.domains.filterNot { it.name == d } +
                listOfNotNull(before),
        ))
    }

    /** Carries the result of a record copy that did not go through. */
    private class CopyFailed(val result: CopyResult) : Exception()

}
