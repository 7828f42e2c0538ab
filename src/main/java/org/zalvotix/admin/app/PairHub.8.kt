package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.Links

class PairHub(
    private val controller: Controller,
) {
    /** The last failure message from adding a key, per server id. */
    private val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** A typed code kept as an invite as well, for when it turns out not to be a pairing. */
    private var typedInvite: AppLink.Invite? = null

    /** When a server said it still has to put the key into the unlock step, per server id. */
    val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf()

    suspend fun resetVault(s: Server, id: String, username: String): String? {
        val out = withContext(controller.p.io) {
            onServer(s) { a, k, pin -> api.vaultReset(a, k, id, username, pin) }
        }
        // The people list is reloaded whether the reset worked or failed.
        loadAppPeople(s)
        return when (out) {
            is AppResult.Ok -> null
            is AppResult.Err -> when {
                // Codes the server names are checked before offline, so a known refusal gets its
                // own message.
                out.code == "owner_only" -> "Only an Owner can reset a vault."
                out.code == "nothing_to_reset" -> "They have no vault to reset."
                out.code == "not_a_member" -> "Only another person's vault can be reset."
                out.offline -> "Couldn't reach ${s.name}."
                else -> out.message
            }
        }
    }

    fun setDefaultWay(s: Server, way: String?) {
        val at = controller.servers.indexOfFirst { it.id == s.id }
        if (at < 0) return
        // A trailing slash is dropped, so "host/" and "host" are stored as the same way; null
        // clears the default.
        controller.servers[at] = controller.servers[at].copy(
            defaultWay = way?.trimEnd('/'),
        )
        controller.save()
    }

    /**
     * Add this phone's key to a paired server. Returns null on success, or a message saying
     * what went wrong.
     */
    suspend fun addPhoneKey(s: Server): String? {
        val paired = s.paired ?: return "This server isn't paired with this phone."
        // Members are refused here, before any key is made or read.
        if (paired.isMember) return "Only the owner's devices can add a key. Ask the owner."
        val publicKey = withContext(controller.p.io) {
            controller.enroll.devicePublic(true)
        } ?: return "This phone couldn't make or read its key."
        return when (val out = withContext(controller.p.io) { addPhoneKeyRequest(s, publicKey) }) {
            is AppResult.Ok -> {
                val at = controller.servers.indexOfFirst { it.id == s.id }
                // The server may have been removed while the request ran; then nothing is saved,
                // but the key is still recorded.
                if (at >= 0) {
                    controller.servers[at].paired?.let {
                        // A field the server left out keeps its earlier value.
                        controller.servers[at] = controller.servers[at].copy(
                            paired = it.copy(
                                diskUnlock = out.value.diskUnlock ?: it.diskUnlock,
                                keyInUnlock = out.value.keyInUnlock ?: it.keyInUnlock,
                            ),
                        )
                        controller.save()
                    }
                }
                // Note when the key still has to reach the unlock step; clear it once it is there.
                if (out.value.unlockPending) {
                    // If the reply shows neither flag, any earlier note is left as it was.
                    unlockPending[s.id] = controller.p.now()
                } else if (out.value.keyInUnlock == true) {
                    unlockPending.remove(s.id)
                }
                // The server holds the key now; record it.
                controller.enroll.recordKey(s, publicKey)
                // Reach the server again now.
                controller.tryAgain(s)
                null
            }
            is AppResult.Err -> {
                // Only failures the server reported are kept in sshKeyFailed; offline ones are
                // not.
                if (out.offline) "Couldn't reach ${s.name}."
                else { sshKeyFailed[s.id] = out.message; out.message }
            }
        }
    }

    // ---- pairing ----

    /**
     * Read whatever the user pasted and decide what to do with it.
     * [address] is only used when [text] is not a whole link, as a typed address for the code.
     */
    fun accept(text: String, address: String = "") {
        // State from an earlier attempt is cleared first, so an old failure doesn't show.
        message = ""
        steps = JoinSteps()
        val parsed = Links.parse(text)
        // A bare code needs the typed address.
        val link = parsed ?: if (address.isNotBlank()) Links.typed(address, text) else null
        // A typed code may also be an invite; keep it as one.
        typedInvite = (link as? AppLink.Pair)?.takeIf { parsed == null }?.let {
            // This is null for a pasted link or anything that isn't a pairing.
            AppLink.Invite(it.serverId, it.name, it.code, it.expires, it.addresses, it.pins)
        }
        when {
            link == null -> {
                phase = PairPhase.FAILED
                message = if (address.isBlank())
                    "That isn't a ZalvoTix link. Paste the whole link, or type the server's address and the code."
                else "The address or the code doesn't look right. The code is twelve letters and numbers, like ABCD-EFGH-JKMN."
            }
            // Expiry is checked before any kind of link is acted on.
            link.expired(controller.p.now()) -> {
                phase = PairPhase.FAILED
                message = "That code ran out of time (they last ten minutes). Make a new one on the server."
            }
            link is AppLink.Pair -> pair(link)
            link is AppLink.Invite -> invite(link)
            link is AppLink.Backup -> backup(link)
            link is AppLink.Join -> {
                // A join only stores the link and goes idle; nothing is sent yet.
                pendingJoin = link
                phase = PairPhase.IDLE
            }
        }
    }

    /**
     * Try the given ways to a server and name the ones that answer.
     */
    suspend fun answering(s: Server, ways: List<String>): Set<String> =
        probe(s, ways).filterValues { it == WayState.UP }.keys
}
