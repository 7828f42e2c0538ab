package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.NetEngine
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetInfo
import org.zalvotix.admin.vpn.NetPeerSpec
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.NetStat
import org.zalvotix.admin.vpn.SplitTunnel
import org.zalvotix.admin.vpn.VpnDevice

/**
 * The app's view of the private networks: one network per server this device is a peer of,
 * built from this device's entry in the settings ([me]) and handed to the platform's engine
 * ([Platform.networks], LibreVPN on the desktop). It keeps what the engine last said (state,
 * partner, what blocks it, the live stats per network) and answers the questions the rest of
 * the app asks: is this server's network up, which row is it, what stops it.
 */
class NetworksHub(val c: Controller) {
    /** The platform's engine. */
    val engine: NetEngine get() = c.p.networks

    /** Whether this system has an engine at all. */
    val available: Boolean get() = engine.available

    /** Serialises every apply to the engine. */
    val applyLock = Mutex()

    /** Null when the engine is ready, else why it is not (from [NetEngine.setupNeeded]). */
    var setupNeeded by mutableStateOf<String?>(null)
    /** The partner app's hold on the VPN slot. */
    var partner by mutableStateOf(PartnerState.NONE)
    /** The other app holding the VPN, when one blocks the engine. */
    var blockedBy by mutableStateOf<String?>(null)
    /** A sync or look is under way. */
    var busy by mutableStateOf(false)
    /** Bumped on every change the screens should redraw for. */
    var rev by mutableStateOf(0)
    /** True once the engine has answered a look or a sync since start. */
    var engineAnswered by mutableStateOf(false)
    /** The last error the engine gave, if any. */
    var lastError by mutableStateOf<String?>(null)

    /** The private networks screen is showing and watching the partner app. */
    var watching by mutableStateOf(false)
    /** A server whose network the screen should set up as soon as it shows. */
    var autoSecure by mutableStateOf<String?>(null)
    /** The server whose network is being set up from the screen. */
    var securing by mutableStateOf<String?>(null)
    /** The screen's last set-up worked. */
    var handed by mutableStateOf(false)

    /** Servers whose "added to LibreVPN" notice was already given. */
    val addedTold = HashSet<String>()
    /** netId -> a private key used instead of the device's own, while a key change is confirmed. */
    val keyOverride = HashMap<String, String>()
    /** netId -> the engine's live status of that network. */
    val stats = mutableStateMapOf<String, NetStat>()

    /** Servers whose network is left out while they are being removed. */
    private val held = HashSet<String>()
    /** serverId -> until when its network was asked to come up at once. */
    private val wanted = HashMap<String, Long>()
    /** The device [useDevice] named, until the settings list it. */
    private var used: VpnDevice? = null
    /** The device list [me] last looked at, and what it found there. */
    private var meCache: Pair<List<VpnDevice>, VpnDevice?>? = null
    private var lastLook = 0L
    private var syncedSig: Int? = null

    // ── lookups ──────────────────────────────────────────────────────────────────────

    /**
     * This device's entry among the VPN devices: the one carrying this device's id, else the one
     * whose private key is kept here.
     */
    fun me(): VpnDevice? {
        val list = c.settings.vpnDevices
        used?.let { u -> list.firstOrNull { it.id == u.id }?.let { return it } }
        // The answer is kept until the list changes, so the key store is not asked on every read.
        meCache?.let { (seen, found) -> if (seen === list) return found ?: used }
        val myId = runCatching { c.enroll.deviceId() }.getOrNull()
        val found = list.firstOrNull { myId != null && it.deviceId == myId }
            ?: list.firstOrNull { runCatching { c.devices.privateKey(it) }.getOrNull() != null }
        meCache = list to found
        return found ?: used
    }

    /** The id of the network this device runs for a server. */
    fun netIdOf(serverId: String): String = "srv-$serverId"

    /** The DNS suffix the server reported for its private network, if known. */
    fun suffix(serverId: String): String? = c.settings.stepChoices["netsuffix:$serverId"]

    private fun rowOf(p: DevicePeer): NetRow {
        val s = c.servers.firstOrNull { it.id == p.serverId }
        return NetRow(
            id = netIdOf(p.serverId),
            kind = NetKind.SERVER,
            title = s?.name ?: p.remoteName,
            serverId = p.serverId,
            range = p.allowedIps,
            endpoint = p.endpoint ?: p.lanEndpoint,
            address = p.address,
            full = p.allowedIps.split(',').any { it.trim() == "0.0.0.0/0" || it.trim() == "::/0" },
            source = p.via,
            dnsServer = null,
            peerName = p.remoteName,
        )
    }

    /** The networks this device runs, one per server it is a peer of (servers held for removal left out). */
    fun rows(): List<NetRow> {
        val me = me() ?: return emptyList()
        return me.peers.filter { it.serverId !in held && c.servers.any { s -> s.id == it.serverId } }.map(::rowOf)
    }

    /** The row of a server's own network, or null when this device has none. */
    fun forServer(id: String): NetRow? = rows().firstOrNull { it.serverId == id }

    // ── reachability ─────────────────────────────────────────────────────────────────

    private fun fresh(st: NetStat): Boolean {
        val nowSec = c.p.now() / 1000
        return st.handshake > 0 && nowSec - st.handshake < HANDSHAKE_FRESH_SEC
    }

    /** What a network is doing, in the terms the screens show. */
    fun state(row: NetRow): NetState {
        blockedBy?.let { return NetState.Blocked(blockedNotice().orEmpty()) }
        setupNeeded?.let { return NetState.Blocked(it) }
        val st = stats[row.id] ?: return if (busy || (wanted[row.serverId] ?: 0L) > c.p.now()) NetState.Connecting else NetState.Off
        val err = st.error
        return when {
            !err.isNullOrBlank() && err.contains("Switched off", ignoreCase = true) -> NetState.Off
            !err.isNullOrBlank() -> NetState.Wrong(err)
            st.up && fresh(st) -> NetState.Done
            st.connecting -> NetState.Connecting
            st.up && st.handshake > 0 -> NetState.Reconnecting
            st.found != null -> NetState.Found(st.found)
            st.up -> NetState.Connecting
            else -> NetState.Off
        }
    }

    /** Is the server's own network connected? */
    fun upFor(id: String): Boolean = forServer(id)?.let { state(it) == NetState.Done } ?: false

    /** Connected, and the server has sent something back over it. */
    fun confirmedUpFor(id: String): Boolean {
        val row = forServer(id) ?: return false
        val st = stats[row.id] ?: return false
        return state(row) == NetState.Done && st.rx > 0
    }

    /** How many networks are connected. */
    fun connectedCount(): Int = rows().count { state(it) == NetState.Done }

    /**
     * Is the server reached through another network this device runs, one whose routes cover
     * one of the server's private addresses?
     */
    fun carriedByAnyNetwork(s: Server): Boolean {
        val addrs = runCatching { c.privateNet.serverAddrs(s) }.getOrDefault(emptyList())
        if (addrs.isEmpty()) return false
        val own = netIdOf(s.id)
        val ranges = rows().filter { it.id != own }.flatMap { it.range.split(',') }.map { it.trim() } +
            stats.filterKeys { it != own }.values.flatMap { st -> st.peers.flatMap { it.allowed } }
        return ranges.any { r -> addrs.any { a -> PrivateNet.inCidr(a, r) } }
    }

    /** The text for what blocks the engine, or null when nothing does. */
    fun blockedNotice(): String? = blockedBy?.let { by ->
        val name = by.ifBlank { "Another VPN app" }
        "$name is holding the VPN. Turn it off, and the private networks start again by themselves."
    }

    /** What the person has to do before the engine can run, or null when nothing. */
    fun setupWords(): String? {
        val why = setupNeeded ?: return null
        return when (partner) {
            PartnerState.NONE -> why
            PartnerState.HERE -> "Open LibreVPN once and allow it to be the VPN."
            PartnerState.HOLDS -> why
        }
    }

    // ── sync and connect ─────────────────────────────────────────────────────────────

    /** The networks to hand to the engine: one per server this device is a peer of. */
    private fun specs(): List<NetSpec> {
        val me = me() ?: return emptyList()
        val key = runCatching { c.devices.privateKey(me) }.getOrNull()
        // A server that already confirmed a key refresh still under way takes the new key.
        val newKey = runCatching { c.p.secrets.get("vpnkey:${me.id}:new") }.getOrNull()
        return me.peers.filter { it.serverId !in held && c.servers.any { s -> s.id == it.serverId } }.mapNotNull { p ->
            val id = netIdOf(p.serverId)
            val priv = keyOverride[id] ?: newKey?.takeIf { p.newKey } ?: key ?: return@mapNotNull null
            NetSpec(
                id = id,
                privateKey = priv,
                addresses = listOf(p.address),
                peers = listOf(NetPeerSpec(
                    p.serverPublicKey, null, p.endpoint ?: p.lanEndpoint,
                    p.allowedIps.split(',').map { it.trim() }.filter { it.isNotEmpty() }, p.keepalive,
                )),
                mtu = p.mtu,
                name = c.servers.firstOrNull { it.id == p.serverId }?.name ?: p.remoteName,
                serverId = p.serverId,
            )
        }
    }

    /** Takes in what the engine answered. */
    private fun record(a: EngineAnswer?) {
        if (a == null) { rev++; return }
        engineAnswered = true
        blockedBy = a.blockedBy ?: a.otherFullTunnel
        lastError = if (a.ok) null else a.error
        if (a.ok || a.nets.isNotEmpty()) {
            val ids = a.nets.map { it.id }.toSet()
            stats.keys.retainAll(ids)
            a.nets.forEach { stats[it.id] = it }
        }
        rev++
    }

    /** Applies the networks to the engine now, then reads its state back. */
    suspend fun syncNow() {
        if (!available) return
        busy = true
        try {
            val specs = specs()
            val info = specs.associate { it.id to NetInfo(it.name ?: it.id) }
            withContext(c.p.io) {
                engine.describe(info)
                record(SyncAnswer(this@NetworksHub, specs).invoke())
            }
            val on = wanted.filterValues { it > c.p.now() }.keys.map(::netIdOf).toSet()
            if (on.isNotEmpty()) withContext(c.p.io) { engine.switchOn(on) }
        } finally {
            busy = false
        }
    }

    /** Applies the networks to the engine in the background. */
    fun sync() {
        if (!available) return
        c.scope.launch { runCatching { syncNow() } }
    }

    /** Reads the engine's state in the background, and refreshes how servers are reached. */
    fun look() {
        if (!available) return
        c.scope.launch {
            runCatching { lookNow() }
            runCatching { LookLaunch(this@NetworksHub).invoke() }
        }
    }

    private suspend fun lookNow() {
        lastLook = c.p.now()
        record(withContext(c.p.io) { LookAnswer(this@NetworksHub).invoke() })
    }

    /** Asks for a server's network to come up at once rather than on demand. */
    fun wantNow(id: String) {
        wanted[id] = c.p.now() + WANT_MS
        rev++
    }

    /** Switches on every network of this device and syncs. */
    fun connectAll() {
        if (!available) return
        rows().forEach { r -> r.serverId?.let { wanted[it] = c.p.now() + WANT_MS } }
        if (partner == PartnerState.HERE) runCatching { engine.openPartner(true) }
        sync()
    }

    /** Runs the networks of [d], the device this one just joined as. */
    fun useDevice(d: VpnDevice) {
        used = d
        d.peers.forEach { wanted[it.serverId] = c.p.now() + WANT_MS }
        rev++
        sync()
    }

    /**
     * Hands the server's network to the engine. Returns why it could not be added, or null when
     * it was.
     */
    suspend fun announce(s: Server): String? {
        if (!available) return "Private networks are not available on this system."
        syncNow()
        setupWords()?.let { return it }
        blockedNotice()?.let { return it }
        if (forServer(s.id) == null) return "This device has no private network for ${s.name} yet."
        lastError?.let { return it }
        return null
    }

    /**
     * Gives this device a network to [s] when it has none (adding it on the server), then
     * connects it. [done] gets the reason it failed, or null.
     */
    fun joinAndConnect(s: Server, done: (String?) -> Unit) {
        if (!available) { done("Private networks are not available on this system."); return }
        if (forServer(s.id) != null) {
            wantNow(s.id)
            c.scope.launch { done(announce(s)) }
            return
        }
        val me = me()
        if (me != null) {
            c.devices.addServer(me, s.id) { err ->
                if (err != null) done(err)
                else { wantNow(s.id); c.scope.launch { done(announce(s)) } }
            }
            return
        }
        // No device entry here yet: make one, on this server only.
        c.devices.add(c.enroll.deviceName(), c.p.device.kind, listOf(s.id))
        val flow = c.devices.flow
        c.scope.launch {
            var waited = 0L
            while (flow != null && !flow.done && waited < JOIN_WAIT_MS) { delay(250); waited += 250 }
            when {
                flow == null -> done("This device couldn't be added to ${s.name}.")
                !flow.done -> done("${s.name} took too long to add this device.")
                flow.failed.isNotBlank() -> done(flow.failed)
                else -> {
                    flow.device?.let { useDevice(it) }
                    wantNow(s.id)
                    done(announce(s))
                }
            }
        }
    }

    // ── removal holds ────────────────────────────────────────────────────────────────

    /** Leaves the server's network out while the server is being removed. */
    fun holdForRemoval(id: String) {
        held += id
        rev++
    }

    /** Ends the hold [holdForRemoval] took. */
    fun releaseAfterRemoval(id: String) {
        held -= id
        wanted.remove(id)
        addedTold.remove(id)
        rev++
    }

    // ── polling ──────────────────────────────────────────────────────────────────────

    /**
     * The regular tick: syncs when anything changed since the last sync, else looks at the
     * engine now and then (more often while the networks screen watches).
     */
    fun tick() {
        if (!available) return
        val now = c.p.now()
        wanted.entries.removeAll { it.value <= now }
        if (busy) return
        // What the networks are made of; when it changed since the last sync, sync again.
        val sig = listOf(me()?.id, me()?.peers, keyOverride.toMap(), held.toSet(), c.servers.map { it.id }).hashCode()
        if (sig != syncedSig) {
            syncedSig = sig
            sync()
            return
        }
        val every = if (watching) WATCH_MS else LOOK_MS
        if (now - lastLook >= every) look()
    }

    /** Still waiting for the engine to be allowed: the reason, or null once it is (on io). */
    suspend fun pollNetwork(): String? {
        setupNeeded = engine.setupNeeded()
        partner = engine.partner()
        if (setupNeeded != null) delay(1_000)
        return setupNeeded
    }

    /** Reads the engine's state again (on io). */
    suspend fun recheckNetwork() { lookNow() }

    /**
     * The last word after waiting: null when the engine is ready, else what still stands in
     * the way, after asking for its setup once more (on io).
     */
    suspend fun settleNetwork(): String? {
        setupNeeded = engine.setupNeeded()
        if (setupNeeded == null) { lookNow(); return null }
        engine.requestSetup { ok -> if (ok) { setupNeeded = null; sync() } }
        return setupNeeded
    }

    companion object {
        private const val HANDSHAKE_FRESH_SEC = 180L
        private const val WANT_MS = 5 * 60_000L
        private const val LOOK_MS = 30_000L
        private const val WATCH_MS = 3_000L
        private const val JOIN_WAIT_MS = 120_000L

        /**
         * The host part of a WireGuard endpoint: `host:port`, `[v6]:port` or a bare host. Null
         * when there is none.
         */
        fun endpointHost(endpoint: String): String? = SplitTunnel.endpointHost(endpoint)
    }
}
