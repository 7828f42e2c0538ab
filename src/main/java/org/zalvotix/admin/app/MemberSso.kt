package org.zalvotix.admin.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.web.FillLookup
import org.zalvotix.admin.web.FillPage

/**
 * Signs a member in at the Authelia portal of a paired server with the
 * password they used at its panel, keeps that password in LibreVault, and
 * sets up the second step with a code key kept next to it.
 */
class MemberSso(
    private val c: Controller,
) {
    fun itemName(s: Server): String = "${s.name} sign-in"

    /**
     * Keyed by the paired server's id when it has one, else by the local id.
     */
    fun itemId(s: Server): String =
        "lp-sign-in:${s.paired?.serverId ?: s.id}"

    /**
     * The https addresses of this server's tiles and its published panel
     * hosts, without repeats.
     */
    fun startsFor(s: Server): List<String> {
        val known = c.pair.tiles[s.id].orEmpty().mapNotNull { it.address }
            .filter { it.startsWith("https://") }
        // Tiles are kept only if they are already https; panel hosts are given the prefix.
        val named = (s.paired?.panelHosts ?: emptyList()).map { "https://$it" }
        // distinct keeps the first of each, so tile addresses are tried before panel hosts.
        return (known + named).distinct()
    }

    /**
     * After the panel password: signs in at Authelia, keeps the password in
     * the vault and, if it was kept, sets up the second step.
     *
     * Nothing happens for a server that isn't paired.
     */
    fun afterPassword(s: Server, password: String, first: Boolean = false): Job? {
        if (s.paired == null) return null
        return c.scope.launch(c.p.io) {
            // A failed sign-in does not stop the vault save, which can still use a gate stored
            // earlier.
            runCatching { signIn(s, password) }
                .onFailure { c.p.log("sso: ${it::class.simpleName}") }
            val kept = runCatching { keepInVault(s, password) }
                .onFailure { c.p.log("sso vault: ${it::class.simpleName}") }
                .getOrDefault(false)
            // The second step runs only after the vault kept the login, because its key is stored
            // on that same entry.
            if (kept) runCatching { secondStep(s, password) }
                .onFailure { c.p.log("2-step: ${it::class.simpleName}") }
        }
    }

    /** The last sign-in outcome per server id. */
    val last = HashMap<String, SsoOutcome>()

    internal suspend fun signIn(s: Server, password: String): SsoOutcome {
        val user = s.paired?.person.orEmpty()
        val where = AutheliaSignIn(
            opener(s),
            wait, { c.p.log("${s.name} $it") },
            retryMs,
            findGateMs, answerMs,
        )
        // Without any start address, nothing is opened and the outcome is NO_AUTHELIA.
        val outcome = startsFor(s)
            .takeIf { it.isNotEmpty() }
            ?.let { where.run(it, user, password) }
            ?: SsoOutcome.NO_AUTHELIA
        synchronized(last) { last[s.id] = outcome }
        where.gate?.let {
            synchronized(gates) { gates[s.id] = it }
            remember(s, it)
        }
        return outcome
    }

    /** Stores the Authelia address a sign-in ended at on the server's pairing. */
    private fun remember(server: Server, gate: String) {
        // Looks the server up by id in the current list, because the given copy may be out of
        // date.
        val index = c.servers.indexOfFirst { it.id == server.id }
        if (index < 0) return
        val current = c.servers[index]
        val pairing = current.paired ?: return
        // Nothing is written or saved when the address is unchanged.
        if (pairing.autheliaUrl == gate) return
        c.servers[index] = current.copy(
            paired = pairing.copy(autheliaUrl = gate),
        )
        c.save()
    }

    /**
     * Keeps the password as a web login for the server's Authelia address;
     * the pairing is marked as pending while that has not worked.
     */
    internal fun keepInVault(s: Server, password: String): Boolean {
        val user = s.paired?.person.orEmpty()
        // The gate from this session comes first, then the one stored on the pairing. Without
        // either, the pending flag is left as it was.
        val where = synchronized(gates) { gates[s.id] } ?: s.paired?.autheliaUrl ?: return false
        // A blank user is never saved and leaves the pairing marked pending.
        val ok = user.isNotBlank() && c.p.serverSecrets.saveWebLogin(
            itemId(s), itemName(s), where, user, password,
        )
        mark(s, !ok)
        return ok
    }

    /** Records on the pairing whether the vault login still has to be kept. */
    private fun mark(server: Server, pending: Boolean) {
        val index = c.servers.indexOfFirst { it.id == server.id }
        if (index < 0) return
        val current = c.servers[index]
        val pairing = current.paired ?: return
        if (pairing.vaultLoginPending == pending) return
        c.servers[index] = current.copy(
            paired = pairing.copy(vaultLoginPending = pending),
        )
        c.save()
    }

    /** Keeps the password in the vault at a later time. */
    fun saveLater(s: Server, password: String): Boolean = keepInVault(s, password)

    /**
     * The sign-in at the Authelia page open in a terminal session, filled from
     * what LibreVault keeps for this server. Null without LibreVault.
     */
    fun gateFor(s: Server, session: TerminalSession, start: String): GateSignIn? {
        val lv = c.p.serverSecrets as? LibreVaultSecrets ?: return null
        val id = s.id
        return GateSignIn(
            object : FillPage {
                override val address: String? get() = session.address
                override fun eval(js: String, then: (String?) -> Unit): Boolean =
                    session.runForResult(js, then)
            },
            start,
            { currentServer(s, id).paired?.person.orEmpty() },
            { currentServer(s, id).paired?.autheliaUrl },
            { portal -> ownSaved(lv, currentServer(s, id), portal) },
            { _, password, gate ->
                val sv = currentServer(s, id)
                // keepInVault reads gates, so the gate must be set before it runs. The pairing is
                // updated in the background.
                synchronized(gates) { gates[sv.id] = gate }
                c.scope.launch { remember(sv, gate) }
                keepInVault(sv, password)
            },
            // Whether a sign-in from the page's return address gets through.
            { user, password, back ->
                setOf(SsoOutcome.SIGNED_IN, SsoOutcome.SECOND_FACTOR).contains(
                    AutheliaSignIn(
                        opener(currentServer(s, id)),
                        wait, { c.p.log("${s.name} $it") },
                        listOf(0L),
                        findGateMs, answerMs,
                    ).run(listOf(back), user, password),
                )
            },
            { work -> c.scope.launch(c.p.io) { work() } },
            log = { c.p.log("${s.name} $it") },
            kept = {
                c.scope.launch {
                    c.say("Your sign-in to ${s.name} is kept in LibreVault: it won't be asked for again")
                }
                ensureSecondStepSoon(currentServer(s, id), force = true)
            },
            code = { portal -> ownCode(lv, currentServer(s, id), portal) },
            onGate = { ensureSecondStepSoon(currentServer(s, id)) },
        )
    }

    /** The user name and password kept for this server at the portal, if any. */
    internal fun ownSaved(
        lv: LibreVaultSecrets, s: Server, portal: String,
    ): Pair<String, String>? {
        val person = s.paired?.person.orEmpty()
        if (person.isBlank()) return null
        val hosts = c.ownServerHosts()
        val found = lv.webLogins(portal, hosts)
            .let { it as? FillLookup.Matches }?.logins.orEmpty()
        // This server's own entry first, else one for the same person.
        val itemId = itemId(s)
        // This server's own item comes first, then any entry whose user matches without regard to
        // case.
        val entry = found.find { it.id == itemId }
            ?: found.find { it.username.equals(person, ignoreCase = true) }
            ?: return null
        val fill = lv.webCredentials(portal, entry.id, hosts)
            ?: return null
        // A blank user name or an empty password counts as nothing saved.
        return if (fill.username.isNotBlank() && fill.password.isNotEmpty()) fill.username to fill.password
        else null
    }

    /** The current code of the entry kept for this server, if it holds one. */
    internal fun ownCode(
        lv: LibreVaultSecrets, s: Server, portal: String,
    ): String? {
        val person = s.paired?.person.orEmpty()
        if (person.isBlank()) return null
        val hosts = c.ownServerHosts()
        val found = lv.webLogins(portal, hosts)
            .let { it as? FillLookup.Matches }?.logins.orEmpty()
        val itemId = itemId(s)
        val entry = found.find { it.id == itemId }
            ?: found.find { it.username.equals(person, ignoreCase = true) }
            ?: return null
        if (!entry.hasCode) return null
        val code = lv.webCode(portal, entry.id, hosts) ?: return null
        // A code is six to eight digits; anything else the entry holds is not one.
        return code.takeIf { it.length in 6..8 && it.all(Char::isDigit) }
    }

    /** The last second-step outcome per server id. */
    val stepLast = HashMap<String, String>()

    private val stepBusy = HashSet<String>()
    private val stepAt = HashMap<String, Long>()

    internal var stepPollMs: Long = 2_000L
    internal var stepWaitMs: Long = 90_000L
    /**
     * Twenty random bytes give a 32-character key.
     */
    internal var newKey: () -> String = { base32(c.p.crypto.randomBytes(20)) }

    /** The server as the list holds it now, or as it was given. */
    private fun currentServer(server: Server, id: String): Server =
        c.servers.find { it.id == id } ?: server

    /**
     * Runs the second step in the background, unless it is running for this
     * server already or started less than [STEP_EVERY_MS] ago; [force] skips
     * the time check.
     */
    fun ensureSecondStepSoon(s: Server, force: Boolean = false) {
        val now = c.p.now()
        // The check and the new start time are set under one lock, so two callers cannot both
        // pass. Busy is only read here; a launch that still races is answered "busy" by
        // secondStep.
        synchronized(stepBusy) {
            if (s.id in stepBusy) return
            // The default is half of Long.MIN_VALUE so that subtracting it from now cannot
            // overflow, and a server with no earlier start always passes.
            if (!force && now - stepAt.getOrElse(s.id) { Long.MIN_VALUE / 2 } < STEP_EVERY_MS)
                return
            stepAt[s.id] = now
        }
        c.scope.launch(c.p.io) {
            runCatching { secondStep(s, password = null) }
                .onFailure { c.p.log("2-step: ${it::class.simpleName}") }
        }
    }

    internal suspend fun secondStep(s: Server, password: String?): String {
        synchronized(stepBusy) {
            // add is false when the server is already running. The finally below frees it again
            // even when the run throws or is cancelled.
            if (!stepBusy.add(s.id)) return "busy"
        }
        return try {
            val outcome = secondStepRun(s, password)
            synchronized(stepLast) { stepLast[s.id] = outcome }
            c.p.log("${s.name} 2-step: $outcome")
            outcome
        } finally {
            synchronized(stepBusy) { stepBusy.remove(s.id) }
        }
    }

    private suspend fun secondStepRun(server: Server, given: String?): String {
        val pairing = server.paired ?: return "not-paired"
        val person = pairing.person.takeIf { it.isNotBlank() } ?: return "no-person"
        val gate = synchronized(gates) { gates[server.id] } ?: pairing.autheliaUrl ?: return "no-gate"
        val state = c.pair.onServerPublic(server) { a, k, p ->
            c.pair.api.secondStep(a, k, p)
        }.let { (it as? AppResult.Ok)?.value } ?: return "unknown"
        if (!state.wanted) return "off"
        // Only "none" and "failed" start a new key. Any other state is returned as it is, and
        // nothing is kept or sent.
        if (state.state !in setOf("none", "failed")) return state.state
        // Uses the given password, else the one LibreVault keeps, else waits for one.
        val password = given ?: (c.p.serverSecrets as? LibreVaultSecrets)
            ?.let { ownSaved(it, server, gate)?.second }
            ?: return "waiting"
        // If the vault does not keep the key, the step ends before sending, so the server is never
        // given a key the vault failed to keep.
        val key = newKey()
        // The key is kept before it is sent.
        if (!c.p.serverSecrets.saveWebLogin(
                itemId(server), itemName(server), gate,
                person, password, otpauth(server, person, key),
            )
        ) return "kept-nothing"
        val sent = c.pair.onServerPublic(server) { a, k, p ->
            c.pair.api.secondStepSet(a, k, key, pin = p)
        }
        if (sent is AppResult.Err) {
            clearKey(server, gate, person, password)
            return "failed"
        }
        var waited = 0L
        while (waited < stepWaitMs) {
            wait(stepPollMs)
            waited += stepPollMs
            val now = c.pair.onServerPublic(server) { a, k, p ->
                c.pair.api.secondStep(a, k, p)
            }.let { (it as? AppResult.Ok)?.value } ?: continue
            when (now.state) {
                "ready" -> return "ready"
                // Any other final state takes the kept key back.
                "failed", "off", "own", "none" -> {
                    clearKey(server, gate, person, password)
                    return now.state
                }
            }
        }
        return "pending"
    }

    /** Asks the vault to clear the code key kept for this server. */
    private fun clearKey(server: Server, gate: String, person: String, password: String) {
        // A failure to clear is ignored, so the step's own outcome is still returned.
        runCatching {
            c.p.serverSecrets.saveWebLogin(
                itemId(server), itemName(server), gate,
                person, password, "clear",
            )
        }
    }

    /**
     * The authenticator address: base32 key, SHA1, six digits, thirty seconds.
     */
    internal fun otpauth(s: Server, person: String, key: String): String {
        val issuer = s.name.ifBlank { "ZalvoTix" }
        // Keeps ASCII letters and digits and "-._~", and percent-encodes every other UTF-8 byte,
        // so "a b" becomes "a%20b".
        fun enc(v: String) = v.encodeToByteArray().joinToString("") { b ->
            val ch = b.toInt() and 0xFF
            if (ch.toChar().isLetterOrDigit() && ch < 128 || ch.toChar() in "-._~") "${ch.toChar()}"
            else "%" + ch.toString(16).uppercase().padStart(2, '0')
        }
        // The issuer goes both in the label and in the issuer parameter.
        return "otpauth://totp/${enc(issuer)}:${enc(person)}" +
            "?secret=$key&issuer=${enc(issuer)}&algorithm=SHA1&digits=6&period=30"
    }

    internal var opener: (Server) -> SsoOpener = { server ->
        SsoOpener { address -> c.openSsoPage(server, address) }
    }
    internal var wait: suspend (Long) -> Unit = { delay(it) }
    internal var retryMs: List<Long> = listOf(0L, 2_500L, 4_500L)
    internal var findGateMs: Long = 15_000L
    internal var answerMs: Long = 10_000L
    private val gates = HashMap<String, String>()

    companion object {
        /** How long after a second step started it is not started again without force. */
        const val STEP_EVERY_MS = 10L * 60_000L

        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /** Base32 without padding. */
        fun base32(bytes: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                // Only the lowest `bits` bits of buffer are ever read, and bits stays below 13, so
                // the higher bits running past Int do not matter.
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    out.append(B32[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            // Leftover bits are padded with zeros on the right. One byte gives 8 bits: one
            // character from the top 5 bits, then the last 3 shifted up, so two characters. Twenty
            // bytes give 160 bits, exactly 32 characters, with nothing left over.
            if (bits > 0) out.append(B32[(buffer shl (5 - bits)) and 31])
            return out.toString()
        }
    }
}
