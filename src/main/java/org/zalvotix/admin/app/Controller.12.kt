/*
 * Keeps an observable list of servers and a reach state per server id, probes servers over TCP to
 * classify them, and schedules retries for those that are unreachable. All the check entry points
 * lead to checkNow, which keeps a counter of running checks so looking() can report whether any
 * check is active. reconnectTick and networkChanged share the reach map, the redo table and the
 * expectedOffline set. reconnectTick keeps one Redo record per unreachable server and launches a
 * quiet check when that record is due.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform

class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
) {
    private val servers = mutableStateListOf<Server>()
    /**
     * Written by checkNow (UNKNOWN for moved servers) and read by reconnectTick and networkChanged
     * to find unreachable servers.
     */
    private val reach = mutableStateMapOf<String, Reach>()

    private var demo: Boolean = false

    private val pair = PairHub(platform, scope)
    /**
     * Ids in this set are skipped by retry scheduling, and reconnectTick drops their redo records.
     */
    private val expectedOffline = HashSet<String>()
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null

    /** Reconnect state per unreachable server id. */
    private val redo = HashMap<String, Redo>()
    /**
     * A value of 0 means no tick has run yet, so the first tick never counts as a wake-up.
     */
    private var lastReconnectTick = 0L
    /**
     * Added to the time of the first retry when a server is first seen unreachable. With 0, that
     * first retry is due at once.
     */
    var reconnectBaseMs = 0L

    /** Number of checks currently running. */
    private val looksRunning = AtomicInteger()

    @Volatile
    private var gating = false

    companion object {
        /**
         * Fails to false on invalid JSON and on JSON that is not an object, such as "[1]", because
         * jsonObject throws for it.
         */
        fun looksLikeZalvoTix(body: String): Boolean =
            try {
                val o = Json.parseToJsonElement(body).jsonObject
                o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
            } catch (e: Exception) {
                false
            }
    }

    /**
     * The pollJob check makes repeated calls do nothing until stopPolling clears it. In demo mode
     * the method returns before any job starts.
     */
    fun startPolling() {
        if (demo) {
            chipsLimitReached = true
            return
        }
        if (pollJob != null) return
        gating = true
        makeParts()
        runCatching { networks.tick() }
        scope.launch { }
        reconnectJob = scope.launch { }
        pollJob = scope.launch { }
    }

    /**
     * Clearing both fields lets a later startPolling start again.
     */
    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        reconnectJob?.cancel()
        reconnectJob = null
    }

    internal fun reconnectTick() {
        if (demo) return
        val now = platform.now()
        // A long gap since the previous tick (e.g. the device slept): retry right away.
        val woke = lastReconnectTick != 0L && now - lastReconnectTick > 15000L
        lastReconnectTick = now
        for (s in servers.toList()) {
            if (reach[s.id] == Reach.UNREACHABLE && !expectedOffline.contains(s.id)) {
                val st = redo.getOrPut(s.id) { Redo(at = now + reconnectBaseMs) }
                val up = networks.forServer(s.id)?.let { networks.state(it) } is NetState.Done
                // && binds tighter than ||, so the retry resets on a wake-up, or when the server's
                // network has just turned Done.
                if (woke || up && !st.netUp) {
                    st.tries = 0
                    st.at = now
                }
                st.netUp = up
                // running stops overlapping checks on the same server. The finally block clears it
                // even if checkQuiet throws or is cancelled.
                if (!st.running && now >= st.at) {
                    st.running = true
                    scope.launch {
                        try {
                            checkQuiet(s)
                        } finally {
                            st.running = false
                        }
                    }
                }
                continue
            }
            // Reached when a server is reachable or expected offline. Dropping its record means it
            // starts fresh if it goes unreachable again.
            redo.remove(s.id)
        }
    }

    /**
     * Creates missing records and moves idle ones to two seconds ahead with tries reset. A check
     * already in flight keeps its record as it is.
     */
    fun networkChanged() {
        val at = platform.now() + 2000L
        for (s in servers.toList()) {
            if (reach[s.id] == Reach.UNREACHABLE && !expectedOffline.contains(s.id)) {
                val it = redo.getOrPut(s.id) { Redo(at = at) }
                if (!it.running) {
                    it.tries = 0
                    it.at = at
                }
            }
        }
    }

    fun checkOne(s: Server) {
        scope.launch { checkNow(s, false) }
    }

    /**
     * Same path as checkAsked, but with needFull set to true.
     */
    internal suspend fun checkAwait(s: Server) {
        checkNow(s, false, true)
    }

    internal suspend fun checkAsked(s: Server) {
        checkNow(s, false)
    }

    internal suspend fun checkQuiet(s: Server) {
        checkNow(s, true)
    }

    fun check(s: Server) {
        checkOne(s)
    }

    fun expectOffline(id: String) {
        expectedOffline.add(id)
    }

    fun forgetExpectedOffline(id: String) {
        expectedOffline.remove(id)
    }

    fun isExpectedOffline(id: String): Boolean = expectedOffline.contains(id)

    /**
     * Acts only when the open unlock panel belongs to this server and allows a submit. It passes
     * on a copy of the chars, not the caller's array.
     */
    fun submitUnlockChars(s: Server, secret: CharArray) {
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        if (!panel.canSubmit) return
        startUnlock(s, panel, secret.copyOf())
    }

    fun hasSsh(s: Server): Boolean =
        platform.device.canRunSsh && (s.host.isNotBlank() || !s.sshAlias.isNullOrBlank())

    /**
     * True when the list is empty, or when any server's paired is null or not a member.
     */
    val managesAny: Boolean
        get() = servers.any { it.paired?.isMember != true } || servers.isEmpty()

    /**
     * Paired servers use pair.probe, and UNREACHABLE becomes WAITING_UNLOCK if the unlock port
     * answers. Unpaired servers try the main port, then the unlock port, then return UNKNOWN if
     * neither target exists. Each connect waits up to 2500 ms.
     */
    private fun probe(s: Server): Reach {
        val unl = Commands.unlockTarget(s, hosts)
        if (s.paired != null) {
            val r = pair.probe(s)
            return if (r == Reach.UNREACHABLE && unl != null &&
                platform.net.tcpOpenDirect(unl.first, unl.second, 2500)
            ) Reach.WAITING_UNLOCK else r
        }
        val main = Commands.sshTarget(s, hosts)
        return when {
            main != null && platform.net.tcpOpen(main.first, main.second, 2500) -> Reach.ONLINE
            unl != null && platform.net.tcpOpenDirect(unl.first, unl.second, 2500) -> Reach.WAITING_UNLOCK
            main == null && unl == null -> Reach.UNKNOWN
            else -> Reach.UNREACHABLE
        }
    }

    /**
     * An open unlock port wins. A server that was ONLINE stays online if its non-VPN host answers
     * on 443. Anything else is UNREACHABLE.
     */
    private fun stillThere(s: Server, before: Reach): Reach {
        val unl = Commands.unlockTarget(s, hosts)
        if (s.unlock != null && unl != null && platform.net.tcpOpenDirect(unl.first, unl.second, 2500)) {
            return Reach.WAITING_UNLOCK
        }
        val host = s.host.takeIf { it.isNotBlank() && !PairHub.isVpnAddress(it) }
        if (before == Reach.ONLINE && host != null && platform.net.tcpOpen(host, 443, 2500)) {
            platform.log("check ${s.name}: slow to answer but the machine is up (port 443), kept online")
            return Reach.ONLINE
        }
        return Reach.UNREACHABLE
    }

    /** A probe that takes longer than 15 s counts as unreachable. */
    private suspend fun probeBounded(s: Server): Reach {
        // The probe runs on platform.io. A timeout makes withTimeoutOrNull return null, which is
        // mapped to UNREACHABLE.
        val look = scope.async(platform.io) { probe(s) }
        return withTimeoutOrNull(15000L) { look.await() } ?: Reach.UNREACHABLE
    }

    internal fun looking(): Boolean = looksRunning.get() > 0

    /**
     * The early returns come before the increment, so looking() counts only checks that reach
     * lookAt. The finally block keeps the counter balanced when lookAt throws.
     */
    private suspend fun checkNow(s: Server, quiet: Boolean, needFull: Boolean = false) {
        if (demo) return
        if (vaultPaused()) return
        if (serverMove.movedTo(s) != null) {
            reach[s.id] = Reach.UNKNOWN
            return
        }
        looksRunning.incrementAndGet()
        try {
            lookAt(s, quiet, needFull)
        } finally {
            looksRunning.decrementAndGet()
        }
    }
}
