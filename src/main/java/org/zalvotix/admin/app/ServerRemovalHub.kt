package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.PendingCleanup
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.ui.ServerAppIcons

/**
 * The removal of a paired server: the checklist, the cleanup notes that finish
 * later, and the vault's forget list (which survives a locked vault).
 */
class ServerRemovalHub(internal val c: Controller) {
    // ---- the removal: every step of it shown in the report --------------------

    /// The server being removed, its name for the checklist, and what happened.
    var serverId by mutableStateOf("")
    var serverName by mutableStateOf("")
    var outcome by mutableStateOf(RemoveOutcome.WORKING)
    var message by mutableStateOf("")
    var active by mutableStateOf(false)
    val steps = mutableStateListOf<RemoveStep>()
    private var server: Server? = null
    private val MOVED_NOTE = "Not needed \u00b7 the server moved"
    /// How often the vault has failed to forget each server.
    private val vaultTries = HashMap<String, Int>()
    private val VAULT_TRIES = 5
    /// Two weeks: a note older than this is dropped.
    private val NOTE_LIFE_MS = 1_209_600_000L
    /**
     * At 0 the first tick with notes tries at once.
     */
    private var lastTry = 0L
    internal var trying = false

    /// Start removing a server: build the checklist of what there is to do and
    /// run it. The server's side comes first, then everything this device itself
    /// held.
    fun start(s: Server) {
        // A removal already running is never re-run by a stray double tap.
        if (active && outcome == RemoveOutcome.WORKING) return
        server = s
        serverId = s.id
        serverName = s.name
        message = ""
        outcome = RemoveOutcome.WORKING
        active = true
        steps.clear()

        // Notes kept for servers that have since moved are dropped first.
        c.settings.pendingCleanups
            .filter { movedAway(it.server, it.deviceId) }
            .forEach { dropNote(it.server) }

        // Only the steps that apply to this server. There is always a last step:
        // the forgetting.
        if (s.paired != null) steps += RemoveStep("signout", "Sign this device out of ${s.name}")
        if (s.libreAccess) steps += RemoveStep("revoke", "Take this device's key off ${s.name}")
        if (hasNetwork(s)) steps += RemoveStep("network", "Take ${s.name}'s private network off this device")
        steps += RemoveStep("forget", "Forget ${s.name} on this computer")
        c.screen = Screen.RemoveServer(s.id)
        // Hold the server's network while the removal runs.
        c.networks.holdForRemoval(s.id)
        run(s, fromStep = 0, anyway = false)
    }

    /// Step out of a finished removal's screen.
    fun leave() {
        // A running removal cannot be left; only a finished one clears its checklist.
        if (outcome != RemoveOutcome.WORKING) { active = false; steps.clear() }
    }

    /// Try the remote steps again after the removal stopped to ask.
    fun retry() {
        val s = server ?: return
        // Only a run that stopped to ask can be retried. Steps already DONE stay DONE and are
        // passed over.
        if (outcome != RemoveOutcome.ASK) return
        outcome = RemoveOutcome.WORKING
        run(s, fromStep = 0, anyway = false)
    }

    /// Remove the server anyway: remote steps that fail are left for later.
    fun removeAnyway() {
        val s = server ?: return
        if (outcome != RemoveOutcome.ASK) return
        outcome = RemoveOutcome.WORKING
        run(s, fromStep = 0, anyway = true)
    }
    fun cancel() {
        if (outcome == RemoveOutcome.ASK) {
            // Releases the network hold taken in start, since no removal follows.
            c.networks.releaseAfterRemoval(serverId)
            active = false; steps.clear(); c.goBack()
        }

    }

    /// Whether the checklist has a network step to show: this device has a
    /// private-network peer from that server.
    private fun hasNetwork(s: Server): Boolean = runCatching {
        // A failure reading the network counts as having no network step.
        c.networks.me()?.peers?.any { it.serverId == s.id } == true
    }.getOrDefault(false)

    /// Run the checklist. A step already DONE (a retry) is not run again. A failed
    /// remote step stops and asks; with `anyway` it is skipped and left for later.
    private fun run(s: Server, fromStep: Int, anyway: Boolean) {
        c.scope.launch {
            var leftOver = false    // a remote step was not completed:
            // a cleanup note is kept
            var sent = false        // a remote step was SENT without an answer:
            // a note to CONFIRM, not one to do
            // --- 1. the server itself signs this device out --------------------------
            steps.firstOrNull { it.id == "signout" }?.let { st ->
                if (st.state != RemoveStep.State.DONE) {
                    st.state = RemoveStep.State.WORKING; st.note = ""
                    // The signout step is only added when `s.paired` is non-null, so this cannot
                    // fail here.
                    val p = s.paired!!
                    // If another saved server now answers at this address, the
                    // server moved and there is nothing to sign out of.
                    val peekState = peek(s)
                    // A moved server's step is skipped and its old note dropped, because a
                    // sign-out at that address would reach another saved server.
                    if (movedAway(s, p.deviceId) || peekState == Peek.OTHER) {
                        st.state = RemoveStep.State.SKIPPED
                        st.note = MOVED_NOTE
                        dropNote(s)
                    } else {
                        val r = withContext(c.p.io) {
                            runCatching { c.pair.signOutDevice(s, p.deviceId) }.getOrNull()
                        }
                        when {
                            r is AppResult.Ok<*> -> {
                                st.state = RemoveStep.State.DONE; st.note = "Signed out"
                            }

                            // The server answered that this device is already gone.
                            r is AppResult.Err && !r.offline &&
                                    (r.code == "device_revoked" || r.code == "no_key" || r.code == "not_found") -> {
                                // These codes count as done: the server no longer knows this
                                // device, which is what the step wanted.
                                st.state = RemoveStep.State.DONE; st.note = "Already signed out"
                            }

                            // Refused, or no answer while the address did not answer
                            // as this server: stop and ask, or leave it for later.
                            (r != null && (r !is AppResult.Err || !r.offline)) || peekState != Peek.SAME -> {
                                // Reached when the server answered with a refusal, or when no
                                // answer came and the peek got no answer either; OTHER was already
                                // skipped above. Without `anyway` the run stops before step 4, so
                                // the server is still saved for a retry or cancel.
                                if (!anyway) {
                                    st.state = RemoveStep.State.FAILED
                                    st.note = if (r == null || (r is AppResult.Err && r.offline))
                                        "${s.name} did not answer" else
                                        (r as? AppResult.Err)?.message ?: "It did not sign this device out"
                                    message = "${s.name} ${if (r == null || (r is AppResult.Err && r.offline))
                                        "did not answer, so this device could not be signed out of it."
                                    else "would not sign this device out (${st.note})."} Nothing has been changed yet."
                                    outcome = RemoveOutcome.ASK
                                    // Nothing local has been forgotten yet, since step 4 never
                                    // runs after this return, which is why the message can say
                                    // nothing has been changed.
                                    return@launch
                                }
                                leftOver = true; st.state = RemoveStep.State.SKIPPED; st.note = "Left for later"
                            }

                            // No answer, but the peek found this same server at the
                            // address: the request went out and the private network
                            // dropped before the reply.
                            else -> {
                                // The peek saw this same server at the address, so the request
                                // most likely arrived. It is marked DONE but `sent` still keeps a
                                // note, so a later sign-out confirms it.
                                sent = true
                                st.state = RemoveStep.State.DONE
                                st.note = "Sent \u00b7 ${s.name} dropped the private network before it answered"
                            }
                        }
                    }
                }
            }

            // --- 2. the server takes this device's SSH key off -----------------------
            steps.firstOrNull { it.id == "revoke" }?.let { st ->
                if (st.state != RemoveStep.State.DONE && st.state != RemoveStep.State.SKIPPED) {
                    // SKIPPED is not tried again: without `anyway` it only comes from KEPT, and
                    // asking again would get the same answer.
                    st.state = RemoveStep.State.WORKING; st.note = ""
                    when (c.access.revoke(s)) {
                        AccessRevoke.DONE -> {
                            st.state = RemoveStep.State.DONE; st.note = "Key removed"
                        }

                        AccessRevoke.GONE -> {
                            st.state = RemoveStep.State.DONE; st.note = "Already gone"
                        }

                        AccessRevoke.KEPT -> {
                            // KEPT is not a failure, so the removal goes on without setting
                            // `leftOver`.
                            st.state = RemoveStep.State.SKIPPED; st.note = "Kept: it is the only key that signs in"
                        }

                        else -> {
                            if (!anyway) {
                                st.state = RemoveStep.State.FAILED
                                st.note = "${s.name} did not answer"
                                message = "${s.name} did not answer, so this device's key could not be taken off it. Nothing has been changed yet."
                                outcome = RemoveOutcome.ASK
                                return@launch
                            }
                            leftOver = true; st.state = RemoveStep.State.SKIPPED; st.note = "Left for later"
                        }
                    }
                }
            }

            // --- 3. this device leaves that server's private network ------------------
            steps.firstOrNull { it.id == "network" }?.let { st ->
                st.state = RemoveStep.State.WORKING
                removeNetwork(s)
                st.state = RemoveStep.State.DONE; st.note = "Removed"
            }
            // Without a network step, the hold taken in start is released here.
            if (steps.none { it.id == "network" }) c.networks.releaseAfterRemoval(s.id)

            // --- 4. everything this device itself kept, forgotten now that the
            // server has had its say -------------------------------------------------
            val forget = steps.firstOrNull { it.id == "forget" }
            forget?.state = RemoveStep.State.WORKING
            // A note is kept for whatever was left for later or only sent.
            if (leftOver || sent) keepNote(s)
            // Order matters here. The note is kept first, and the pairing key is forgotten now
            // only when no note needs it; otherwise finishNote or an expiry in tick forgets it.
            // With a key revoke left for later, forgetLocal is held back too and runs from
            // finishNote after the revoke, or from tick when the note expires.
            val p = s.paired
            // The pairing key is forgotten now only when nothing was left or
            // merely sent; otherwise the note finishes it later.
            if (p != null && !leftOver && !sent) c.pair.forgetKeyFor(p.serverId, s)
            // A server whose key revoke was left for later keeps the local key
            // until the note finishes.
            if (!(s.libreAccess && leftOver)) forgetLocal(s)
            // Its icon goes too.
            ServerAppIcons.forget(s.id)
            // The server leaves the saved list only after everything it owned here was forgotten.
            c.remove(s)
            forget?.state = RemoveStep.State.DONE

            message = when {
                leftOver && s.libreAccess ->
                    "${s.name} was removed. When it answers, this device's key comes off."

                leftOver ->
                    "${s.name} was removed here, but it did not answer. Still on ${s.name}: this device's sign-in, with the SSH key and private-network connection it gave this device. Nothing else on it was touched. ${Brand.name} keeps a note and finishes this the next time ${s.name} answers."

                else -> "${s.name} was removed." + if (p != null)
                    " This device was signed out of it, so its SSH key and private-network connection for this device are gone from the server too." else ""
            }
            // A sign-out that was only sent still ends as DONE; its note is confirmed later by
            // tick.
            outcome = if (leftOver) RemoveOutcome.DONE_LEFT else RemoveOutcome.DONE
        }
    }


    /// Forget what this device holds for one server: its SSH key, its stored
    /// secrets, and its keys in the vault. Each is tried on its own, so a failure
    /// of one does not skip the rest.
    internal fun forgetLocal(s: Server) {
        // Each forget is caught on its own, so one failure does not skip the rest.
        runCatching { c.keys.forget(s) }
        for (kind in listOf(SecretKind.DISK_PASSWORD, SecretKind.ROOT_PASSWORD, SecretKind.COMPANY_KEY))
            runCatching { c.secrets.remove(kind, s.id) }
        // Bumped once after the removals, even when some of them failed.
        c.secretsRev++
        (c.p.serverSecrets as? LibreVaultSecrets)?.let { vault ->
            // A vault that could not forget the server now is told later.
            val told = runCatching { vault.forgetServer(s.id) }.getOrDefault(false)
            // `distinct` keeps the list free of duplicates when the same server fails more than
            // once.
            if (!told) c.updateSettings(c.settings.copy(
                vaultForgetPending = (c.settings.vaultForgetPending + s.id).distinct()
            ))
        }
    }

    private fun removeNetwork(s: Server) {
        val me = c.networks.me() ?: return
        // Only this device's own entry loses its peers from `s`; other devices are left as they
        // are.
        val devices = c.settings.vpnDevices.map { d ->
            if (d.id == me.id) d.copy(peers = d.peers.filter { it.serverId != s.id }) else d
        }
        c.updateSettings(c.settings.copy(vpnDevices = devices))
        // Releases the hold taken in start.
        c.networks.releaseAfterRemoval(s.id)
        c.networks.rev++
        runCatching { c.networks.sync() }
    }

    /// Ask the address what is there now, by the ids it returns. If they belong to
    /// another saved server, the server moved.
    private suspend fun peek(s: Server): Peek {
        val r = withContext(c.p.io) {
            runCatching {
                c.pair.onServerPublic(s) { api, h, p -> c.pair.api.capabilities(api, h, p) }
            }.getOrNull()
        }
        // Any failure, thrown or returned, is NONE, and NONE is never read as a move.
        val caps = (r as? AppResult.Ok)?.value
            ?: return Peek.NONE
        // Blank ids are dropped so an empty id never matches another server.
        val ids = (listOf(caps.serverId) + caps.formerIds).filter { it.isNotBlank() }.toSet()
        val other = c.servers.any { o ->
            o.id != s.id && o.paired?.let { p -> p.serverId in ids || p.formerIds.any { it in ids } } == true
        }
        return if (other) Peek.OTHER else Peek.SAME
    }

    /// Whether a server has moved: another saved server carries one of its ids, or
    /// a recorded move carried one of its ids (or the given device id) away.
    internal fun movedAway(s: Server, deviceId: String): Boolean {
        // An unpaired server has no ids to compare, so it never counts as moved.
        val p = s.paired ?: return false
        // The server's id and every id it has had.
        val mine = (listOf(p.serverId) + p.formerIds).filter { it.isNotBlank() }.toSet()
        // Another saved server is paired under one of those ids.
        val otherHasMine = c.servers.any { o ->
            o.id != s.id && o.paired?.let { q ->
                q.serverId in mine || q.formerIds.any { it in mine }
            } == true
        }
        // Every id a recorded server move carried or set aside.
        val carried = c.settings.serverMoves.flatMap { m ->
            listOf(m.carriedId, m.asideId) + m.carriedFormer
        }.filter { it.isNotBlank() }.toSet()
        return otherHasMine || mine.any { it in carried } || deviceId in carried
    }

    private suspend fun answeredByOther(s: Server): Boolean = peek(s) == Peek.OTHER

    /// Drop a pending cleanup note because its server has moved, and say so.
    private fun dropNote(s: Server) {
        // Returns early so no message is shown when there was no note.
        if (c.settings.pendingCleanups.none { it.server.id == s.id }) return
        c.updateSettings(c.settings.copy(
            pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id }))
        c.say("The sign-out left for ${s.name} was dropped, because that server moved and its old " +
                "address now reaches the new one.")
    }


    /// What a peek learned. OTHER: the address answers as another saved server.
    /// SAME: it answers, and as no other saved server. NONE: no answer.
    private enum class Peek { OTHER, SAME, NONE }

    /// Drop a server's note without the server being reached.
    fun dropPending(s: Server) {
        // Unlike dropNote, this tells the user nothing.
        if (c.settings.pendingCleanups.none { it.server.id == s.id }) return
        c.updateSettings(c.settings.copy(
            pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id }))
    }


    /// Keep a note for what could not be finished now. A server with this device's
    /// key keeps the key's fingerprint; a paired server keeps this device's id.
    private fun keepNote(s: Server) {
        // At most one note per server: an older one for the same id is replaced. A key note stores
        // the key's fingerprint in the `deviceId` field.
        if (s.libreAccess) {
            val fp = c.access.keyFp(s)
            c.updateSettings(c.settings.copy(
                pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id } +
                        PendingCleanup(server = s, deviceId = fp, since = c.p.now())))
        } else {
            val p = s.paired ?: return
            c.updateSettings(c.settings.copy(
                pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id } +
                        PendingCleanup(server = s, deviceId = p.deviceId, since = c.p.now())))
        }
    }

    /// Try to finish one note left for later: take this device's key off the
    /// server, or sign this device out of it. A note whose server moved is
    /// dropped. Returns whether the note is done with.
    suspend fun finishNote(n: PendingCleanup): Boolean {
        val s = n.server
        // A key note skips the moved checks and only the revoke decides. KEPT ends the note, as it
        // does in the removal; any other answer returns false and the note stays.
        if (s.libreAccess) {
            return when (c.access.revoke(s)) {
                AccessRevoke.DONE, AccessRevoke.GONE, AccessRevoke.KEPT -> {
                    forgetLocal(s)
                    c.updateSettings(c.settings.copy(
                        pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id }))
                    c.say("${s.name} answered, and this device's key was taken off it. The removal " +
                            "is finished."); true
                }

                else -> false
            }
        }
        // The moved checks come before any sign-out, so the request never goes to another server
        // at the old address.
        if (movedAway(s, n.deviceId)) { dropNote(s); return true }
        if (answeredByOther(s)) { dropNote(s); return true }
        val r = withContext(c.p.io) {
            runCatching { c.pair.signOutDevice(s, n.deviceId) }.getOrNull()
        }
        // The same codes the removal's sign-out step accepts as done.
        val done = r is AppResult.Ok<*> || (r is AppResult.Err && !r.offline &&
                (r.code == "device_revoked" || r.code == "no_key" || r.code == "not_found"))
        if (!done) return false
        // The pairing key held back when the note was kept is forgotten only now.
        s.paired?.let { c.pair.forgetKeyFor(it.serverId, s) }
        c.updateSettings(c.settings.copy(
            pendingCleanups = c.settings.pendingCleanups.filter { it.server.id != s.id }))
        c.say("${s.name} answered, and this device was signed out of it. The removal is finished.")
        return true
    }

    /// Tell the vault to forget the servers on its forget list, once it is
    /// available. A server it keeps failing to forget is given up on after a few
    /// tries.
    internal fun tellVault() {
        val ids = c.settings.vaultForgetPending
        val vault = c.p.serverSecrets as? LibreVaultSecrets ?: return
        // A locked or unavailable vault returns here without counting a try, so its forget list
        // survives until it opens.
        if (ids.isEmpty() || vault.status != SecretsStatus.AVAILABLE) return
        val told = ids.filter { runCatching { vault.forgetServer(it) }.getOrDefault(false) }
        val remaining = ids.filterNot { it in told }
        // Each failed pass adds one. Tries 1 to 4 keep the id listed, try 5 gives it up. The
        // counts live only in memory.
        val gaveUp = remaining.filter {
            vaultTries.merge(it, 1, Int::plus)!! >= VAULT_TRIES
        }
        val done = (told + gaveUp).toSet()
        if (done.isNotEmpty()) {
            done.forEach { vaultTries.remove(it) }
            // Ids that failed fewer than VAULT_TRIES times stay on the list.
            c.updateSettings(c.settings.copy(vaultForgetPending = ids - done))
        }
    }

    /// Called regularly: tells the vault what to forget, drops notes for moved or
    /// long-silent servers, and tries to finish the rest, every minute, or every
    /// hour once every note is over a day old.
    fun tick() {
        tellVault()
        // Notes for servers that have since moved are dropped.
        c.settings.pendingCleanups.filter { movedAway(it.server, it.deviceId) }.forEach { dropNote(it.server) }
        // A note older than NOTE_LIFE_MS is given up on: what it held is forgotten
        // here and the note is dropped, with a message.
        val now0 = c.p.now()
        // NOTE_LIFE_MS is 14 × 86,400,000 = 1,209,600,000 ms. A note with `since` 0 never expires.
        val expired = c.settings.pendingCleanups.filter {
            it.since > 0 && now0 - it.since > NOTE_LIFE_MS
        }
        if (expired.isNotEmpty()) {
            for (n in expired) {
                n.server.paired?.let { c.pair.forgetKeyFor(it.serverId, n.server) }
                if (n.server.libreAccess) {
                    forgetLocal(n.server)
                }
                // Settings are read again for each note, so each update starts from the one
                // before.
                c.updateSettings(
                    c.settings.copy(
                        pendingCleanups = c.settings.pendingCleanups.filterNot { it.server.id == n.server.id },
                    ),
                )
                c.say("${n.server.name} did not answer for two weeks, so the note about signing this device out of it was dropped.")
            }
        }
        val notes = c.settings.pendingCleanups
        if (notes.isEmpty()) return
        // Not while a try is running or a removal is under way.
        if (trying || (active && outcome == RemoveOutcome.WORKING)) return
        val now = c.p.now()
        // Once every note is over a day old, tries slow to one an hour.
        val all = notes.all { it.since > 0 && now - it.since > 86_400_000L }
        // With notes 2 days and 3 hours old, not every note is past 86,400,000 ms, so tries come
        // every 60,000 ms (a minute). Once both are past a day, tries come every 3,600,000 ms (an
        // hour). A note with `since` 0 keeps the one-minute pace.
        val gap = if (all) 3_600_000L else 60_000L
        if (now - lastTry < gap) return
        // Set before the launch, so a slow try still spaces out the next one.
        lastTry = now
        trying = true
        // `notes` is the list read above; notes added during the try wait for a later tick. Each
        // finished note removes itself, so the results are not needed here.
        c.scope.launch {
            try {
                notes.forEach { finishNote(it) }
            } finally {
                // Cleared in `finally` so a throwing finishNote does not stop every later try.
                trying = false
            }
        }
    }


}
