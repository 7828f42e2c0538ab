package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
// The fetch in LoadDashboards.kt: the member loadDashboards(s) shadows it under its own name.
import org.zalvotix.admin.app.loadDashboards as fetchDashboards
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppApi
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppResult.Err
import org.zalvotix.admin.oneapp.AppIconFile
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.BackupRedeemed
import org.zalvotix.admin.oneapp.Capabilities
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.LeftBehind
import org.zalvotix.admin.oneapp.Links
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.oneapp.Redeemed
import org.zalvotix.admin.oneapp.RedeemedSsh
import org.zalvotix.admin.oneapp.SetupItem
import org.zalvotix.admin.oneapp.SharedInfo
import org.zalvotix.admin.oneapp.SshGrant
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.oneapp.VpnMade
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.ServerAppIcons
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

/**
 * The app pairing and reading hub: pairing state, per-server app data
 * and the device keys stored per paired server.
 */
public class PairHub(internal val c: Controller) {

    private val controller get() = c

    /** When a server was first seen not answering as a panel, and how often since. */
    private class NotPanel(val since: Long, var looks: Int)

    /**
     * A new AppApi is built on every access, over the current HTTP client.
     */
    public val api: AppApi get() = AppApi(c.p.http)

    public val twoStep: TwoStepHub = TwoStepHub(c)

    // ── pairing state ──
    public var phase: PairPhase by mutableStateOf(PairPhase.IDLE)

    public var message: String by mutableStateOf("")

    public var detail: String by mutableStateOf("")

    /** A pairing lead read but not yet acted on: the join waiting on consent. */
    internal var pendingJoin: AppLink.Join? by mutableStateOf(null)

    // ── home screen state ──
    /** Per-server app data. */
    public val issue: SnapshotStateMap<String, String> = mutableStateMapOf()

    internal val tiles: SnapshotStateMap<String, List<AppTile>> = mutableStateMapOf()

    public val dashboards: SnapshotStateMap<String, List<DashboardLink>> = mutableStateMapOf()

    /** Whether the launch destination has been decided. */
    public var startDecided = false

    /** The decided launch destination. */
    private var startPlace: List<String?>? = null

    public var startOpening: Boolean by mutableStateOf(false)

    /**
     * Last-known dashboard lists from prior launches, read once from the
     * cache. Live lists overlay it per server as they land.
     */
    private val remembered: Map<String, List<DashboardLink>> by lazy {
        // A missing, unreadable or undecodable cache gives an empty map. It is read only once, so
        // later writes by keepDashboards never change it.
        runCatching {
            c.p.cache.read(DASH_FILE)?.let(Dashboards::decode)
        }.getOrNull() ?: emptyMap()
    }

    internal fun keepDashboards(s: Server, list: List<DashboardLink>) {
        // Set before the write so that startLists() already includes this list.
        dashboards[s.id] = list
        // The cache keeps only servers still listed, so entries for removed servers drop out on
        // the next write; a failed encode or write is ignored.
        val ids = c.servers.map { it.id }.toSet()
        runCatching {
            c.p.cache.write(
                DASH_FILE,
                Dashboards.encode(startLists().filterKeys { it in ids }),
            )
        }
    }

    /** Live answers over the cache. */
    public fun startLists(): Map<String, List<DashboardLink>> =
        remembered.filterKeys { it !in dashboards } + dashboards

    private val dashAsking = mutableSetOf<String>()

    public val shared: SnapshotStateMap<String, SharedInfo> = mutableStateMapOf()

    public val vpn: SnapshotStateMap<String, VpnInfo> = mutableStateMapOf()

    public val notifications: SnapshotStateMap<String, Int> = mutableStateMapOf()

    // SERVER ID TO DEVICE ROWS.
    public val devices: SnapshotStateMap<String, List<DeviceRow>> = mutableStateMapOf()

    public val machine: SnapshotStateMap<String, Machine> = mutableStateMapOf()

    public val appPeople: SnapshotStateMap<String, List<AppPerson>> = mutableStateMapOf()

    public val setupItems: SnapshotStateMap<String, List<SetupItem>> = mutableStateMapOf()

    /** Servers whose loader is in flight. */
    public val loading: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** id -> the address that last answered. */
    private val lastGood = ConcurrentHashMap<String, String>()

    /** id -> when a VPN address last answered. */
    private val vpnAnswered = ConcurrentHashMap<String, Long>()

    /** Whether the server answered over the VPN within the last [VPN_ANSWER_MS]. */
    public fun answeredOnVpn(serverId: String): Boolean {
        // A server never seen answering over the VPN counts as not answered.
        val at = vpnAnswered[serverId] ?: return false
        // Strictly less than: answered at 1000 and now 181000 gives a gap of 180000, which is not
        // under VPN_ANSWER_MS, so this is false.
        return c.p.now() - at < VPN_ANSWER_MS
    }

    internal fun noteVpnAnswer(serverId: String) {
        vpnAnswered[serverId] = c.p.now()
    }

    /**
     * Keys are stored under the paired server id, not Server.id, so several Server entries paired
     * with the same id read and write one shared secret.
     */
    private fun keyName(serverId: String) = "lpdevice:$serverId"

    /**
     * Computed once from the device kind and model when the hub is created.
     */
    public var deviceName: String = DeviceNames.forThisDevice(
        c.p.device.kind,
        c.p.device.model,
    )

    public fun keyOf(s: Server): String? {
        // Unpaired servers have no key; secrets are not read for them.
        val id = s.paired?.serverId ?: return null
        return c.p.secrets.get(keyName(id))
    }

    private fun storeKey(serverId: String, key: String) {
        c.p.secrets.put(keyName(serverId), key)
    }

    /** The sign-in health monitor. */
    public val health: SignInHealth by lazy {
        SignInHealth(c, this)
    }

    public fun adoptKey(serverId: String, key: String) {
        storeKey(serverId, key)
    }

    private fun forgetKey(serverId: String) {
        c.p.secrets.delete(keyName(serverId))
    }

    /** Deletes the stored key unless another server still pairs with it. */
    public fun forgetKeyFor(serverId: String, removing: Server) {
        if (!keyShared(serverId, removing)) {
            forgetKey(serverId)
        }
    }

    /**
     * The server being removed is skipped by its id, so its own pairing never counts as keeping
     * the key.
     */
    internal fun keyShared(serverId: String, removing: Server): Boolean =
        c.servers.any { it.id != removing.id && it.paired?.serverId == serverId }

    /** Scheme and host of [address], without its path. */
    public fun origin(address: String): String =
        address.substringBefore("://") + "://" +
            address.substringAfter("://").substringBefore('/')

    private fun pinFor(s: Server, address: String): String? =
        s.paired?.pins?.get(origin(address))

    public fun pinOf(s: Server, address: String): String? = pinFor(s, address)

    // When set, decides whether the VPN is up for a server.
    internal var vpnUpHook: ((Server) -> Boolean)? = null

    /** id -> when we last looked for https behind the stored http:// addresses. */
    private val schemeLook = ConcurrentHashMap<String, Long>()

    /** id -> when we first heard "not a panel" and how many times since. */
    private val notPanelSince = ConcurrentHashMap<String, NotPanel>()

    internal var notPanelMs: Long = NOT_PANEL_MS

    /** Why a server gave this device no SSH login, by server id. */
    public val sshRefused: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Per server, why the last SSH key push failed. */
    public val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf()

    private val sshAsked = HashSet<String>()

    /** When set, decides in place of the LibreVPN state whether the
        private network of a server isn't answering. */
    internal var vpnDownHook: ((Server) -> Boolean)? = null

    /** Per-box heal throttle. */
    internal val healAt = HashMap<String, Long>()

    /** What departed people still have on each server, keyed by server id. */
    public val appLeft: SnapshotStateMap<String, List<LeftBehind>> = mutableStateMapOf()

    /** The timeline of the current join's steps. */
    internal var steps: JoinSteps by mutableStateOf(JoinSteps())

    private var lastMark = 0L

    public var target: String by mutableStateOf("")

    public var pairedId: String? by mutableStateOf(null)

    /** A typed code kept as an invite as well, for when it turns out not to be a pairing. */
    private var typedInvite: AppLink.Invite? = null

    /** Short status shown beside a server row while it finishes setup, keyed by server id. */
    public val finishing: SnapshotStateMap<String, String> = mutableStateMapOf()

    // Per-server private-network note, keyed by server id.
    public val vpnNote: SnapshotStateMap<String, Pair<String, String>> = mutableStateMapOf()

    /** When a server said it still has to put the key into the unlock step, per server id. */
    public val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /** Why the last unlock attempt for a server failed, keyed by server id. */
    public val unlockFailed: SnapshotStateMap<String, String> = mutableStateMapOf()

    /**
     * passwordTick skips ids in this set, so it asks each server at most once. askPassword itself
     * does not check the set, so a join can ask again.
     */
    internal val passwordAsked = HashSet<String>()

    // Id of a server to attach the pairing to instead of a fresh entry.
    var attachTo: String? = null

    // SERVERS WE ALREADY CLEANED UP, SO WE DO NOT DO IT AGAIN ON EVERY REFRESH.
    private val autoCleaned = HashSet<String>()

    /**
     * Volatile so a value written on one thread is seen by reads on other threads.
     */
    @Volatile
    var signInSkipped: String? = null

    // Picks the addresses, routes and API ways by which a paired server is reached.

    // Result of probing a server's ways: those that answered, and those that were reachable.
    internal class Look(val up: List<String>, val alive: Set<String>)

    // VPN addresses go first while the VPN is up; otherwise the last address that worked leads.
    fun addressesFor(s: Server): List<String> {
        val a = s.paired?.addresses ?: emptyList()
        if (vpnUp(s)) {
            val vpn = a.filter { isVpnAddress(it) }
            if (vpn.isNotEmpty()) return vpn + a.filterNot { isVpnAddress(it) }
        }
        val good = lastGood[s.id]
        /**
         * A remembered address leads only while it is still among the paired addresses.
         */
        return if (good != null && good in a) listOf(good) + a.filter { it != good } else a
    }

    fun publicOf(s: Server): String? {
        val v4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        // A usable public address: present and not private.
        fun pub(a: String?): String? = a?.takeIf { it.isNotBlank() && !isPrivateAddress(it) }

        pub(s.host)?.let { return it }
        pub(machine[s.id]?.ipv4)?.let { return it }
        pub(controller.status[s.id]?.publicV4)?.let { return it }
        return s.paired?.addresses
            ?.firstNotNullOfOrNull { a -> pub(hostOf(a)) }
            ?.takeIf { v4.matches(it) || '.' in it }
    }

    fun privateAddressOf(s: Server): String? =
        s.privateHost.takeIf { it.isNotBlank() }
            ?: s.host.takeIf { it.isNotBlank() && isPrivateAddress(it) }
            ?: s.paired?.addresses?.firstNotNullOfOrNull { a -> hostOf(a)?.takeIf { isVpnAddress(a) } }
            ?: runCatching { controller.sshVpn.vpnAddress(s) }.getOrNull()

    fun routeFor(s: Server): String {
        val pub = s.host
        if (vpnUp(s) || hasNetwork(s)) {
            // With no private address found, the public host is used.
            privateAddressOf(s)?.let { return it }
        }
        return pub
    }

    private fun hasNetwork(s: Server): Boolean {
        // Once a hook is set, only the hook decides whether the private address is used.
        if (vpnUpHook != null) return false
        return s.id in controller.settings.sshPrivateLast ||
            runCatching { controller.networks.forServer(s.id) != null }.getOrDefault(false)
    }

    fun reroute(): Boolean {
        var changed = false
        for (i in 0 until controller.servers.size) {
            val s = controller.servers[i]
            val r = routeFor(s)
            if (r != s.route) {
                controller.servers[i] = s.copy(route = r)
                changed = true
            }
        }
        if (changed) {
            // A failed sync is ignored, and the method still reports the change.
            runCatching { controller.sshNames.syncRoutes() }
        }
        return changed
    }

    // Moves a private address out of the host field once a public one is known.
    fun migrateHosts(): Boolean {
        var changed = false
        for (i in 0 until controller.servers.size) {
            val s = controller.servers[i]
            if (s.host.isNotBlank() && isPrivateAddress(s.host) && s.paired != null) {
                val pub = publicOf(s) ?: continue
                // An existing private host is kept; otherwise the old host becomes the private
                // one.
                controller.servers[i] = s.copy(host = pub, privateHost = s.privateHost.ifBlank { s.host })
                changed = true
                // Known host keys are trusted under the new public host, and a failure here does
                // not undo the move.
                runCatching {
                    if (s.hostKeys.isNotEmpty()) {
                        controller.ssh.trustHostKeys(pub, s.sshPort, s.hostKeys)
                    }
                }
            }
        }
        if (changed) controller.save()
        return changed
    }

    private fun vpnUp(s: Server): Boolean {
        // The property is copied once so the null check and the call see the same value.
        val vpnUpHook = vpnUpHook
        return if (vpnUpHook != null) {
            vpnUpHook(s)
        } else {
            runCatching { controller.networks.upFor(s.id) }.getOrDefault(false)
        }
    }

    fun apiWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts ?: emptyList(), s.paired?.appApiOnHostname ?: false)

    fun directWays(s: Server): List<String> =
        apiOrder(addressesFor(s), s.paired?.panelHosts ?: emptyList(), false)

    // Tries the direct ways in order; only an offline failure moves on to the next one.
    fun panelSessionAt(s: Server): Pair<String, PanelSession>? {
        val key = keyOf(s) ?: return null
        for (a in directWays(s)) {
            val r = api.panelSession(a, key, pinFor(s, a))
            if (r is AppResult.Ok) return a to r.value
            if (r is AppResult.Err && r.offline) continue
            return null
        }
        return null
    }

    internal fun <T> onServerPublic(s: Server, f: (String, String, String?) -> AppResult<T>): AppResult<T> =
        onServer(s, f)

    // Before any way has worked, probe them all: answering ways first, then reachable ones, then the rest.
    private fun firstLookOrder(s: Server, ways: List<String>): List<String> {
        // Probing runs only with two or more ways and no last good one; a failed probe keeps the
        // given order.
        if (ways.size >= 2 && lastGood[s.id] == null) {
            val seen = runCatching {
                // This blocks the calling thread until every way is probed.
                runBlocking { look(ways, s.paired?.pins ?: emptyMap()) }
            }.getOrNull() ?: return ways
            return ways.filter { it in seen.up } +
                ways.filter { it !in seen.up && it in seen.alive } +
                ways.filter { it !in seen.up && it !in seen.alive }
        }
        return ways
    }

    /**
     * Reads, over SSH, the TLS certificate on the port of each stored http:// address. Where one
     * is found, the address moves to https and that certificate's SHA-256 fingerprint is pinned.
     * Returns whether any address moved.
     */
    fun followHttps(s: Server, force: Boolean = false): Boolean {
        val p = s.paired ?: return false
        val http = p.addresses.filter { it.startsWith("http://") }
        if (http.isEmpty() || !c.hasSsh(s)) return false
        val now = c.p.now()
        // At most one look a minute, unless forced.
        if (!force && now - (schemeLook[s.id] ?: 0L) < 60_000) return false
        /**
         * The stamp is set before the SSH work, so a look that finds nothing or fails still counts
         * toward the one-a-minute limit.
         */
        schemeLook[s.id] = now

        val pins = HashMap(p.pins)
        val swapped = HashMap<String, String>()
        for (a in http) {
            val port = origin(a).substringAfterLast(':', "").toIntOrNull() ?: continue
            val r = c.ssh.run(
                SshCall(
                    SshTo.OfServer(s), c.bank.who(s),
                    "sh -s",
                    "PATH=/usr/bin:/bin:/usr/sbin:/sbin; export PATH\n" +
                    "printf '' | timeout 8 openssl s_client -connect 127.0.0.1:$port " +
                    "2>/dev/null | openssl x509 -noout -fingerprint -sha256 2>/dev/null\n", 30_000))
            // No fingerprint read: this address stays as it is.
            val fp = Regex("Fingerprint=([0-9A-Fa-f:]{95})").find(r.out)?.groupValues?.get(1)
                ?.replace(":", "")?.lowercase() ?: continue
            val https = "https://" + a.removePrefix("http://")
            swapped[a] = https
            // The pin is keyed by the https origin and holds 64 lowercase hex digits; a SHA-256
            // fingerprint prints as 32 bytes, 64 hex digits plus 31 colons, hence 95 characters in
            // the pattern.
            pins[origin(https)] = fp
        }
        if (swapped.isEmpty()) return false

        /**
         * The list is searched again by id; a server removed during the SSH calls is left out and
         * nothing is saved.
         */
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return false
        val now0 = c.servers[i]
        val p0 = now0.paired ?: return false
        // Every stored address is rewritten, and so are the web and panel URLs.
        c.servers[i] = now0.copy(
            webUrl = swapped[now0.webUrl] ?: now0.webUrl,
            paired = p0.copy(
                addresses = p0.addresses.map { swapped[it] ?: it }.distinct(),
                pins = p0.pins + swapped.values.associate { origin(it) to pins.getValue(origin(it)) },
                panelUrl = swapped[p0.panelUrl] ?: p0.panelUrl,
            ),
        )
        lastGood.remove(s.id)
        c.save()
        c.p.log("follow https ${s.name}: ${swapped.size} address(es) moved to https")
        return true
    }

    internal fun <T> onServer(s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>): AppResult<T> =
        onServer(s, true, f)

    private fun <T> onServer(
        s: Server, mayFollow: Boolean, f: (addr: String, key: String, pin: String?) -> AppResult<T>,
    ): AppResult<T> {
        val r = onServerOnce(s, f)
        // Nothing answered but some addresses are still http://: look for https behind them,
        // and if any moved, try once more with the updated server.
        if (mayFollow && r is AppResult.Err && r.offline &&
            s.paired?.addresses?.any { it.startsWith("http://") } == true
        ) {
            // Any failure while following https leaves the first result standing.
            val teach = runCatching { followHttps(s) }.getOrDefault(false)
            // The retry calls onServerOnce directly, so one call follows https at most once.
            if (teach) return onServerOnce(c.servers.firstOrNull { it.id == s.id } ?: s, f)
        }
        return r
    }

    private fun <T> onServerOnce(
        s: Server, f: (addr: String, key: String, pin: String?) -> AppResult<T>,
    ): AppResult<T> {
        val key = keyOf(s) ?: return AppResult.Err("no_key", "This computer has lost its key for ${s.name}. Pair it again.")
        // With no ways to try, the result is "offline".
        var last: AppResult<T> = AppResult.Err("offline", "Couldn't reach ${s.name}.", offline = true)
        // One pass over the ways, in the order firstLookOrder gives.
        for (a in firstLookOrder(s, apiWays(s))) {
            val t0 = c.p.now()
            val r = f(a, key, pinFor(s, a))
            c.p.log("check ${s.name} addr=${origin(a)} ${c.p.now()-t0}ms ${if(r is AppResult.Ok)"ok" else if(r is AppResult.Err&&r.offline)"no answer" else "answered"}")
            // not_panel: this address answers but is not our panel. Keep walking, and report it
            // if nothing better answers.
            if (r is AppResult.Err && r.code == "not_panel") { last = r; continue }
            // A "no answer" never replaces a not_panel, so "answered but not our panel" wins
            // whatever the order.
            if (r is AppResult.Err && r.offline) { if ((last as? AppResult.Err)?.code != "not_panel") last = r; continue }
            // Any other answer, even a refusal, ends the walk; only a success is remembered.
            if (r is AppResult.Ok) { lastGood[s.id] = a; if (isVpnAddress(a)) vpnAnswered[s.id] = c.p.now() }
            return r
        }
        return last
    }

    fun noteKeyring(s: Server, kept: Boolean, at: String?) {
        uiNow(keyringUpdate(kept, at, s))
    }

    /** Runs [f] on the UI dispatcher and waits for it; inline when already there. */
    private fun <T> uiNow(f: () -> T): T {
        val ui = c.p.uiDispatcher
        // Blocking on the UI dispatcher from its own thread would deadlock, so the call runs
        // inline there.
        return if (!ui.isDispatchNeeded(EmptyCoroutineContext)) f()
               else runBlocking(ui) { f() }
    }

    /** "Not a panel" is believed only after three reports spread over at least [notPanelMs]. */
    internal fun notPanelBelieved(id: String): Boolean {
        val now = c.p.now()
        // With notPanelMs 4000, reports at 0, 1 and 2 s are not believed, but a fourth at 4 s is;
        // only a successful probe resets the count.
        val n = notPanelSince.getOrPut(id) { NotPanel(now, 0) }
        n.looks++
        return n.looks >= 3 && now - n.since >= notPanelMs
    }

    fun probe(s: Server): Reach {
        val r = onServer(s, probeCall())
        return if (r is AppResult.Ok) {
            notPanelSince.remove(s.id)
            uiNow { issue.remove(s.id); applyCaps(s, r.value) }
            Reach.ONLINE
        } else when (val err = r as? AppResult.Err) {
            null -> Reach.UNREACHABLE
            else -> when {
            err.offline -> Reach.UNREACHABLE
            err.code == "not_panel" && !notPanelBelieved(s.id) ->
                // Not believed yet: keep what was shown before.
                if (c.reach[s.id] == Reach.ONLINE) Reach.ONLINE else Reach.UNREACHABLE
            else -> {
                // It answered but refused the key: note why for the UI.
                if (revoked(err) || err.code == "no_key")
                    uiNow { issue[s.id] = err.code }
                // A revoked or missing key: if a stale pairing got repaired, probe again.
                if ((err.code == "device_revoked" || err.code == "no_key") && health.repairIfStale(s))
                    return probe(s)
                // The server answered, so it counts as reachable even though it refused.
                Reach.ONLINE
            }
            }
        }
    }

    /** Folds a fresh capability snapshot into the stored server record. */
    internal fun applyCaps(
        s: Server,
        caps: Capabilities,
    ) {
        // A snapshot for a server that was removed meanwhile, or was never paired, is dropped
        // without any change.
        val i = controller.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        val old = controller.servers[i]
        val p = old.paired ?: return
        // A new server id that lists the stored one among its former ids is the same server.
        val followed = caps.serverId != p.serverId && caps.formerIds.contains(p.serverId)
        if (caps.serverId != p.serverId && !followed) {
            issue[s.id] = "other_server"
            return
        }
        if (followed) {
            // Carry this device's key over to the new server id
            val key = keyOf(old) ?: return
            // The key is stored under the new id before the old one is forgotten, so there is
            // always one copy.
            storeKey(caps.serverId, key)
            forgetKeyFor(p.serverId, old)
        }
        val unlock = caps.section("unlock")
        // A higher count of vault-reset asks than the stored one is a new ask.
        if (caps.vaultAsks > p.vaultAsks && !p.isMember) {
            controller.scope.launch { loadAppPeople(old) }
            // A failing notifier must not stop the snapshot from being applied.
            runCatching {
                controller.p.notifier.notify(
                    "A vault reset was asked for",
                    "Someone on ${old.name} lost their Keyring password and asks you to " +
                        "reset their private vault. You can't open it either way.",
                    "Open",
                ) {
                    controller.openSection(old, ServerSection.PEOPLE)
                    controller.bringToFront?.invoke()
                }
            }
        }
        val np = p.copy(
            serverId = caps.serverId,
            // Stored addresses first, then the usable ones the server reports; at most eight.
            addresses = (p.addresses +
                caps.addresses.map { it.second }.filter { Links.cleanAddress(it) != null })
                .distinct().take(8),
            role = caps.role,
            person = caps.person,
            personName = caps.personName,
            sections = caps.sections.map { it.id },
            panelUrl = caps.panel ?: p.panelUrl,
            version = caps.serverVersion,
            updateAvailable = caps.updateAvailable,
            unlockPorts = unlock?.unlockPorts ?: emptyList(),
            unlockFingerprints = unlock?.unlockFingerprints ?: emptyList(),
            sshPort = caps.section("terminal")?.sshPort,
            phoneApps = caps.phoneApps,
            theme = caps.theme,
            seamlessDomain = caps.seamlessDomain,
            panelHosts = caps.panelHosts,
            appApiOnHostname = caps.appApiOnHostname,
            // Keep what was stored when the server doesn't say.
            diskUnlock = caps.ssh?.diskUnlock ?: p.diskUnlock,
            keyInUnlock = caps.ssh?.keyInUnlock ?: p.keyInUnlock,
            logins = caps.ssh?.logins ?: p.logins,
            rootAvailable = caps.ssh?.rootAvailable ?: p.rootAvailable,
            publicAddresses = caps.publicAddresses ?: p.publicAddresses,
            vaultPort = if (caps.machine != null) caps.machine.vaultPort else p.vaultPort,
            vaultHttps = caps.machine?.vaultHttps ?: p.vaultHttps,
            dnsScope = caps.dnsScope ?: p.dnsScope,
            appsPrivate = caps.appsPrivate ?: p.appsPrivate,
            needsPassword = caps.needsPassword,
            formerIds =
                (if (followed) {
                    (caps.formerIds + p.serverId).distinct()
                } else {
                    // An empty list from the server keeps the stored former ids. The current id is
                    // never kept among the former ones.
                    caps.formerIds.ifEmpty { p.formerIds }
                }).filter { it != caps.serverId },
            keyringKept = caps.keyring?.kept ?: if (caps.isAdmin) p.keyringKept else false,
            keyringAt = if (caps.keyring != null) caps.keyring.at else if (caps.isAdmin) p.keyringAt else null,
            keyringChecked = true,
            ownKeyring = !caps.isAdmin && caps.keyring != null,
            vaultAsks = caps.vaultAsks,
            remoteBackup = caps.backup?.remote ?: if (caps.isAdmin) p.remoteBackup else false,
            remoteBackupAt = if (caps.backup != null) caps.backup.lastCopyAt else if (caps.isAdmin) p.remoteBackupAt else null,
            backupServerId = if (caps.backup != null) caps.backup.backupServerId else if (caps.isAdmin) p.backupServerId else null,
        )
        // Adopt a non-default SSH port the server reports while the stored one
        // is still the default 22 and SSH is not working yet.
        val ap = np.sshPort
        // Ports outside 1..65535 and port 22 itself are never adopted.
        val said = ap?.takeIf { it in 1..65535 && it != 22 }
        // Stored 22, reported 2222 and SSH not OK gives 2222. Once SSH works, a stored 22 stays.
        val adoptedPort = if (old.sshPort == 22 && said != null && controller.sshMode[s.id] != SshMode.OK) {
            said
        } else old.sshPort
        // The record is saved only when something changed, so repeat snapshots cause no writes.
        if (np != p || adoptedPort != old.sshPort) {
            controller.servers[i] = old.copy(name = old.name, sshPort = adoptedPort, verified = true, paired = np)
            controller.save()
        }
        // A changed DNS scope or set of public addresses needs the networks synced again.
        if (np.dnsScope != p.dnsScope || np.publicAddresses != p.publicAddresses) {
            // A failed sync must not keep the unlock, refusal and SSH state below from updating.
            runCatching { controller.networks.sync() }
        }
        caps.machine?.let { machine[s.id] = it }
        // Whether the server reports its unlock set-up as done, failed or pending.
        caps.ssh?.let { ssh ->
            if (ssh.keyInUnlock == true) {
                unlockPending.remove(s.id); unlockFailed.remove(s.id)
            } else if (ssh.unlockState == "failed") {
                unlockPending.remove(s.id)
                unlockFailed[s.id] = ssh.unlockWhy ?: "The server couldn't finish its unlock set-up. It tries again by itself."
            } else if (ssh.unlockPending && s.id !in unlockPending) {
                unlockPending[s.id] = controller.p.now()
            }
        }
        migrateHosts()
        reroute()
        // A refusal is only shown when no SSH grant came with the snapshot.
        val refused = caps.sshRefused
        // A grant in the same snapshot, or no refusal at all, clears any earlier refusal.
        if (caps.ssh == null && refused != null) {
            sshRefused[s.id] = refused.second.ifBlank {
                "${s.name} gives this device no SSH login (${refused.first})."
            }
        } else sshRefused.remove(s.id)
        caps.ssh?.let { giveSsh(s.id, it) }
    }

    /** Why this device has no SSH login on [s], if known: a refusal first,
     *  else a failed key set-up. */
    fun sshWhyNot(s: Server): String? = sshRefused[s.id] ?: sshKeyFailed[s.id]

    /** Picks a public host (an IP literal first) and a private host for SSH
     *  from the given addresses. */
    internal fun sshHostsOf(addresses: List<String>): Pair<String?, String?> {
        val hosts = addresses.mapNotNull { hostOf(it) }.distinct()
        // Anything with a colon counts as IPv6. Only digits and dots count as IPv4.
        val isIp = { h: String -> h.contains(':') || h.all { it.isDigit() || it == '.' } }
        val publicOnes = hosts.filterNot { isPrivateAddress(it) }
        val public = publicOnes.firstOrNull { isIp(it) } ?: publicOnes.firstOrNull()
        val private = hosts.firstOrNull { isPrivateAddress(it) }
        return public to private
    }

    /** The bare host of an address: the part after `://` and before
        the path and port, with IPv6 brackets removed. Null when the
        address can't be cleaned or the host is blank. */
    private fun hostOf(address: String): String? {
        val clean = Links.cleanAddress(address) ?: return null
        val hostPort = clean.substringAfter("://").substringBefore('/')
        // IPv6 hosts keep their colons inside the brackets, so "[::1]:22" gives "::1". Cutting at
        // the first ':' would break them.
        val host = if (hostPort.startsWith("[")) {
            hostPort.substringAfter('[').substringBefore(']')
        } else {
            hostPort.substringBefore(':')
        }
        return host.ifBlank { null }
    }

    /** Rebuilds the SSH address of a paired server that has no SSH
        entry, from its last good address or else its known addresses.
        Returns true when the entry was rebuilt. */
    internal fun repairSshEntry(s: Server): Boolean {
        s.paired ?: return false
        if (!c.p.device.canRunSsh) return false
        if (c.hasSsh(s)) return false
        // Only repair when SSH was actually expected.
        if (!sshExpected(s)) return false
        // The last good address wins; otherwise the first known address that yields a host is
        // used.
        val oldHost = lastGood[s.id]?.let { hostOf(it) } ?: (addressesFor(s).firstNotNullOfOrNull(::hostOf) ?: return false)
        val idx = c.servers.indexOfFirst { it.id == s.id }
        if (idx < 0) return false
        val live = c.servers[idx]
        // A private address becomes the private host; the known public
        // host is kept then. Otherwise the found host is the new host.
        val priv = isPrivateAddress(oldHost)
        val rebuilt = live.copy(
            host = publicOf(live)?.takeIf { priv } ?: oldHost,
            privateHost = if (priv) oldHost else live.privateHost,
        )
        // The route is derived from the rebuilt entry, so it already uses the new host fields.
        c.servers[idx] = rebuilt.copy(route = routeFor(rebuilt))
        c.save()
        // Clearing the mark lets giveSsh hand the grant over again for this id.
        sshAsked.remove(s.id)
        c.p.log("check ${s.name} rebuilt its SSH address ($oldHost)")
        return true
    }

    // --- SSH entry ----------------------------------------------------

    /** Hands the server's SSH grant to this device in the background,
        once per server id. */
    private fun giveSsh(id: String, grant: SshGrant) {
        if (!c.p.device.canRunSsh) return
        // add returns false when the id is already marked, which keeps this to one hand-over per
        // id.
        if (!sshAsked.add(id)) return
        c.scope.launch { giveSshNow(id, grant, false) }
    }

    /** True when the server no longer trusts this device's app key. */
    internal fun revoked(r: AppResult.Err) = !r.offline && r.code == "device_revoked"

    /** True when LibreVPN reports the server's network as wrong or
        blocked; false when that state can't be read. */
    private fun vpnNotAnswering(s: Server): Boolean = vpnDownHook?.invoke(s)
        ?: runCatching {
            // Any failure reading the network state counts as answering.
            val n = c.networks.forServer(s.id)?.let(c.networks::state)
            n is NetState.Wrong ||
                n is NetState.Blocked
        }.getOrDefault(false)

    /**
     * Checks run in order: VPN state first, then a non-ZalvoTix answer, then an online error
     * with its message, else offline.
     */
    internal fun unreachableWords(s: Server, r: AppResult.Err): String = when {
        vpnNotAnswering(s) -> "Can't reach ${s.name} over LibreVPN · " +
            "LibreVPN says it isn't answering. Check again once the private " +
            "network is back."
        r.code == "not_panel" -> "Can't reach ${s.name}'s app: the address answered, " +
            "but not as ZalvoTix. Check again in a moment."
        !r.offline && r.code != "offline" -> "Can't get an answer from ${s.name}'s app " +
            "(${r.message.trimEnd('.')}). Check again in a moment."
        else -> "Can't reach ${s.name}'s app, so SSH can't be set up from here yet. " +
            "Check again in a moment."
    }

    /**
     * Clearing the stamps lets the next healSsh try at once.
     */
    internal fun forgetHeals() {
        healAt.clear()
    }

    /** True when this server is expected to have SSH: it has host keys,
        or was paired with logins, or has a host and an SSH port other
        than 22. */
    private fun sshExpected(s: Server): Boolean =
        s.hostKeys.isNotEmpty() || s.paired?.logins?.isNotEmpty() == true ||
            (s.sshPort != 22 && s.host.isNotBlank())

    /** Outcome of [healSsh]: whether to try again, and a reason to show. */
    class Heal(val retry: Boolean, val reason: String? = null)

    /** Re-fetches a paired server's SSH grant from its app and rebuilds
        the SSH entry from it. Waits three minutes between attempts per
        server, one minute when [afterSkip]. */
    suspend fun healSsh(s: Server, afterSkip: Boolean = false): Heal {
        val paired = s.paired ?: return Heal(false)
        if (paired.isMember || !c.p.device.canRunSsh) return Heal(false)
        if (!sshExpected(s) && !c.hasSsh(s)) return Heal(false)
        val now = c.p.now()
        val window = if (afterSkip) AFTER_SKIP_MS else HEAL_COOLDOWN_MS
        // A missing entry counts as one full window ago, so the first attempt always passes. With
        // a 180_000 ms window, a last attempt at 1_000_000 and now at 1_100_000 gives 100_000 <
        // 180_000, so the heal is skipped.
        if (now - (healAt[s.id] ?: -window) < window) return Heal(false)
        // Stamped before the network call, so a failed or unreachable attempt also waits out the
        // window.
        healAt[s.id] = now
        c.p.log("check ${s.name} ssh heal: asking the server about this device's key")
        repairSshEntry(s)
        // This re-reads the list because repairSshEntry may have replaced the entry.
        val fresh = c.servers.find { it.id == s.id } ?: s
        val caps = withContext(c.p.io) {
            onServer(fresh) { a, k, pin -> api.capabilities(a, k, pin) }
        }
        if (caps is AppResult.Err) {
            c.p.log("check ${s.name} ssh heal: the app answered ${caps.code}")
            // Only a revoked key is recorded in issue; other errors just give words to show.
            return if (revoked(caps)) {
                issue[s.id] = caps.code
                Heal(
                    false,
                    "The server no longer accepts this device's app key. " +
                        "Pair this device again (Get me back in).",
                )
            } else {
                Heal(false, unreachableWords(fresh, caps))
            }
        }
        val grant = (caps as AppResult.Ok).value.ssh
            ?: return Heal(false, "The server didn't say how SSH is set up. Update ZalvoTix on it.")
        // This calls giveSshNow directly, so the once-per-id mark in giveSsh doesn't apply here.
        giveSshNow(s.id, grant, true)
        c.p.log("check ${s.name} ssh heal: entry rebuilt, trying again")
        return Heal(true)
    }

    // True for an IPv4 address in the RFC 1918 private ranges or the
    // CGNAT range.
    internal fun isPrivateAddress(host: String): Boolean {
        // A part that is not a number gives false, so host names are never read as IPv4.
        val p = host.split('.').map { it.toIntOrNull() ?: return false }
        if (p.size != 4) return false
        return p[0] == 10 ||
            (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 100 && p[1] in 64..127)   // 100.64/10 CGNAT
    }

    /**
     * Put the device key on the host now, and reflect the host's real access on
     * the server entry.
     */
    private suspend fun giveSshNow(id: String, grant: SshGrant, force: Boolean) {
        // The key is pushed when forced, when it isn't installed, when disk unlock is on but this
        // key isn't in it, or when no host keys are known.
        val needKey = force || !grant.keyInstalled ||
            (grant.diskUnlock == true && grant.keyInUnlock == false) ||
            c.servers.firstOrNull { it.id == id }?.hostKeys.isNullOrEmpty()

        var grants = grant
        if (needKey) {
            val dev = withContext(c.p.io) { runCatching { c.enroll.devicePublic(true) }.getOrNull() } ?: return
            val srv = c.servers.firstOrNull { it.id == id } ?: return
            when (val gr = withContext(c.p.io) { onServer(srv) { a, k, pin -> api.sshKey(a, k, dev, pin) } }) {
                is AppResult.Ok -> {
                    sshKeyFailed.remove(id)
                    grants = SshGrant(gr.value.user ?: grant.user,
                        gr.value.ports.ifEmpty { grant.ports }, true, gr.value.hostKeys)
                    c.enroll.recordKey(srv, dev)
                }
                is AppResult.Err -> {
                    // Clearing the asked mark lets the push be tried again, and offline errors
                    // aren't stored as refusals.
                    sshAsked.remove(id)
                    if (!gr.offline) {
                        sshKeyFailed[id] = gr.message
                        c.p.log("check ${srv.name} ssh: the server refused this device's key (${gr.code}): ${gr.message}")
                    }
                }
            }
        }

        // The index is looked up again after the suspending calls instead of reusing srv.
        val idx = c.servers.indexOfFirst { it.id == id }
        if (idx < 0) return
        val cur = c.servers[idx]
        val via = lastGood[id]?.let { hostOf(it) }
        val privHost = via?.takeIf { isPrivateAddress(it) }
        // Public host order: a public current host, then the last good address, then publicOf,
        // then any non-blank value.
        val host = (cur.host.takeIf { it.isNotBlank() && !isPrivateAddress(it) }
            ?: via?.takeIf { !isPrivateAddress(it) } ?: publicOf(cur).orEmpty())
            .ifBlank { cur.host.ifBlank { via.orEmpty() } }
        // A private last-good address wins over the stored private host.
        val privateHost = privHost
            ?: cur.privateHost.ifBlank { cur.host.takeIf { it.isNotBlank() && isPrivateAddress(it) && it != host }.orEmpty() }
        val port = grants.ports.firstOrNull() ?: cur.sshPort
        if (grants.hostKeys.isNotEmpty()) withContext(c.p.io) { PairHubTrustGrantedHostKeys(this@PairHub, grants, host, privateHost, port)() }
        val updated = cur.copy(host = host, privateHost = privateHost,
            sshUser = grants.user ?: cur.sshUser, sshPort = port,
            hostKeys = grants.hostKeys.ifEmpty { cur.hostKeys })
        // The route is recomputed and saved only when a field changed.
        if (updated != cur) {
            c.servers[idx] = updated.copy(route = routeFor(updated))
            c.save()
        }
    }

    /* The pairing hub: the people on each paired server and what departed people have left behind there. */

    /** The role of [username] on the server, from the loaded people list, or [fallback] if it is not known. */
    fun roleOf(s: Server, username: String, fallback: String): String {
        // Falls back both when this server's list was never loaded or failed to load and when the
        // name is absent from it; with duplicate names the first entry wins.
        return appPeople[s.id]?.firstOrNull { it.username == username }?.role ?: fallback
    }

    /** Best-effort load of the server's people and of what departed people left behind there. */
    suspend fun loadAppPeople(s: Server) {
        if (controller.demo) return
        // Only a paired server on which the admin is not a Member is loaded.
        if (s.paired?.isMember != false) return
        // A failed load keeps the previous list rather than clearing it. The two loads are
        // independent, so one may update while the other does not.
        withContext(controller.p.io) { onServer(s) { a, k, pin -> api.people(a, k, pin) } }.okOrNull?.let { appPeople[s.id] = it }
        // Then what departed people still have on the server.
        withContext(controller.p.io) { fetchLeftBehind(s) }.okOrNull?.let { appLeft[s.id] = it }
    }

    /** Remove the part of a departed person still held on this server, then reload the lists.
     *  Returns the error message on failure, or null. */
    suspend fun wipeLeft(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) { onServer(s) { a, k, pin -> api.wipeLeft(a, k, id, username, pin) } }
        // Reloaded whether or not the wipe succeeded, and before the result is mapped; in demo
        // mode or for a Member this does nothing.
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "owner_only" ->
                "Only an Owner can wipe it."
            r is AppResult.Err && r.code == "still_here" ->
                "That person is still here. Reset their vault instead."
            // Any 404 counts as nothing left, whatever its code.
            r is AppResult.Err && (r.code == "not_found" || r.status == 404) ->
                "Nothing of theirs is left on ${s.name}."
            // The specific codes are checked first, so the offline message applies only when none
            // of them matched.
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    /** Turn root login on or off for [id] on this server. `null` is success; otherwise a message with the reason. */
    suspend fun setRootLogin(s: Server, id: String, enabled: Boolean): String? {
        val r = withContext(controller.p.io) { onServer(s) { a, k, pin -> api.setRootLogin(a, k, id, enabled, pin) } }
        // Re-read who has it, so the switch shows what the server now holds.
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "root_locked" ->
                "The first Owner always has root login."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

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
        return when (val out = withContext(controller.p.io) { PairHubAddPhoneKeyRequest(this@PairHub, s, publicKey)() }) {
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

    /**
     * The state of every one of [ways] for [s]. A backup server is asked
     * through the backup panel. Any other server has each way probed with
     * the paired panel's pins; for a seamless-domain pairing its panel hosts
     * are passed along as gated hosts.
     */
    suspend fun probe(s: Server, ways: List<String>): Map<String, WayState> {
        if (controller.backupServers.isBackupServer(s)) {
            val up = controller.backupPanel.answering(ways)
            return ways.associateWith { if (it in up) WayState.UP else WayState.DOWN }
        }
        /**
         * Hosts are gated only for a seamless-domain pairing. They are lowercased to match the
         * lowercased host that probeOne compares.
         */
        val gated = s.paired?.takeIf { it.seamlessDomain }?.panelHosts.orEmpty()
            .map { it.lowercase() }
        return states(ways, s.paired?.pins ?: emptyMap(), gated)
    }

    private suspend fun reachable(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): List<String> =
        states(addresses, pins, gatedHosts).filterValues { it == WayState.UP }.keys.toList()

    /** Probe one address: does ZalvoTix answer here? Returns the state and
     *  whether any HTTP answer came back at all. */
    fun probeOne(a: String, pins: Map<String, String>, gatedHosts: List<String>): Pair<WayState, Boolean> {
        val url = "${a.trimEnd('/')}/lp/app/v1/capabilities"
        val h = mapOf("Accept" to "application/json")
        val pin = pins[origin(a)]
        // The host of this address, lowercased, to check against the gated panel hosts.
        val host = a.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
        val gated = host in gatedHosts
        val resp = runCatching {
            // A pinned request is made only for https addresses whose origin has a pin. Any thrown
            // failure counts as DOWN with no HTTP answer.
            if (pin != null && a.startsWith("https://")) controller.p.http.pinned("GET", url, h, "", pin, 4000)
            else controller.p.http.request("GET", url, h, "", 4000)
        }.getOrNull() ?: return WayState.DOWN to false
        // An answer that cannot be classified counts as DOWN; a body that does
        // not parse is classified as not being a JSON object.
        val state = runCatching {
            WayProbe.classify(
                resp.code,
                runCatching { appJson.parseToJsonElement(resp.body) is JsonObject }.getOrDefault(false),
                gated,
            )
        }.getOrDefault(WayState.DOWN)
        // True even when the state is DOWN, because an HTTP answer did arrive.
        return state to true
    }

    private suspend fun states(addresses: List<String>, pins: Map<String, String> = emptyMap(), gatedHosts: List<String> = emptyList()): Map<String, WayState> = withContext(controller.p.io) {
        addresses.associateWith { a -> probeOne(a, pins, gatedHosts).first }
    }

    /** What the target device is called in the join steps: phone or computer. */
    private fun deviceWord() = if (controller.p.device.kind == "android") "phone" else "computer"

    /** Start a fresh join timeline. */
    private fun beginSteps(network: Boolean) {
        steps = JoinSteps(network, deviceWord()).also { it.start(controller.p.now()) }
        // Reset so the first took() measures from the start of the join.
        lastMark = controller.p.now()
    }

    /** Close the current step in the Log: how long it took since the previous mark. */
    private fun took(what: String) {
        val now = controller.p.now()
        controller.p.log("join step $what: ${now - lastMark} ms")
        lastMark = now
    }

    /** Probe every address once: which answered as ZalvoTix, and which answered at all. */
    private suspend fun look(addresses: List<String>, pins: Map<String, String>): Look = withContext(controller.p.io) {
        // The look passes no gated hosts, so the gated check never applies here.
        val results = addresses.associateWith { a -> probeOne(a, pins, emptyList()) }
        Look(results.filterValues { it.first == WayState.UP }.keys.toList(), results.filterValues { it.second }.keys)
    }

    /**
     * Redeem through the first of [addresses] that carries the call: addresses
     * that answered as ZalvoTix first, then those that answered at all, then
     * the rest. Returns the last result, the address used, and why earlier
     * addresses were offline.
     */
    internal suspend fun <T> redeemOn(
        addresses: List<String>,
        pins: Map<String, String>,
        patient: Boolean = false,
        // Fired right before each redeem is attempted (after the look returns).
        onSend: () -> Unit = {},
        call: (baseUrl: String, pin: String, ms: Int) -> AppResult<T>,
    ): Triple<AppResult<T>, String, String> {
        val t0 = System.nanoTime()
        val l = look(addresses, pins)
        controller.p.log("join look: ${addresses.size} address(es), ${l.up.size} answered ZalvoTix, ${l.alive.size} answered at all, ${(System.nanoTime() - t0) / 1_000_000} ms")
        // Three groups, each in the input order: ZalvoTix answers, then any other HTTP answer,
        // then no answer. For addresses [a, b, c] with up = [c] and alive = {b, c}, the order is
        // [c, b, a].
        val order = (l.up + addresses.filter { it !in l.up && it in l.alive }) + addresses.filter { it !in l.up && it !in l.alive }
        // With no addresses the loop never runs, so this offline error comes back with an empty
        // address and an empty reason list.
        var result: AppResult<T> = AppResult.Err("offline", "Couldn't reach it.", offline = true)
        var used = order.firstOrNull().orEmpty()
        val tried = StringBuilder()
        // Addresses are tried one at a time; only an offline failure moves on to the next.
        for (a in order) {
            used = a
            onSend()
            // When the origin has no pin, the pin is passed as an empty string.
            val res = withContext(controller.p.io) { call(a, pins[origin(a)].orEmpty(), 12000) }
            result = res
            // A success or a non-offline error stops the loop. If every address is offline, the
            // last offline error is returned.
            if (res is AppResult.Err && res.offline) {
                tried.append(a).append(": ").append(res.message).append('\n')
                continue
            }
            break
        }
        return Triple(result, used, tried.toString().trim())
    }

    // The pairing flow that is started from a pairing link: it redeems the code, saves the keys, and
    // sets up the server.

    /** Runs [f] on the UI dispatcher. */
    private suspend fun <T> onUi(f: suspend () -> T): T = withContext(c.p.uiDispatcher) { f() }

    internal fun pair(link: AppLink.Pair) {
        // A second pair request while one is running is dropped; the phase is the only guard.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        pairedId = null
        beginSteps(c.networks.available)
        c.scope.launch(c.p.uiDispatcher) {
            detail = ""
            val (wg, sshPub) = withContext(c.p.io) { pairKeys() }
            val (result, used, why) = redeemOn(link.addresses, link.pins, wg != null, {
                // The callback can run once per address tried, so step 1 is recorded only the first time.
                if (steps.at < 1) took("1 reaching the server")
                steps.sent(c.p.now())
            }) { a, pin, t ->
                api.pairRedeem(a, link.code, wg?.publicKey, sshPub, deviceName, c.p.device.kind, "0.41.61", if (wg != null) c.enroll.deviceId() else null, pin, t)
            }
            // A typed code the server rejects as a pairing code is tried again as an invite.
            val asInvite = typedInvite?.takeIf { it.code == link.code }
            // Cleared after one use, so a later pairing with the same code is never retried as an
            // invite.
            typedInvite = null
            // Only a real rejection of the code falls back to an invite; an offline error stays a
            // pairing failure.
            if (asInvite != null && result is AppResult.Err && !result.offline && result.code == "bad_code") {
                c.p.log("pair: the typed code is not a pairing code, trying it as an invite")
                phase = PairPhase.IDLE
                invite(asInvite)
                return@launch
            }
            val redeemed = when (result) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    steps.fail()
                    if (result.offline) {
                        message = cantReach(link.name)
                        detail = why
                        if (wg != null) {
                            detail = "$detail\n\nIf ${link.name.ifBlank { "the server" }} now lists this phone, make a new code there: this phone keeps its keys, so the same device is used again.".trim()
                        }
                        return@launch
                    }
                    message = result.message
                    return@launch
                }
                is AppResult.Ok -> result.value
            }
            c.p.log("redeem ok vpn=${redeemed.vpn?.let { it.failed ?: "ok" } ?: "none"} ssh=${redeemed.ssh?.let { it.failed ?: "ok" } ?: "none"} keyAsked=${wg != null}")
            took("2 code checked, private connection and SSH key made by the server")
            steps.accepted(c.p.now())
            // When the link carries no addresses, the one that answered is stored. A false result ends
            // the flow here.
            if (!finish(AppResult.Ok(redeemed.redeemed), link.serverId, link.addresses.ifEmpty { listOf(used) }, link.pins, used, false, redeemed.ssh, attachTo == null)) return@launch
            // Failing to delete the stored key must not undo a pairing that already finished.
            runCatching { c.p.secrets.delete("pair:wg") }
            val s = c.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId }
            if (s == null) {
                steps.saved(c.p.now())
            } else {
                finishing[s.id] = "Finishing setup"
                c.noteJoined(s.id)
                // The network is expected only when the server returned a working VPN and a key was asked
                // for.
                c.firstRun.begin(s.id, redeemed.vpn != null && redeemed.vpn?.failed == null && wg != null)
                afterPairing(redeemed, wg, sshPub)
                took("3 keys saved, private connection up")
                steps.saved(c.p.now())
                settle(s, redeemed.vpn != null && redeemed.vpn?.failed == null && wg != null)
            }
            took("4 first look at the server")
            steps.connected(c.p.now())
            phase = PairPhase.DONE
            // With no matching saved server the flow still ends as DONE, but there is nothing to check
            // or set up.
            if (s == null) return@launch
            // Auto setup runs only when the finishing mark set above has been removed by now.
            if (finishing[s.id] == null) {
                // Set up the saved copy of the server when there is one.
                runCatching { c.autoSetup.run(c.servers.firstOrNull { it.id == s.id } ?: s) }
            }
            c.checkOne(s)
            askPassword(s.id)
        }
    }

    /** Redeems the code of a LibreBackup link and saves the backup it grants. */
    internal fun backup(link: AppLink.Backup) {
        // A second call while a redeem is running is ignored; phase turns WORKING before the
        // coroutine starts, so repeated taps cannot launch two redeems.
        if (phase == PairPhase.WORKING) return
        val label = link.name.ifBlank { "the LibreBackup" }
        phase = PairPhase.WORKING
        message = "Looking for $label"
        c.scope.launch {
            detail = ""
            message = "Pairing"
            val wg = pendingWg()
            val sshPub =
                runCatching { c.enroll.devicePublic(true) }.getOrNull()
            if (sshPub == null) {
                phase = PairPhase.FAILED
                message = "This device could not make an SSH key for the LibreBackup. Try again."
                return@launch
            }
            // This server's private-network address, if it is a known server and has one.
            val self = c.servers.firstOrNull { it.id == link.serverId }
            val selfAddr = self?.let {
                runCatching { c.privateNet.addressFor(it)?.address }.getOrNull()
            }
            val (r, used, why) = redeemOn(link.addresses, link.pins, true) { host, pin, port ->
                val o = api.backupRedeem(
                    host, link.code, wg.publicKey, sshPub, deviceName,
                    c.p.device.kind, "0.41.61", c.enroll.deviceId(), pin, port,
                    selfAddr,
                )
                // A client error about the request or the source address is
                // retried once without the source address.
                if (selfAddr != null && o is AppResult.Err && !o.offline && o.status in 400..<500 &&
                    o.code in listOf("bad_request", "bad_source_address")
                ) {
                    // This retry sends no source address, and its result is returned as is, so a
                    // request is repeated at most once per host.
                    return@redeemOn api.backupRedeem(
                        host,
                        link.code,
                        wg.publicKey,
                        sshPub,
                        deviceName,
                        c.p.device.kind,
                        "0.41.61",
                        c.enroll.deviceId(),
                        pin,
                        port,
                    )
                }
                o
            }
            when (r) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    if (r.offline) {
                        message = cantReach(link.name.ifBlank { label })
                        detail = why
                        // When why is empty, trim drops the leading blank lines, so only the hint
                        // remains.
                        detail = "$detail\n\nIf $label now lists this device, make a new code there: this device keeps its keys, so the same device is used again.".trim()
                    } else message = r.message
                }
                is AppResult.Ok -> saveBackup(link, r.value, wg, sshPub, used)
            }
        }
    }

    /** Pins the host keys of [s], on the IO dispatcher. */
    private suspend fun pinHostKeys(s: Server) = withContext(c.p.io) {
        // Failures are returned inside the Result, not thrown.
        runCatching { c.enroll.pinHostKeys(s) }
    }

    /**
     * Record a paired LibreBackup as a backup destination, then bring its private network up and
     * finish like a server.
     */
    private suspend fun saveBackup(
        link: AppLink.Backup, redeemed: BackupRedeemed, keys: WgKeys, sshPub: String, address: String,
    ) {
        // A code is tied to the machine it was read off, so a different server id means the wrong
        // address: say so instead of filing away a server that is not the one the code is for.
        if (link.serverId != null && redeemed.serverId != link.serverId) {
            phase = PairPhase.FAILED
            message = "That address answered as a different server, so nothing was kept."
            return
        }
        // Refuse to keep a backup server with no working login, saying what failed and what to do
        // next, instead of filing away a server that could never be reached.
        val ssh = redeemed.ssh?.takeIf { it.failed == null }
        if (ssh == null) {
            phase = PairPhase.FAILED
            val why = redeemed.ssh?.failed ?: "no login given"
            message = "The LibreBackup paired but would not let this device's SSH key in ($why). " +
                "Make a new code on it and try again."
            return
        }

        val host = redeemed.sshAddress
            ?: origin(address).substringAfter("://").substringBeforeLast(':').trim('[', ']')
        val panel = redeemed.panels.firstOrNull()
        // Pin the panel's origin to the code's first pin as well.
        val pins = link.pins + (panel?.let { p ->
            link.pins.values.firstOrNull()?.let { h ->
                if (p.startsWith("https://")) mapOf(origin(p) to h) else null
            }
        } ?: emptyMap())
        // Matching by host or by backup id makes re-pairing the same LibreBackup update its
        // existing row instead of adding a second one.
        val marked = c.servers.firstOrNull {
            c.backupServers.isBackupServer(it) && (it.host == host || it.backupId == redeemed.serverId)
        }
        val base = marked ?: Server(
            newId(),
            redeemed.serverName.ifBlank { "LibreBackup" },
            "server",
            host = host,
        )
        val server = base.copy(
            host = host,
            sshUser = ssh.user ?: base.sshUser,
            sshPort = ssh.port ?: base.sshPort,
            hostKeys = ssh.hostKeys.ifEmpty { base.hostKeys },
            apps = ((base.apps ?: emptyList()) + Product.BACKUP.id).distinct(),
            webUrl = panel ?: base.webUrl,
            webPins = base.webPins + pins,
            backupId = redeemed.serverId.lowercase().takeIf { it.matches(Regex("[0-9a-f]{16}")) }
                ?: base.backupId,
        )
        // This device is enrolled before the server is stored, so the check that storing starts signs in with its key.
        c.enroll.recordKey(server, sshPub)
        c.upsert(server)
        pinHostKeys(server)
        // A failure to delete the stored secret must not undo a pairing that is already saved.
        runCatching { c.p.secrets.delete("pair:wg") }

        c.select(server.id)
        c.screen = Screen.Home
        phase = PairPhase.DONE
        message = "Paired with ${server.name}."

        finishing[server.id] = "Finishing setup"
        c.noteJoined(server.id)
        val offer = redeemed.vpn
        val note: String? = when {
            offer == null -> "The LibreBackup gave no private network, so it is reached over its " +
                "public address only."
            offer.failed != null -> vpnWhy(offer.failed)
            else -> joinVpn(server, keys, offer, admin = true)
        }
        if (note != null) {
            message = note
            // Only a missing or failed offer ends setup here; a note from joining is shown but
            // setup carries on.
            if (offer == null || offer.failed != null) { finishing.remove(server.id); return }
        }
        message = "Joining ${server.name}'s private network"
        c.networks.connectAll()
        c.networks.announce(server)

        awaitBackup(server)
    }

    /**
     * Wait for the backup's private network to come up, then for it to answer over SSH, noting
     * progress in [finishing].
     */
    private suspend fun awaitBackup(server: Server) {
        var waited = 0
        // The count is of sleeps, not clock time: at most 60 polls of 500 ms before moving on to
        // the SSH check.
        while (waited < 30_000) {
            val mine = c.networks.rows().firstOrNull { it.serverId == server.id }
            if (mine != null && c.networks.state(mine) == NetState.Done) break
            // Do not wait on a tunnel that is held down.
            if (c.networks.blockedBy != null) {
                message = c.networks.blockedNotice().orEmpty()
                finishing[server.id] = message
                return
            }
            c.p.sleep(500L); waited += 500
        }
        // Then confirm the server answers over SSH.
        waited = 0
        // Up to 12 checks, 2.5 s apart; reach is read after each sleep so the check just started
        // has time to report.
        while (waited < 30_000) {
            c.checkOne(server)
            c.p.sleep(2_500L); waited += 2_500
            if (c.reach[server.id] == Reach.ONLINE) {
                finishing.remove(server.id)
                message = "Connected to ${server.name}."
                c.backupServers.refresh(server)
                return
            }
        }
        finishing[server.id] = "The private network is on, but ${server.name} has not " +
            "answered over SSH yet."
    }

    /**
     * True while an unlock on this server started less than 15 minutes ago, its key is not yet
     * in the unlock and no failure was recorded for it.
     */
    internal fun unlockIsPending(s: Server): Boolean {
        val since = unlockPending[s.id] ?: return false
        // 900,000 ms is 15 minutes; older starts no longer count as pending.
        if (c.p.now() - since >= 900_000L) return false
        return s.paired?.keyInUnlock != true && s.id !in unlockFailed
    }

    /** Waits with a growing back-off until the server reports its key in unlock, or a failure
     *  for it is recorded. Returns that failure, or null. */
    internal suspend fun awaitUnlock(s0: Server): String? {
        var waited = 0L
        // The steps add up to 171 s of waiting (2+3+5+8+13+20+4×30). The key and failure checks
        // run before each wait and once more after the last.
        for (step in listOf(2000L, 3000L, 5000L, 8000L, 13000L, 20000L, 30000L, 30000L, 30000L, 30000L)) {
            // If the server was removed meanwhile, the wait ends with null, the same as success.
            val s = c.servers.firstOrNull { it.id == s0.id } ?: return null
            if (s.paired?.keyInUnlock == true) {
                unlockPending.remove(s.id)
                return null
            }
            unlockFailed[s.id]?.let { return it }
            withContext(c.p.io) { delay(step) }
            waited += step
            val now = c.servers.firstOrNull { it.id == s0.id } ?: return null
            // Reload after each wait so the next pass sees a fresh keyInUnlock.
            withContext(c.p.io) { load(now) }
            c.p.log("unlock set-up ${s0.name}: still pending after ${waited / 1000}s")
        }
        val last = c.servers.firstOrNull { it.id == s0.id } ?: return null
        if (last.paired?.keyInUnlock == true) unlockPending.remove(last.id)
        return unlockFailed[last.id]
    }

    fun retryFinish(s: Server) {
        // The "Finishing setup" text doubles as the in-flight marker. A second call while one runs
        // is ignored, but once settle stores a failure message a retry can start.
        if (finishing[s.id] == "Finishing setup") return
        finishing[s.id] = "Finishing setup"
        c.scope.launch { settle(s, true) }
    }

    private suspend fun settle(s0: Server, expectNetwork: Boolean) {
        val s = c.servers.firstOrNull { it.id == s0.id } ?: return
        if (expectNetwork) {
            val vpnWays = addressesFor(s).filter { isVpnAddress(it) }
            var waited = 0
            var answered = false
            // Poll for up to 30 s; with no private-network address there is nothing to wait for.
            while (waited <= 30000) {
                if (vpnWays.isEmpty() || answering(s, vpnWays).isNotEmpty()) {
                    answered = true
                    break
                }
                withContext(c.p.io) { delay(250) }
                waited += 250
            }
            // The failure message stays in finishing. Only a successful pass removes the entry.
            if (!answered) {
                finishing[s.id] = "The private network is on, but ${s.name} has not answered on it yet."
                return
            }
        }
        withContext(c.p.io) { load(s) }
        load(s)
        finishing.remove(s.id)
    }

    /** The WireGuard keys to pair with: this device's own if it already has them, else a pair
     *  kept from an earlier attempt, else a fresh pair that is kept for the next one. */
    internal fun pendingWg(): WgKeys {
        c.networks.me()?.let { d ->
            c.devices.privateKey(d)?.let { pk -> return WgKeys(pk, d.publicKey) }
        }
        // Stored as "private|public". Anything that doesn't split into exactly two non-blank parts
        // is ignored and a fresh pair is made.
        val kept = runCatching { c.p.secrets.get("pair:wg") }.getOrNull()
            ?.split('|')
            ?.takeIf { it.size == 2 && it[0].isNotBlank() && it[1].isNotBlank() }
        if (kept != null) return WgKeys(kept[0], kept[1])
        val k = Wg.generate(c.p.crypto)
        // If storing fails the pair is still used, but the next call generates another.
        runCatching { c.p.secrets.put("pair:wg", "${k.privateKey}|${k.publicKey}") }
        return k
    }

    fun vpnWhy(code: String): String {
        val why = when (code) {
            "host_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
            "vpn_off" -> "the private network is switched off on this server. Turn it on there, then add this device from Networks."
            "lane_busy" -> "the server was busy. Add this device to its private network from Networks in a minute."
            else -> "the private network could not be set up. Try again from Networks."
        }
        return "Paired, but $why"
    }

    fun advice(): String =
        listOf("Go back to change the link or the code.", detail)
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    fun cantReach(name: String): String =
        "Couldn't reach ${name.ifBlank { "the server" }}. Check the server is online and the code is still open, then try again."

    /*
     * Folds what a redeemed invite says about SSH and the private network into the
     * paired server and this device's networks.
     *
     * After pairing, the message is polled for a bounded while, because the tunnel needs
     * a moment to come up before it can be reported as connected.
     */

    /** Folds a redemption's SSH and VPN answers into the server and the network. */
    internal suspend fun afterPairing(redeemed: InviteRedeemed, wg: WgKeys?, sshPublicKey: String?) {
        // A redemption for a server not in the list changes nothing.
        val srv = c.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId } ?: return
        // Only a successful SSH answer changes the server; a failed one is handled below.
        redeemed.ssh?.takeIf { it.failed == null }?.let { ssh ->
            val fresh = c.servers.firstOrNull { it.id == srv.id } ?: srv
            // A re-pair may report where SSH now listens as well as who it uses.
            val kept = fresh
                .copy(
                    sshUser = ssh.user ?: fresh.sshUser,
                    sshPort = ssh.port ?: fresh.sshPort,
                    hostKeys = ssh.hostKeys.ifEmpty { fresh.hostKeys },
                )
            // Stamps when the pending unlock was reported.
            if (ssh.unlockPending) unlockPending[srv.id] = c.p.now()
            // Record the server's disk-unlock answers on the pairing, keeping the old ones
            // where the server gave none.
            val updated = kept.paired?.let { p ->
                kept.copy(
                    paired = p.copy(
                        diskUnlock = ssh.diskUnlock ?: p.diskUnlock,
                        keyInUnlock = ssh.keyInUnlock ?: p.keyInUnlock,
                    )
                )
            } ?: kept
            // The updated server is stored before its host keys are pinned.
            c.upsert(updated)
            pinHostKeys(updated)
            // A server that already knows this device's key reports "no-key"; nothing to record then.
            if (sshPublicKey != null && ssh.status != "no-key") {
                // The key is recorded against the server as it stood before this update.
                c.enroll.recordKey(fresh, sshPublicKey)
            }
        }
        // SSH could not be prepared: keep the reason next to the server.
        redeemed.ssh?.failed?.let {
            // The server's own reason wins over the generic sentence.
            sshKeyFailed[srv.id] = redeemed.ssh.why ?: "${srv.name} gave this device no SSH login ($it)."
            c.p.log("afterPairing: the server gave no SSH login ($it)")
        }
        // Joining the server's VPN needs both the server's answer and this device's keys.
        val vpn = (redeemed.vpn ?: return)
        wg ?: return
        // A server that refused the network: keep its message next to the server and tell the person.
        vpn.failed?.let {
            // Any device kind other than "android" is called a computer.
            val dev = if (c.p.device.kind == "android") "phone" else "computer"
            // Error and reason are joined by a blank line, and either one is dropped when absent.
            vpnNote[srv.id] = "Paired, but ${srv.name} didn't make this $dev's private network." to listOfNotNull(vpn.error, vpnWhy(it)).joinToString("\n\n")
            c.p.log("afterPairing: the server refused the network ($it)")
            c.p.notifier.notify("${srv.name} couldn't add this $dev's private network", "Open ${srv.name} and press Fix it.")
        }
        // A refusal with a known reason needs no attempt to join.
        val problem = vpn.failed?.let { vpnWhy(it) } ?: joinVpn(srv, wg, vpn, vpn.admin)
        c.p.log("afterPairing: ${if (problem == null) "network stored" else "no network"}")
        // Any problem, from a refusal or a failed join, ends pairing with that message.
        problem?.let { message = it; return }
        message = "Joining ${srv.name}'s private network"
        c.networks.connectAll()
        // Clearing the server here means the add below succeeds, so each pairing gives one "added"
        // notice even after an earlier one.
        c.networks.addedTold.remove(srv.id)
        val couldNot = c.networks.announce(srv)
        if (couldNot != null) {
            message = couldNot
            // Setup still needs the person, or something blocks the network: stop here.
            if (c.networks.setupWords() != null || c.networks.blockedBy != null) return
        } else {
            message = "${srv.name}'s private network was added to LibreVPN."
            // Notify only the first time this server's network is added.
            if (c.networks.addedTold.add(srv.id)) c.p.notifier.notify("${srv.name}'s private network was added to LibreVPN", "It starts by itself whenever it is needed.")
        }
        // It takes a moment to come up: wait up to 30 seconds for it to connect.
        var waited = 0
        // Polls every 100 ms, so at most 300 checks before giving up at 30 seconds.
        while (waited < 30_000) {
            val n = c.networks.rows().firstOrNull { it.serverId == srv.id }
            if (n != null && c.networks.state(n) == NetState.Done) { message = "${srv.name}'s private network was added to LibreVPN and is connected."; return }
            // A block ends the wait at once; with no notice text the message is left empty.
            if (c.networks.blockedBy != null) { message = c.networks.blockedNotice() ?: ""; return }
            withContext(c.p.io) { delay(100) }
            waited += 100
        }
        // Reached only when 30 seconds pass without the network connecting or being blocked.
        message = "Paired. The private network is on but has not answered yet."
    }

    internal fun invite(link: AppLink.Invite) {
        // A second invite while one is still running is ignored, so two redeems never race on the
        // same phase and steps.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        pairedId = null
        beginSteps(network = true)
        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // The key pair is made before redeeming because the server is sent its public key.
            val k = Wg.generate(controller.p.crypto)
            val t0 = controller.p.now()
            controller.p.log("invite: redeeming on ${link.addresses.size} address(es)")
            val (r, used, why) = redeemOn(
                link.addresses, link.pins, true,
                {
                    // Step 1 is recorded only while no step has passed yet, so it is logged once
                    // even if this runs again for another address.
                    if (steps.at < 1) took("1 reaching the server")
                    steps.sent(controller.p.now())
                },
            ) { a, pin, t ->
                api.inviteRedeem(
                    a, link.code, k.publicKey, deviceName,
                    controller.p.device.kind, "0.41.61",
                    controller.enroll.deviceId(), pin, t,
                )
            }
            val elapsed = controller.p.now() - t0
            controller.p.log("invite: answer after ${elapsed}ms: ${when (r) {
                is AppResult.Ok -> "ok"
                is AppResult.Err -> r.code + if (r.offline) " (no answer)" else ""
            }}")
            when (r) {
                is AppResult.Err -> {
                    phase = PairPhase.FAILED
                    steps.fail()
                    // With no answer, the server may still have taken the code, so the text
                    // suggests a new one rather than a retry.
                    if (r.offline) {
                        message = cantReach(link.name) +
                            " If it answered slowly, the code may be used up: make a new one."
                        detail = why
                    } else message = inviteWhy(r)
                    return@launch
                }
                is AppResult.Ok -> Unit
            }
            took("2 code checked, private connection and SSH key made by the server")
            steps.accepted(controller.p.now())
            if (!finish(
                    AppResult.Ok(r.value.redeemed),
                    link.serverId,
                    link.addresses.ifEmpty { listOf(used) },
                    link.pins, used,
                    false, r.value.ssh, hold = true,
                )
            ) return@launch
            // The server is looked up by its paired id; if none matches, the network join, settle
            // and password prompt are all skipped.
            val s = controller.servers.firstOrNull { it.paired?.serverId == r.value.redeemed.serverId }
            val fromVpn = s?.let { joinVpn(it, k, r.value.vpn) }
            took("3 keys saved")
            steps.saved(controller.p.now())
            s?.let { settle(it, expectNetwork = false) }
            took("4 first look at the server")
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // A non-null note from joining the network replaces the success text.
            message = fromVpn ?: run {
                val who = r.value.redeemed.serverName.ifBlank { "this server" }
                "You are signed in. You see what $who gives you."
            }
            s?.let { askPassword(it.id) }
        }
    }

    // Turn a refused invite into plain words.
    private fun inviteWhy(r: AppResult.Err): String = when (r.code) {
        "vpn_off" ->
            "The server's private network is switched off, so a phone can't " +
                "join it yet. Switch it on in the server's settings, then try " +
                "the same code again."
        "slow_down" -> "Too many tries. Wait a few minutes, then try again."
        "bad_code" -> "That code didn't work. It may already be used, cancelled or out of time " +
            "(invites work once). Make a new one on the server and try again."
        else -> r.message.ifBlank { "The server refused the code." }
    }

    // Join the private network again with this device's own key.
    // Returns null when it worked, else a reason text.
    suspend fun rejoinNetwork(s: Server): String? {
        val mine = controller.networks.me()?.let { me ->
            controller.devices.privateKey(me)?.let { WgKeys(it, me.publicKey) }
        }
        if (mine == null) {
            controller.p.log("rejoin: this device has no key of its own for the network")
            return "This ${if (controller.p.device.kind == "android") "phone" else "computer"} " +
                "no longer has the key for ${s.name}'s private network. Pair again with a code."
        }
        // joinVpn returns null on success, so a non-null note means the network was not stored.
        val note = joinVpn(
            s, mine,
            InviteVpn(true, true, "", null, null, null, null, null, null, 25),
            admin = true,
        )
        controller.p.log("rejoin: ${if (note == null) "network stored" else "not stored"}")
        return note?.let { "${s.name} wouldn't give the network back from here. Pair again with a code." }
    }

    /**
     * Finish joining the private network during sign-in.
     *
     * When the network is still being made, wait and ask the server again a few times.
     * Returns a line to show the user when something matters, or null when all is well.
     */
    private suspend fun joinVpn(
        server: Server,
        keys: WgKeys,
        vpn: InviteVpn?,
        admin: Boolean = false,
    ): String? {
        if (vpn == null) {
            c.p.log("joinVpn: the answer carried no vpn block")
            return "Signed in, but the server did not offer a private network."
        }

        // The answer may say the network is still being made: wait and ask again,
        // and say so if it's still not ready.
        var v = vpn
        var made: VpnMade? = null
        if (v.pending) {
            // Up to 8 tries, 2 seconds apart, so about 16 seconds at most. repeat has no break, so
            // once made is set the remaining rounds only pass through the check below.
            repeat(8) {
                if (made == null) {
                    withContext(c.p.io) { delay(2_000) }
                    val again = withContext(c.p.io) {
                        PairHubJoinVpnAskAgain(this@PairHub, server)()
                    }
                    // Only an Ok, non-null answer that is no longer pending ends the wait. Errors
                    // and still-pending answers just use up a try.
                    if (again is AppResult.Ok && again.value != null && !again.value!!.pending) made = again.value
                }
            }
            if (made == null) {
                c.p.log("joinVpn: the server is still making the network")
                return "Signed in. The private network is still being set up: open the app again in a minute."
            }
            // Rebuild the details from what the server made.
            v = InviteVpn(
                pending = false,
                perPerson = v.perPerson,
                deviceName = made!!.name,
                address = made!!.address,
                dns = null,
                serverPublicKey = made!!.serverPublicKey,
                endpoint = made!!.endpoint,
                lanEndpoint = made!!.lanEndpoint,
                allowedIps = made!!.allowedIps,
                keepalive = made!!.keepalive,
            )
        }
        val address = v.address ?: return "Signed in, but the private network gave no address."
        val serverKey = v.serverPublicKey ?: return "Signed in, but the private network gave no server key."
        // This name is the fallback peer label. Together with the public key, it is also what
        // finds an existing entry below.
        val device = Wg.nameFrom(c.enroll.deviceName())

        c.p.log("joinVpn: pieces ok")
        val peer = DevicePeer(
            serverId = server.id,
            remoteName = v.deviceName.ifBlank { device },
            address = address.substringBefore('/'),
            serverPublicKey = serverKey,
            endpoint = v.endpoint,
            lanEndpoint = v.lanEndpoint,
            allowedIps = (v.allowedIps ?: "${address.substringBefore('/')}/32")
                .ifBlank { "${address.substringBefore('/')}/32" }
                .substringBefore(',').trim(),  // only the first range is kept
            keepalive = v.keepalive,
            null,
            via = "app",
            allowedOwn = v.allowedOwn,
        ).let { d -> PeerChecks.checked(d) } ?: run {
            // The details the server sent didn't pass the checks.
            c.p.log("joinVpn: the details were refused by the checks")
            return "Signed in, but the server sent private-network details this app does not accept."
        }

        // Whether this device already has an entry, by name and public key.
        val existing = c.settings.vpnDevices
            .firstOrNull { it.name == device && it.publicKey == keys.publicKey }
        // The copy keeps the existing id. That is what lets the filter below drop the old entry,
        // so the device is stored once.
        val joined = if (existing != null) {
            // Same device: replace any older peer for this server rather than start a second.
            existing.copy(
                peers = existing.peers.filterNot { it.serverId == server.id } + peer,
            )
        } else {
            VpnDevice(
                id = newId(),
                name = device,
                platform = c.p.device.kind,
                publicKey = keys.publicKey,
                createdAt = c.p.now(),
                peers = listOf(peer),
                keyChangedAt = c.p.now(),
                deviceId = c.enroll.deviceId(),
            )
        }

        // Store the private key only for a newly made device.
        if (existing == null) {
            c.devices.keepPrivateKey(joined, keys.privateKey)
        }
        val current = c.settings
        // An entry with no peers passes the all() test. So for a new device, a same-named entry
        // with no peers is dropped as well.
        val others = current.vpnDevices.filterNot {
            // Drop this device's own entry, and for a new device any entry of the same
            // name whose peers all belong to this server.
            it.id == joined.id || (existing == null && it.name == device && it.peers.all { p -> p.serverId == server.id })
        }
        c.updateSettings(current.copy(vpnDevices = others + joined))
        // One line so a sign-in trace shows exactly what got stored.
        c.p.log("joinVpn stored net=${c.networks.netIdOf(server.id)} peers=${joined.peers.size} sameDevice=${existing != null}")
        vpnNote.remove(server.id)
        // Bring the network up with the stored device.
        c.networks.wantNow(server.id)
        // The settings are already saved at this point. A failure here is logged by class name
        // only, and sign-in still returns its usual line.
        runCatching { c.networks.useDevice(joined) }.onFailure {
            c.p.log("joinVpn useDevice failed: ${it::class.java.simpleName}")
        }

        // Tell a non-admin when this server hasn't turned on per-person limits.
        return if (v.perPerson || admin) null
               else "Signed in and on the private network. This server hasn't turned on per-person limits, so this device reaches nothing there yet."
    }

    fun join(password: String) {
        val invite = pendingJoin ?: return
        // Ignores a second join while one is running, so two requests never race on the same
        // invite.
        if (phase == PairPhase.WORKING) return
        if (password.length < 12) {
            phase = PairPhase.FAILED; message = "Choose a password of at least twelve characters."; return
        }
        phase = PairPhase.WORKING; message = "Joining"
        target = invite.name; pairedId = null
        beginSteps(controller.networks.available)
        controller.scope.launch(controller.p.uiDispatcher) {
            val reachable = reachable(invite.addresses, invite.pins)
            if (reachable.isEmpty()) {
                phase = PairPhase.FAILED; steps.fail()
                message = cantReach("")
                return@launch
            }
            steps.sent(controller.p.now())
            val address = reachable.first()

            // WireGuard keys are made only when a network is available; without
            // them the join still goes ahead and the VPN offer is skipped.
            val keys = if (controller.networks.available) Wg.generate(controller.p.crypto) else null

            val response = withContext(controller.p.io) {
                PairHubJoinRequest(this@PairHub, address, invite, password, keys)()
            }
            // The full redeemed response is kept for the VPN offer, while finish only gets the
            // redeemed part.
            val redeemed = (response as? AppResult.Ok)?.value
            if (response is AppResult.Ok) steps.accepted(controller.p.now())
            val result = if (response is AppResult.Ok) AppResult.Ok(response.value.redeemed) else response as AppResult.Err

            // pendingJoin is cleared only after finish succeeds. On any failure, including an
            // unreachable server, the invite stays and join can be retried.
            if (!finish(result, invite.serverId, invite.addresses, invite.pins, address, false, redeemed?.ssh, hold = true)) {
                steps.fail(); return@launch
            }
            pendingJoin = null

            // Apply the VPN offer when server, keys and offer are all there; a failure
            // the server reported is explained instead, if it can be.
            val server = redeemed?.let { r -> controller.servers.firstOrNull { it.paired?.serverId == r.redeemed.serverId } }
            val offer = redeemed?.vpn
            // A null note leaves the "Joining" message as it was, so only a VPN outcome replaces
            // it.
            val vpnNote: String? = when {
                server == null || keys == null || offer == null -> null
                else -> offer.failed?.let { vpnWhy(it) } ?: joinVpn(server, keys, offer)
            }
            steps.saved(controller.p.now())
            if (server != null) settle(server, expectNetwork = false)
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            if (vpnNote != null) message = vpnNote

            // Offer the password screen if the joined server still needs one.
            if (server != null) askPassword(server.id)

            // Otherwise the typed password goes to the first-password flow.
            if (server != null && server.paired?.needsPassword != true) {
                controller.firstPassword.afterJoin(server, password)
            }
        }
    }

    /**
     * Opens the choose-password screen for a server that still needs a password,
     * and records in [passwordAsked] that it was asked.
     */
    internal fun askPassword(serverId: String) {
        val server = controller.servers.firstOrNull { it.id == serverId } ?: return
        // A server with no paired data counts as not needing a password.
        if (server.paired?.needsPassword != true) return
        passwordAsked += server.id
        controller.go(Screen.ChoosePassword(server.id))
    }

    /**
     * On the home screen with no gate showing, asks once for the first online
     * server that still needs a password.
     */
    fun passwordTick() {
        if (controller.demo || controller.screen != Screen.Home || controller.introStage != Controller.IntroStage.NONE ||
            controller.termsGate || controller.vpnGateShown) return
        // Picks the first match in server order, so one server is asked per tick.
        val server = controller.servers.firstOrNull {
            it.paired?.needsPassword == true && it.id !in passwordAsked &&
                controller.reach[it.id] == Reach.ONLINE
        } ?: return
        askPassword(server.id)
    }

    // This part completes a pairing once a
    // redeemed server answer has arrived: it checks the answer, stores its key, picks or
    // builds the matching server entry, applies SSH details, saves it and selects it.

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
                    pins = pins,
                    deviceId = d.deviceId,
                    role = d.role,
                    person = d.person,
                    personName = d.personName,
                    version = d.serverVersion,
                    needsPassword = d.needsPassword,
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
                    runsZalvoTix = true,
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
                val base = entry.copy(name = name, webUrl = webUrl, runsZalvoTix = true, paired = paired)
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

    fun reset() {
        phase = PairPhase.IDLE
        message = ""
        detail = ""
        pendingJoin = null
        steps = JoinSteps()
    }

    // SIGN THIS DEVICE OUT OF THE SERVER, THEN FORGET THE GRANT. IN THAT ORDER.
    fun unpair(s: Server) {
        val p = s.paired ?: return
        c.scope.launch {
            val outcome: AppResult<*>? = withContext(c.p.io) {
                onServer(s) { a, k, pin -> api.revokeDevice(a, k, p.deviceId, pin) }
            }
            // WE FORGET OUR SIDE WHATEVER THE SERVER SAID.
            forgetKeyFor(p.serverId, s)
            ServerAppIcons.forget(s.id)
            c.remove(s)
            // A NULL OUTCOME IS REPORTED THE SAME WAY AS AN OFFLINE SERVER.
            when (outcome) {
                is AppResult.Ok -> c.say(
                    "${s.name} was removed and this device was signed out of it.")
                is AppResult.Err -> c.say(
                    "${s.name} was removed here, but " +
                        (if (outcome.offline) "it could not be reached"
                        else "it did not sign this device out (${outcome.message})") +
                        ", so the server still lists this device. Remove it from the server's devices list.", true)
                null -> c.say(
                    "${s.name} was removed here, but it could not be reached, " +
                        "so the server still lists this device. Remove it from the server's devices list.", true)
            }
        }
    }

    // READ THE APP TILES AND THE DEVICE LIST FROM ONE SERVER.
    fun load(s: Server) {
        val p = s.paired ?: return
        // AT MOST ONE LOAD PER SERVER AT A TIME. THE FLAG IS CLEARED IN FINALLY, SO A FAILED OR
        // CANCELLED LOAD STILL ALLOWS THE NEXT ONE.
        if (loading[s.id] == true) return
        loading[s.id] = true
        c.scope.launch {
            try {
                // The tiles, the dashboards and the device list (with its own copies removed), and
                // the rest a server's page shows.
                withContext(c.p.io) { loadServer(s, p) }
            } finally {
                loading.remove(s.id)
            }
        }
    }

    // FETCH ONLY THE ICONS STILL WANTED FOR THIS SERVER, AT MOST 24.
    internal fun loadIcons(s: Server, tiles: List<AppTile>) {
        // THE CAP OF 24 APPLIES TO EACH CALL.
        for (t in ServerAppIcons.wanted(s.id, tiles).take(24)) {
            val got = onServer(s, iconCall(t))
            when (got) {
                is AppResult.Ok -> ServerAppIcons.store(s.id, t, got.value)
                // OFFLINE IS RETRIED LATER; ANY OTHER ERROR IS STORED AS NO ICON.
                is AppResult.Err ->
                    if (got.offline) ServerAppIcons.retryLater(s.id, t.app)
                    else ServerAppIcons.store(s.id, t, null)
            }
        }
    }

    // OTHER DEVICE ROWS THAT CARRY THIS DEVICE'S LABEL.
    fun oldCopies(s: Server): List<DeviceRow> {
        val p = s.paired ?: return emptyList()
        val all = devices[s.id] ?: return emptyList()
        // WHO WE ARE IS WHAT THE SERVER SAYS, NOT WHAT IS ON SCREEN.
        val me = all.firstOrNull { it.current }
            ?: all.firstOrNull { it.id == p.deviceId } ?: return emptyList()
        // A BLANK LABEL GIVES AN EMPTY SET, SO NO ROW MATCHES AND THERE ARE NO OLD COPIES.
        val mine = setOfNotNull(me.label.takeIf { it.isNotBlank() })
        // NEVER LIST OUR OWN ROW: IT IS EXCLUDED BY ITS ID, BY THE PAIRED DEVICE ID AND BY THE
        // CURRENT FLAG.
        return all.filter { it.id != me.id && it.id != p.deviceId &&
            !it.current && it.label in mine }
    }

    // THE OLD COPIES THAT ALSO SHARE THIS DEVICE'S PLATFORM.
    fun ownCopies(s: Server, list: List<DeviceRow>? = devices[s.id]): List<DeviceRow> {
        val p = s.paired ?: return emptyList()
        val all = list ?: return emptyList()
        val me = all.firstOrNull { it.current }
            ?: all.firstOrNull { it.id == p.deviceId } ?: return emptyList()
        // WITH NO PLATFORM ON OUR OWN ROW, NOTHING COUNTS AS AN OWN COPY AND NOTHING IS SWEPT.
        val mine = me.platform?.takeIf { it.isNotBlank() } ?: return emptyList()
        return oldCopies(s).filter { it.platform == mine }
    }

    // A leftover device we cannot prove is ours is never swept, just shown.
    // ONLY FOR NON-MEMBER PAIRINGS, AND ONCE PER SERVER.
    internal fun autoRemoveOwnCopies(s: Server) {
        val paired = s.paired ?: return
        if (paired.isMember) return
        // THE SERVER IS MARKED AS CLEANED BEFORE ANY REMOVAL AND EVEN WHEN NOTHING MATCHES, SO A
        // FAILED SWEEP IS NOT TRIED AGAIN ON THE NEXT LOAD.
        if (!autoCleaned.add(s.id)) return
        val rows = ownCopies(s).ifEmpty { return }
        var removed = 0
        for (row in rows) {
            val result = onServer(s, revokeCall(row))
            // STOP AT THE FIRST ERROR. ANY REMAINING COPIES STAY LISTED FOR REMOVEOLDCOPIES.
            if (result is AppResult.Err) break
            removed++
        }
        // REFRESH THE DEVICE LIST ONCE SOMETHING WAS REMOVED.
        if (removed > 0) onServer(s, devicesCall())
            .okOrNull?.let { devices[s.id] = it }
    }

    // REMOVE THE OLD COPIES ONE AT A TIME, AND WHAT IT IS TOLD IS THE COUNT.
    fun removeOldCopies(s: Server, done: (Int, String) -> Unit) {
        // THE LIST IS TAKEN NOW. A REFRESH DURING THE REMOVALS DOES NOT CHANGE WHICH ROWS ARE
        // TRIED.
        val rows = oldCopies(s)
        c.scope.launch {
            var gone = 0
            var firstFailure: String? = null
            for (row in rows) {
                val r = withContext(c.p.io) { onServer(s, revokeCall(row)) }
                when (r) {
                    is AppResult.Ok -> gone++
                    is AppResult.Err -> if (firstFailure == null) firstFailure = r.message
                }
            }
            val n = rows.size
            val summary = when {
                n == 0 -> "No leftover copies here."
                // ONE REMOVED GIVES "REMOVED 1 LEFTOVER COPY."; THREE GIVE "REMOVED 3 LEFTOVER
                // COPIES."
                gone == n -> "Removed $gone leftover cop${if (gone == 1) "y" else "ies"}."
                // TRIM DROPS THE TRAILING SPACE WHEN THERE IS NO FAILURE MESSAGE.
                gone == 0 -> "Could not remove them. ${firstFailure ?: ""}".trim()
                else -> "Removed $gone of $n. ${firstFailure ?: ""}".trim()
            }
            // GONE COUNTS ONLY THE SUCCESSFUL REMOVALS, NOT THE ROWS THAT WERE TRIED.
            done(gone, summary)
        }
    }

    // SIGN ANOTHER DEVICE OUT OF THIS SERVER, THEN RELOAD ITS LIST.
    fun signOutDevice(s: Server, id: String) {
        c.scope.launch {
            val r = withContext(c.p.io) { onServer(s) { a, k, pin -> api.revokeDevice(a, k, id, pin) } }
            if (r is AppResult.Err) c.say(r.message, true)
            else { load(s); c.say("That device was signed out.") }
        }
    }

    // CHANGE THE PASSWORD ON THIS SERVER. ON SUCCESS THE SSO SIDE IS TOLD THE NEW ONE;
    // DONE GETS THE ERROR MESSAGE, OR NULL.
    fun changePassword(s: Server, current: String, new: String, done: (String?) -> Unit) {
        c.scope.launch {
            val r = withContext(c.p.io) { PairHubChangePasswordRequest(this@PairHub, s, current, new)() }
            if (r !is AppResult.Err) c.sso.afterPassword(s, new)
            done(if (r is AppResult.Err) r.message else null)
        }
    }

    internal fun openTile(s: Server, t: AppTile) { t.address?.let { controller.openWeb(s, it, t.title) } }

    fun openDashboard(s: Server, d: DashboardLink, start: Boolean = false) {
        val dk = Dashboards.key(s.id, d.id)
        // An open tab for this dashboard that still has a session is reused.
        val open = controller.openTabs().firstOrNull { it.dashboard == dk && it.session != null }
        if (open != null) {
            if (start) open.start = true
            if (controller.wide) { controller.screen = Screen.Home; controller.select(s.id); controller.activeTab = open.id }
            else controller.showTab(open)
            return
        }
        if (!controller.openWeb(s, d.url, d.name)) return
        // The newest untagged tab with this URL is taken as the one openWeb just made.
        controller.openTabs().lastOrNull { it.url == d.url && it.dashboard == null }?.let {
            it.dashboard = dk
            it.start = start
        }
    }

    fun isStartDashboard(url: String?): Boolean {
        url ?: return false
        if (!startWanted()) return false
        return (Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, startLists())
            as? Dashboards.Start.Open)?.at?.dash?.url == url
    }

    fun startForNextTime() {
        if (!startWanted()) return
        val at = Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, startLists())
        if (at is Dashboards.Start.Open) openDashboard(at.at.server, at.at.dash, start = true)
    }

    fun loadDashboards(s: Server) {
        if (s.paired == null || loading[s.id] == true) return
        // The set, locked because the fetch runs on another thread, stops two fetches for one server
        // running at once; finally frees the server even on failure or cancel.
        synchronized(dashAsking) { if (!dashAsking.add(s.id)) return }
        controller.scope.launch {
            try { withContext(controller.p.io) { fetchDashboards(s) } }
            finally { synchronized(dashAsking) { dashAsking.remove(s.id) } }
        }
    }

    fun allDashboards(): List<DashboardAt> = Dashboards.all(controller.servers, dashboards) { loading[it.id] == true }

    fun loadAllDashboards(again: Boolean = false) {
        controller.servers.forEach { if (it.paired != null && (again || dashboards[it.id] == null)) loadDashboards(it) }
    }

    fun openAtStart(startedAt: Long, limitMs: Long = 20_000): Boolean {
        // Decided once per run; later calls return true without opening anything.
        if (startDecided) return true
        val st = controller.settings
        if (!startWanted()) { startDecided = true; return true }
        val here = listOf(controller.screen.toString(), controller.selected, controller.opened, controller.webPage?.id)
        // The first call records where the user was; any change from that place counts as moving away.
        val first = startPlace ?: here.also { startPlace = it }
        val away = controller.screen != Screen.Home || here != first
        // With the default limit, a start more than 20 000 ms ago stops the wait.
        val late = controller.p.now() - startedAt > limitMs
        if (away || late) { startDecided = true; return true }
        return when (val a = Dashboards.atStart(true, st.startDashboard, controller.servers, startLists())) {
            is Dashboards.Start.Wait -> false
            Dashboards.Start.Home -> { startDecided = true; true }
            is Dashboards.Start.Open -> { startDecided = true; openDashboard(a.at.server, a.at.dash, start = true); true }
        }
    }

    fun startWanted(): Boolean =
        controller.settings.dashboardAtStart ||
            (!controller.settings.dashboardStartAsked && controller.memberMode)

    fun startShownOn(): Boolean =
        controller.settings.dashboardAtStart ||
            (!controller.settings.dashboardStartAsked && controller.memberMode && allDashboards().size == 1)

    fun setDashboardAtStart(on: Boolean, at: DashboardAt? = null) {
        val pick = at ?: Dashboards.startChoice(controller.settings.startDashboard, allDashboards())
        controller.updateSettings(controller.settings.copy(
            dashboardAtStart = on,
            dashboardStartAsked = true,
            startDashboard = if (on && pick != null) pick.key ?: controller.settings.startDashboard else controller.settings.startDashboard,
        ))
    }

    fun panelAddress(s: Server): String? = panelWays(s).firstOrNull()

    // True when the address names its host by a public-looking name rather than an IP or a local name.
    fun byName(a: String): Boolean {
        val host = a.substringAfter("://").substringBefore('/').substringBeforeLast(':').trim('[', ']')
        return host.any { it.isLetter() } && ':' !in host && !host.endsWith(".internal") && !host.endsWith(".local")
    }

    // Candidate panel addresses in the order they should be tried.
    fun panelWays(s: Server): List<String> {
        // VPN IPs go first only when no default way is set and the VPN is up.
        val strongIp = s.defaultWay == null && vpnUp(s)
        val ips = if (strongIp) addressesFor(s).filter { isVpnAddress(it) } else emptyList()
        val names = addressesFor(s).filter { byName(it) }
        val extra = if (controller.backupServers.isBackupServer(s)) controller.backupPanel.waysOf(s) else emptyList()
        return (ips + listOfNotNull(s.defaultWay) + extra + (if (s.paired?.seamlessDomain == true) names else emptyList()) + listOfNotNull(s.paired?.panelUrl) + names + addressesFor(s)).map { it.trimEnd('/') }.distinct()
    }

    internal fun panelVia(s: Server, only: String? = null): Pair<String?, AppResult<PanelSession>> {
        val k = keyOf(s) ?: return null to Err("no_key", "This computer has lost its key for ${s.name}. Pair it again.")
        var last: AppResult<PanelSession> = Err("offline", "Couldn't reach ${s.name}.", offline = true)
        // Cleared on every run so it only reports addresses tried in this run.
        signInSkipped = null
        for (a in (if (only != null) listOf(only) else panelWays(s))) {
            val host = a.substringAfter("://").substringBefore('/').substringBefore(':')
            val r = api.panelSession(a, k, pinFor(s, a),
                if (s.paired?.seamlessDomain == true && byName(a) && host in s.paired.panelHosts) host else null)
            // A "not a panel" or offline answer moves on to the next address; any other result, success
            // or error, ends the search with that address.
            if (r is Err && r.code == "not_panel") { if (signInSkipped == null) signInSkipped = a; last = r; continue }
            if (r is Err && r.offline) { last = r; continue }
            return a to r
        }
        // A null address means no address gave a usable answer; the last skip reason is returned.
        return null to last
    }

    internal fun panelSession(s: Server): AppResult<PanelSession> =
        onServer(s) { a, k, pin -> api.panelSession(a, k, pin, null) }

    /** Returns `swapped[x]`, or else maps `x` onto the swapped base of an entry with the same origin.
     *  Falls back to `x` itself when nothing matches. */
    private fun followHttpsSw(swapped: HashMap<String, String>, x: String?): String? {
        if (x == null) return null
        swapped[x]?.let { return it }
        // Only the path after the origin is carried over. The swapped base loses its trailing
        // slash so the join has no double slash.
        return swapped.entries.firstOrNull { origin(it.key) == origin(x) }
            ?.let { it.value.trimEnd('/') + x.removePrefix(origin(x)) }
            ?: x
    }

    /** Records the keyring check result on the server's pairing, saving only when something changes. */
    private fun keyringUpdate(kept: Boolean, at: String?, s: Server): () -> Unit = {
        val i = controller.servers.indexOfFirst { it.id == s.id }
        val p = controller.servers.getOrNull(i)?.paired
        if (p != null && (!p.isMember || p.ownKeyring) &&
            (!p.keyringChecked || p.keyringKept != kept || kept && at != null && p.keyringAt != at)
        ) {
            // A server no longer in the list gives index -1 and a null pairing, so nothing is
            // written. When kept without a new time, the old time stays. When not kept, the time
            // is cleared.
            controller.servers[i] = controller.servers[i].copy(paired = p.copy(
                keyringKept = kept,
                keyringAt = if (kept) at ?: p.keyringAt else null,
                keyringChecked = true))
            controller.save()
        }
    }

    private fun probeCall(): (String, String, String?) -> AppResult<Capabilities> = { a, k, pin ->
        api.capabilities(a, k, pin)
    }

    /** True for IP literal hosts: digits and dots only, or anything containing a colon. */
    private fun ipHostFilter(): (String) -> Boolean = { h ->
        h.all { it.isDigit() || it == '.' } || h.contains(':')
    }

    private fun iconCall(t: AppTile): (String, String, String?) -> AppResult<AppIconFile> = { a, k, pin ->
        api.appIcon(a, k, t.app, pin)
    }

    private fun revokeCall(d: DeviceRow): (String, String, String?) -> AppResult<Unit> = { a, k, pin ->
        api.revokeDevice(a, k, d.id, pin)
    }

    private fun devicesCall(): (String, String, String?) -> AppResult<List<DeviceRow>> = { a, k, pin ->
        api.devices(a, k, pin)
    }

    private fun movedFilter(): (Server) -> Boolean = {
        controller.serverMove.movedTo(it) != null
    }

    private fun panelSessionCall(): (String, String, String?) -> AppResult<PanelSession> = { a, k, pin ->
        api.panelSession(a, k, pin)
    }

    public companion object {
        public const val DASH_FILE: String = "dashboards.json"

        public const val WG_PENDING: String = "pair:wg"

        public const val REDEEM_PATIENT_MS: Int = 60000

        /**
         * 900000 ms is 15 minutes.
         */
        public const val UNLOCK_PENDING_MAX_MS: Long = 900000L

        /**
         * 180000 ms is 3 minutes; NOT_PANEL_MS and HEAL_EVERY_MS use the same span.
         */
        public const val VPN_ANSWER_MS: Long = 180000L

        public const val NOT_PANEL_LOOKS: Int = 3

        public const val NOT_PANEL_MS: Long = 180000L

        public const val REACH_NOTE: String = "Can't reach"

        public const val HEAL_EVERY_MS: Long = 180000L

        ///Strip scheme, port, path from one stored api address.
        fun hostOf(address: String): String? {
            var x = address.trim()
            if (x.isEmpty()) return null
            val scheme = x.indexOf("://")
            if (scheme >= 0) x = x.substring(scheme + 3)
            x = x.substringBefore('/').substringBefore('?').substringBefore('#')
            // A bracketed IPv6 such as "[::1]:443" yields "::1"; an empty bracket gives null.
            if (x.startsWith("[")) return x.substring(1).substringBefore(']').ifEmpty { null }
            val colon = x.indexOf(':')
            if (colon >= 0 && x.indexOf(':', colon + 1) < 0) x = x.substring(0, colon)
            return x.ifEmpty { null }
        }

        ///True only for an IP literal (dotted-quad IPv4 or colon-hex IPv6), no hostname.
        fun isIpLiteral(host: String): Boolean {
            if (':' in host) return Regex("""^[0-9A-Fa-f:]+$""").matches(host)
            val p = host.split('.')
            return p.size == 4 && p.all { o -> o.none { !it.isDigit() } && o.toIntOrNull()?.let { it in 0..255 } == true }
        }

        /** True when the host is an IPv4 address in 100.64.0.0/10. */
        fun isVpnAddress(a: String): Boolean {
            val p = a.substringAfter("://").substringBefore('/').substringBeforeLast(':')
                .split('.')
                .mapNotNull { it.toIntOrNull() }
            if (p.size == 4 && p[0] == 100) {
                // A /10 under 100 fixes only the top two bits of the second octet, so that octet
                // runs from 64 to 127.
                if (p[1] in 64 until 128) return true
            }
            return false
        }

        ///Destination order for the app api. VPN addresses always come first. With isAppApi the rest
        ///of the addresses and then the panel hosts follow; otherwise the non-VPN IP literals follow,
        ///and host names come last. Empty entries and case-insensitive duplicates are dropped.
        fun apiOrder(addresses: List<String>, panelHosts: List<String>, isAppApi: Boolean): List<String> {
            val vpn = addresses.filter { isVpnAddress(it) }
            val seen = HashSet<String>()
            return if (isAppApi) {
                (vpn + addresses + panelHosts)
                        .filter { it.isNotEmpty() && it.lowercase() !in seen && seen.add(it.lowercase()) }
            } else {
                // Without the app api, VPN addresses lead, then the other IP literals; host names
                // follow only after every literal.
                val ours = vpn + addresses.filter { !isVpnAddress(it) && isIpLiteral(hostOf(it) ?: it) }
                val names = (panelHosts + addresses + vpn).filter { !isIpLiteral(hostOf(it) ?: it) }
                (ours + names).filter { it.isNotEmpty() && it.lowercase() !in seen && it.lowercase().let { k -> seen.add(k) } }
            }
        }

        private const val HEAL_COOLDOWN_MS = 180_000L

        private const val AFTER_SKIP_MS = 60_000L
    }
}
