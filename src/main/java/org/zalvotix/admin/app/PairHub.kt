package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppApi
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.oneapp.LeftBehind
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.oneapp.SetupItem
import org.zalvotix.admin.oneapp.SharedInfo
import org.zalvotix.admin.oneapp.VpnInfo

/**
 * The app pairing and reading hub: pairing state, per-server app data
 * and the device keys stored per paired server.
 */
public class PairHub(internal val c: Controller) {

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
    public var pendingJoin: AppLink.Join? by mutableStateOf(null)

    // ── home screen state ──
    /** Per-server app data. */
    public val issue: SnapshotStateMap<String, String> = mutableStateMapOf()
    public val tiles: SnapshotStateMap<String, List<AppTile>> = mutableStateMapOf()
    public val dashboards: SnapshotStateMap<String, List<DashboardLink>> = mutableStateMapOf()

    /** Whether the launch destination has been decided. */
    public var startDecided = false
    /** The decided launch destination. */
    private var startPlace: List<String>? = null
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
    public val devices: SnapshotStateMap<String, List<DeviceRow>> = mutableStateMapOf()
    public val machine: SnapshotStateMap<String, Machine> = mutableStateMapOf()
    public val appPeople: SnapshotStateMap<String, List<AppPerson>> = mutableStateMapOf()
    public val setupItems: SnapshotStateMap<String, List<SetupItem>> = mutableStateMapOf()

    /** Servers whose loader is in flight. */
    public val loading: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    private val lastGood = HashMap<String, String>()
    private val vpnAnswered = HashMap<String, Long>()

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

    internal var vpnUpHook: ((Server) -> Boolean)? = null

    private val schemeLook = HashMap<String, Long>()

    private val notPanelSince = HashMap<String, NotPanel>()

    internal var notPanelMs: Long = NOT_PANEL_MS

    public val sshRefused: SnapshotStateMap<String, String> = mutableStateMapOf()
    public val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val sshAsked = HashSet<String>()

    private var vpnDownHook: ((Server) -> Boolean)? = null

    /** Per-box heal throttle. */
    internal val healAt = HashMap<String, Long>()

    public val appLeft: SnapshotStateMap<String, List<LeftBehind>> = mutableStateMapOf()

    public var steps: JoinSteps by mutableStateOf(JoinSteps())
    private var lastMark = 0L
    public var target: String by mutableStateOf("")
    public var pairedId: String? by mutableStateOf(null)
    private var typedInvite: AppLink.Invite? = null

    public val finishing: SnapshotStateMap<String, String> = mutableStateMapOf()
    public val vpnNote: SnapshotStateMap<String, Pair<String, String>> = mutableStateMapOf()
    public val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf()
    public val unlockFailed: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val passwordAsked = HashSet<String>()
    private var attachTo: String? = null
    private val autoCleaned = HashSet<String>()

    /**
     * Volatile so a value written on one thread is seen by reads on other threads.
     */
    @Volatile
    private var signInSkipped: String? = null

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
    }
}
