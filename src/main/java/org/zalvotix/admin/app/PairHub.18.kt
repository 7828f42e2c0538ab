package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Redeemed
import org.zalvotix.admin.oneapp.RedeemedSsh

// This file shows part of the class PairHub. This part completes a pairing once a
// redeemed server answer has arrived: it checks the answer, stores its key, picks or
// builds the matching server entry, applies SSH details, saves it and selects it.
// Members used here and declared elsewhere in the class:
//   var phase: PairPhase
//   var message: String
//   var pairedId: String?
//   val steps: JoinSteps
//   private fun storeKey(serverId: String, key: String)
//   private fun forgetKey(serverId: String)
//   fun origin(address: String): String
//   fun probe(s: Server): Reach
//   internal fun sshHostsOf(addresses: List<String>): Pair<String?, String?>
//   fun load(s: Server)
class PairHub(val c: Controller) {
    // Pairing problems noted per server id.
    private val issue: SnapshotStateMap<String, String> = mutableStateMapOf()

    // Id of a server to attach the pairing to instead of a fresh entry.
    var attachTo: String? = null

    private suspend fun finish(
        r: AppResult<Redeemed>, expectedId: String?, addresses: List<String>,
        pins: Map<String, String>, used: String, settle: Boolean,
        ssh: RedeemedSsh?,
        // When set, the phase is not moved to DONE here.
        hold: Boolean,
    ): Boolean {
        when (r) {
            is AppResult.Err -> {
                phase = PairPhase.FAILED
                message = r.message
            }
            is AppResult.Ok -> {
                val d = r.value
                // The answer must come from the expected server or one it absorbed.
                if (expectedId != null && d.serverId != expectedId && expectedId !in d.formerIds) {
                    phase = PairPhase.FAILED
                    message = "That address answered as a different server, so nothing was kept."
                    steps.fail()
                    return false
                }
                // The key is stored only after the identity check, so an answer from a different
                // server never leaves a key behind.
                storeKey(d.serverId, d.key)
                // Example: used "a" with addresses ["b", "a"] gives ["a", "b"].
                val paired = Paired(
                    serverId = d.serverId,
                    // The reach that worked first, then the rest.
                    addresses = (listOf(used) + addresses).distinct(),
                    fingerprints = pins,
                    deviceId = d.deviceId,
                    role = d.role,
                    person = d.person,
                    personName = d.personName,
                    serverVersion = d.serverVersion,
                    hasPassword = d.needsPassword,
                    // Retired server ids, without the current one.
                    formerIds = d.formerIds.filter { it != d.serverId },
                )
                // Entries already paired with this server or one of its retired ids.
                val matches = c.servers.filter {
                    it.paired?.serverId == d.serverId ||
                        it.paired?.serverId?.let { id -> id in d.formerIds } == true
                }
                // Reaches are compared by origin, so addresses that differ only after the origin
                // count as the same way in.
                val ways = (listOf(used) + addresses).map { origin(it) }.toSet()
                // Among several, choose by a shared reach first, then by being online,
                // then the last one.
                val byId = (
                    if (matches.size >= 2) {
                        matches.firstOrNull { m ->
                            m.paired?.addresses.orEmpty().any { origin(it) in ways }
                        } ?: matches.firstOrNull { c.reach[it.id] == Reach.ONLINE }
                            ?: matches.last()
                    } else {
                        matches.firstOrNull()
                    }
                    ) ?: attachTo?.let { id -> c.servers.firstOrNull { it.id == id } }
                // Follow a swapped entry move to the entry it moved to.
                val existing = byId?.let { e ->
                    c.settings.serverMoves.lastOrNull {
                        // Only the last move recorded for this entry counts, and one in state
                        // "back" is ignored. If the target entry no longer exists, the entry
                        // itself is kept.
                        it.entriesSwapped && it.state != "back" && it.aId == e.id
                    }?.let { m -> c.servers.firstOrNull { it.id == m.bId } } ?: e
                }
                // Forget the key of the server id this pairing replaces.
                existing?.paired?.serverId?.takeIf { it != d.serverId }?.let { forgetKey(it) }
                // No match and no attach target builds a new entry whose first web address is the
                // reach that worked.
                val entry = existing ?: Server(
                    id = newId(),
                    name = d.serverName.ifBlank { "ZalvoTix server" },
                    icon = "home",
                    webUrl = used,
                    managed = true,
                )
                // Several matches with no move between them take the server's own name.
                val name = if (matches.size > 1 && d.serverName.isNotBlank() && existing != null &&
                    c.settings.serverMoves.none { it.aId == existing.id || it.bId == existing.id }
                ) {
                    d.serverName
                } else {
                    existing?.name ?: d.serverName.ifBlank { "ZalvoTix server" }
                }
                // Keep the web address only while it still matches one of the reaches.
                val webUrl = existing?.webUrl?.takeIf { w ->
                    paired.addresses.any { origin(it) == origin(w) }
                } ?: used
                val base = entry.copy(name = name, webUrl = webUrl, managed = true, paired = paired)
                val (pubHost, privHost) = sshHostsOf(listOf(used) + addresses)
                // Hosts already set on the entry win. The derived ones only fill blanks, and a
                // missing one stays empty.
                val withHost = base.copy(
                    host = base.host.ifBlank { pubHost ?: "" },
                    privateHost = base.privateHost.ifBlank { privHost ?: "" },
                )
                // SSH details apply only when the SSH step did not fail. Each field falls back on
                // its own, and an empty key list keeps the old keys.
                val server = ssh?.takeIf { it.failed == null }?.let { g ->
                    withHost.copy(
                        sshUser = g.user ?: withHost.sshUser,
                        sshPort = g.port ?: withHost.sshPort,
                        hostKeys = g.hostKeys.ifEmpty { withHost.hostKeys },
                    )
                } ?: withHost
                c.upsert(server)
                pairedId = server.id
                // When attaching to a chosen entry, the current selection and screen are left
                // alone.
                if (attachTo == null) {
                    c.select(server.id)
                    c.screen = Screen.Home
                }
                // With hold set, the phase stays as it was for the caller to move.
                if (!hold) phase = PairPhase.DONE
                val nav = d.serverName.ifBlank { "this server" }
                message = if (d.role == "admin") "Paired as an admin."
                else "Paired. You see what $nav gives you."
                issue.remove(server.id)
                if (settle) {
                    // The probe runs on the IO dispatcher and finishes before load starts.
                    withContext(c.p.io) { probe(server) }
                    load(server)
                }
                // This runs after the upsert whether or not settle is set.
                c.joinSameServerEntries(server.id)
            }
        }
        // The mismatch branch has already called steps.fail and returned, so this catches the
        // error branch. It reads the phase as it stands, including a phase set before this call
        // when hold is set.
        if (phase == PairPhase.FAILED) steps.fail()
        return phase != PairPhase.FAILED
    }
}
