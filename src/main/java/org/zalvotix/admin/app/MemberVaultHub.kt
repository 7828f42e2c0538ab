package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.MemberVault

/**
 * Keeps each member server's LibreVault side up to date: is one offered, is it made,
 * is anything wrong. Learns it from the server itself.
 *
 * States: none (nothing made yet), pending (being made), ready, resetting, and
 * failed → retry.
 */
internal class MemberVaultHub(private val c: Controller) {
    /** What each member server's LibreVault offer looks like, server id → that offer. */
    val info = mutableStateMapOf<String, MemberVault>()

    /** Server id → a line in words about what went wrong with the vault there. */
    val problem = mutableStateMapOf<String, String>()

    private val looked = HashMap<String, Long>()
    private val busy = HashSet<String>()
    private val pendingSince = HashMap<String, Long>()
    private val retryWanted = HashSet<String>()
    internal var pollMs = 4_000L
    internal var restMs = 10 * 60_000L

    /**
     * The login email LibreVault offers on [s] to sign up with, or "" when there is
     * nothing to sign up for (a failed vault only after [retry]).
     */
    fun offered(s: Server): String {
        val v = info[s.id]?.takeIf { it.available && it.email.isNotBlank() } ?: return ""
        if (v.state == "none") return v.email
        // A failed vault is offered again only after the user asks for a retry.
        if (v.state == "failed" && s.id in retryWanted) return v.email
        return ""
    }

    /** LibreVault on [s]'s own private address, or "" when it isn't serving one there. */
    fun addressOf(s: Server): String {
        val url = info[s.id]?.takeIf { it.available }?.vaultUrl.orEmpty()
        return if (PRIVATE_URL.matches(url)) url else ""
    }

    /** The login the server made for this user ("" until it has). */
    fun accountOf(s: Server): String =
        info[s.id]?.takeIf { it.available && it.state == "ready" }?.email.orEmpty()

    /** True once this user has asked the server to reset their vault. */
    fun asked(s: Server): Boolean = info[s.id]?.takeIf { it.available }?.asked == true

    /**
     * Asks [s] to reset this user's vault. Strictly one's own servers. The server
     * refuses while a reset is in hand and while there is nothing to reset — both are
     * reported as done. Returns a line in words for the surface, or `null`.
     */
    suspend fun askReset(s: Server): String? {
        if (!isMember(s)) return "That isn't your server."
        // If this look fails, info stays empty and the caller is told it isn't set up.
        if (info[s.id] == null) refresh(s)
        val v = info[s.id]?.takeIf { it.available } ?: return "LibreVault isn't set up on ${s.name}."
        if (v.asked || v.state == "resetting") return null
        // In none or pending there is nothing to reset, so the server is not asked.
        if (v.state != "ready" && v.state != "failed") return null
        val out = withContext(c.p.io) {
            c.pair.onServerPublic(s) { a, k, pin -> c.pair.api.vaultAskReset(a, k, pin) }
        }
        when (out) {
            is AppResult.Ok -> {}
            is AppResult.Err -> return when (out.code) {
                // Its answer — the reset is in hand, or there is nothing to reset.
                "resetting", "nothing_to_reset" -> null
                // A server that doesn't know the endpoint yet.
                else -> if (out.status == 404 || out.code == "not_found")
                    "${s.name} is too old to be asked. Ask its owner to reset your vault."
                else if (out.offline) "${s.name} didn't answer. Try again in a moment." else out.message
            }
        }
        withContext(c.p.uiDispatcher) {
            // asked is set locally so the surface shows it before the next refresh. The other
            // fields are kept from the last reply.
            info[s.id] = MemberVault(v.available, v.email, v.state, v.vaultUrl, true)
        }
        c.p.log("member vault: reset asked of ${s.name}")
        return null
    }

    /** LibreVault's state on [s], or "" when unknown. */
    fun stateOf(s: Server): String = info[s.id]?.takeIf { it.available }?.state.orEmpty()

    /**
     * An unpaired server is never a member.
     */
    private fun isMember(s: Server): Boolean = s.paired?.isMember ?: false

    suspend fun refresh(s: Server) {
        if (!isMember(s)) return
        val out = withContext(c.p.io) {
            c.pair.onServerPublic(s) { a, k, pin -> c.pair.api.vault(a, k, pin) }
        }
        // This is stamped even when the call fails, so a failed look waits a full interval before
        // tick tries again.
        looked[s.id] = c.p.now()
        // A failed reply leaves info and problem as they were.
        val reply = (out as? AppResult.Ok)?.value ?: return
        withContext(c.p.uiDispatcher) {
            info[s.id] = reply
            when (reply.state) {
                "failed" -> { problem[s.id] = "The server couldn't finish making your vault."; pendingSince.remove(s.id) }
                "pending" -> pendingSince.putIfAbsent(s.id, c.p.now())
                "ready" -> { problem.remove(s.id); retryWanted.remove(s.id); pendingSince.remove(s.id) }
                else -> pendingSince.remove(s.id)
            }
        }
    }

    /**
     * Turns the server's sign-up into a vault. Talks to the server itself and trusts no
     * sign-up that is not for this user. Returns a line in words for the surface, or
     * `null` on success.
     */
    suspend fun register(s: Server, signup: String): String? {
        if (!isMember(s)) return "That isn't your server."
        if (info[s.id] == null) refresh(s)
        val v = info[s.id]?.takeIf { it.available && it.email.isNotBlank() }
            ?: return "LibreVault isn't set up on ${s.name}."
        if (v.state == "ready") return "Your vault on ${s.name} is already made."
        // The sign-up is checked before the pending early return, so only a matching sign-up gets
        // null there.
        if (!VaultLinkSignup.forEmail(signup, v.email)) return "That sign-up isn't for your vault on ${s.name}."
        if (v.state == "pending") return null
        val body = try {
            appJson.parseToJsonElement(signup) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return "The sign-up wasn't understood."
        val out = withContext(c.p.io) {
            c.pair.onServerPublic(s) { a, k, pin -> c.pair.api.vaultRegister(a, k, body, pin) }
        }
        return withContext(c.p.uiDispatcher) {
            when (out) {
                is AppResult.Ok -> {
                    info[s.id] = MemberVault(true, v.email, "pending"); problem.remove(s.id)
                    // These stamps make tick poll at pollMs from now, while the server makes the
                    // vault.
                    retryWanted.remove(s.id); pendingSince[s.id] = c.p.now(); looked[s.id] = c.p.now()
                    null
                }
                is AppResult.Err -> when (out.code) {
                    "already_made" -> { info[s.id] = MemberVault(true, v.email, "ready", v.vaultUrl); problem.remove(s.id); null }
                    else -> (if (out.offline) "${s.name} didn't answer. Try again in a moment." else out.message)
                        .also { problem[s.id] = it; c.p.log("member vault: ${out.code}") }
                }
            }
        }
    }

    fun retry(s: Server) { retryWanted.add(s.id); problem.remove(s.id); c.connectLibreVault() }

    fun tick() {
        if (c.demo) return
        val now = c.p.now()
        for (s in c.servers) {
            if (!isMember(s) || s.id in busy) continue
            if (c.reach[s.id] != Reach.ONLINE) continue
            val last = looked[s.id]
            // A vault being made is polled often, slower after two minutes; otherwise rarely.
            val every = if (info[s.id]?.state == "pending") {
                // With the default pollMs, a vault pending over two minutes is polled every 16 s
                // instead of every 4 s. A missing start time counts as just started.
                if (now - (pendingSince[s.id] ?: now) > 120_000) pollMs * 4 else pollMs
            } else restMs
            // A server never looked at is refreshed on the first tick.
            if (last != null && now - last < every) continue
            busy.add(s.id)
            // busy stops overlapping refreshes of one server. Clearing it in finally keeps a
            // throwing refresh from blocking that server for good.
            c.scope.launch { try { refresh(s) } finally { busy.remove(s.id) } }
        }
    }

    private companion object {
        /** An http(s) address with a port on a private or carrier-grade NAT network. */
        val PRIVATE_URL = Regex("https?://(10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|192\\.168\\.\\d{1,3}\\.\\d{1,3}|172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3}|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d{1,3}\\.\\d{1,3}):\\d{1,5}")
    }
}
