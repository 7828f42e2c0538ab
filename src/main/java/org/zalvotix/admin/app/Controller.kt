/*
 * Holds the admin app's shared state: Compose snapshot lists, maps and `mutableStateOf` properties
 * that screens observe and recompose on, next to plain maps and fields for bookkeeping the UI
 * never observes. The constructor takes the platform, a coroutine scope, a set of millisecond
 * timings and a few limits. Dozens of feature hubs receive this controller as `this`. Eager hubs
 * are built in declaration order while the controller is still being constructed, so any field
 * declared below a hub still holds its default or null while that hub's constructor runs. Lazy
 * hubs are built on first access instead.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode

/**
 * The timing parameters are private `var`s, so only code inside this class can reassign them after
 * construction. `CHIPS_LIMIT_MS` is `internal`, so any code in the same module can read it.
 */
class Controller(
    private val p: Platform,
    private val scope: CoroutineScope,
    private var restartPollMs: Long,
    private var restartWaitMs: Long,
    private var vaultPatienceMs: Long,
    private var restartGraceMs: Long,
    private var unlockPollMs: Long,
    private var unlockWaitMs: Long,
    private var unlockNextDiskMs: Long,
    private var retryDelayMs: Long,
    private var reconnectBaseMs: Long,
    private var wakeCheckMs: Long,
    private var unlockKeyPollMs: Long,
    private var unlockKeyPatienceMs: Long,
    private var unlockKeyGraceMs: Long,
    private var spareDelayMs: Long,
    private val panelMax: Int,
    private val pageMax: Int,
    internal val CHIPS_LIMIT_MS: Long
) {
    // A move of the user's position, kept so it can be walked back.
    private class Ret(val from: Spot, val to: Spot)

    /**
     * A snapshot list: adding, removing or replacing a `Server` recomposes every composable that
     * reads it.
     */
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()
    var settingsState by mutableStateOf<Settings?>(null)
    var introStage by mutableStateOf(0)
    var resumed by mutableStateOf(false)
    /**
     * These two are plain fields, not Compose state, so changing them never triggers recomposition
     * on its own.
     */
    private var vpnAllowedAt: Int = 0
    private var vpnAllowedWas: Boolean = false
    var vaultOpenedOnce by mutableStateOf(false)
    var vpnSkipBox by mutableStateOf(false)
    var vpnAsk by mutableStateOf(false)
    /**
     * A stored callback. It stays set until some member clears it, so holding it keeps alive
     * whatever the lambda captured.
     */
    private var vpnPending: (() -> Unit)? = null
    private var vpnAnswered: Boolean = false
    private var partnerList: List<PartnerApp> = emptyList()
    /**
     * Declared `lateinit`, so reading it before its first assignment throws
     * `UninitializedPropertyAccessException` rather than returning null.
     */
    private lateinit var vaultPartner: PartnerApp
    /**
     * Plain `HashMap`s keyed by string. They are not observable and not synchronized, so they must
     * only be touched from one thread at a time.
     */
    private val joinedAt = HashMap<String, Long>()
    private val joinBusyAt = HashMap<String, Long>()
    var screen by mutableStateOf<Screen?>(null)
    var opened by mutableStateOf<String?>(null)
    var sectionState by mutableStateOf<SettingsSection?>(null)
    var extTabState by mutableStateOf(0)
    var sectionSheet by mutableStateOf<SettingsSection?>(null)
    var selected by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)
    var refreshing by mutableStateOf(false)
    /**
     * Observable per-key map: putting or removing an entry recomposes readers of that key.
     */
    val reach = mutableStateMapOf<String, Reach>()
    /**
     * A public but plain `HashMap`. Writes to it are invisible to Compose, unlike the `reach` map
     * above.
     */
    val unreachableSince = HashMap<String, Long>()
    var hosts by mutableStateOf<List<String>>(emptyList())
    val checkResults = mutableStateMapOf<String, String>()
    var checking by mutableStateOf(false)
    private var noticeJob: Job? = null
    /**
     * Built from the platform during construction, so it exists before any hub below runs its
     * constructor.
     */
    private val ssh: SshAccess = SshAccess(p)
    private var demo: Boolean = false
    private var secretsSeenResume: Int = 0
    private var retryAfterUnlock: (() -> Unit)? = null
    private var retryAfterUnlockAt: Long = 0L
    val companyKeys = CompanyKeys(this)
    /**
     * `by lazy` uses the default synchronized mode. `NamecheapVia` is constructed once, on first
     * read, by whichever thread reads it first.
     */
    val namecheapVia by lazy { NamecheapVia(this) }
    private var vaultSeen: SecretsStatus? = null
    private var vaultLookedAt: Long = 0L
    private var vaultWasOpening: Boolean = false
    var secretsRev by mutableStateOf(0)
    val vaultFacts = VaultFacts(this)
    val privateNet by lazy { PrivateNet(this) }
    val selfHeal = SelfHealHub(this)
    val ovh = OvhHub(this)
    val hetznerKey = HetznerKeyHub(this)
    val contabo = ContaboHub(this)
    val njalla = NjallaHub(this)
    val hetzner = HetznerHub(this)
    val upcloud = UpCloudHub(this)
    val alphavps = AlphaVpsHub(this)
    val wizard = Wizard(this)
    /**
     * The only hub here that receives the platform instead of the controller.
     */
    val installer = Installer(p)
    val providers = ProviderHub(this)
    val checklist = Checklist(this)
    val pair = PairHub(this)
    val access by lazy { Access(this) }
    val dnsZone by lazy { DnsZone(this) }
    val diskUnlock = DiskUnlockHub(this)
    val keyHealth = KeyHealthHub(this)
    val vaultCopy by lazy { VaultCopy(this) }
    val appLoginDoor by lazy { AppLoginDoor(this) }
    val removal by lazy { Removal(this) }
    /**
     * `internal` and mutable, so other classes in the module can add or remove keys directly. Any
     * rule about its contents has to hold across all of them.
     */
    internal val autoUnlocking = HashSet<String>()
    var incoming by mutableStateOf<String?>(null)
    val devices = DevicesHub(this)
    val ext = ExtHub(this)
    val safety = SafetyHub(this)
    val costs = CostsHub(this)
    val setup = ServerSetup(this)
    val keys = ManagedKeys(this)
    val recover = RecoveryHub(this)
    val recovery = ServerRecoveryHub(this)
    val backIn = GetBackInHub(this)
    val appsGaveUp = mutableStateMapOf<String, Boolean>()
    val adopt = AdoptHub(this)
    val domains = DomainsHub(this)
    var quickDialog by mutableStateOf<String?>(null)
    var restartPanel by mutableStateOf<String?>(null)
    internal val expectedOffline = HashSet<String>()
    var wide by mutableStateOf(false)
    val terminalTabs = mutableStateListOf<TermTab>()
    var activeTabState by mutableStateOf(0)
    var unlockPanel by mutableStateOf<String?>(null)
    private var unlockJob: Job? = null
    /**
     * Kept as a `CharArray` rather than a `String`, so the contents can be overwritten in place
     * once they are no longer needed.
     */
    internal var pendingSecret: CharArray? = null
    val status = mutableStateMapOf<String, ServerStatus>()
    val sshMode = mutableStateMapOf<String, SshMode>()
    val hostKeyChanged = mutableStateMapOf<String, Boolean>()
    val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()
    val sshNote = mutableStateMapOf<String, String>()
    val keyWaitsVault = mutableStateMapOf<String, Boolean>()
    val keyBusy = mutableStateMapOf<String, Boolean>()
    /**
     * Private per-key bookkeeping: `PollGate`, `Snap` and a `Long` per key, plus one shared
     * `RateLimit`. All of it is unobserved, plain state.
     */
    private val gates = HashMap<String, PollGate>()
    private val snaps = HashMap<String, Snap>()
    private val lastFull = HashMap<String, Long>()
    private val limiter = RateLimit()
    /**
     * The handles to the `pollJob` and `reconnectJob` coroutines are kept so they can be cancelled
     * or checked. A null value means no job has been stored.
     */
    private var busy: Boolean = false
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    private var bringToFront: (() -> Unit)? = null
    private val sshAddressLogged = HashMap<String, String>()
    val enroll by lazy { ServerEnroll(this) }
    val bank by lazy { RestoreBank(this) }
    val appKeys by lazy { AppKeys(this) }
    val keyRec by lazy { KeyRec(this) }
    val vaultChanges by lazy { VaultChanges(this) }
    val inviteWizard by lazy { InviteWizard(this) }
    private var reconcileOnOpen: Boolean = false
    val patrol by lazy { Patrol(this) }
    val autoSetup = AutoSetupHub(this)
    val firstRun by lazy { FirstRun(this) }
    val firstPassword = FirstPasswordHub(this)
    val sso = MemberSso(this)
    val memberVault = MemberVaultHub(this)
    private val checkSince = HashMap<String, Long>()
    val dnsWanted by lazy { DnsWanted(this) }
    val notices by lazy { Notices(this) }
    val activity by lazy { ActivityLog(this) }
    val serverMove by lazy { ServerMove(this) }
    val disk by lazy { DiskCheck(this) }
    val tidy by lazy { DiskTidy(this) }
    val diskGrow by lazy { DiskGrow(this) }
    val hostCheck by lazy { HostCheck(this) }
    val vaultMove by lazy { VaultMove(this) }
    val vaultJoin by lazy { VaultJoin(this) }
    val companies by lazy { Companies(this) }
    val netOwners by lazy { NetOwners(this) }
    var versionsFor by mutableStateOf<String?>(null)
    var keysReveal by mutableStateOf<String?>(null)
    val networks by lazy { NetworkFacts(this) }
    val partners by lazy { PartnerApps(this) }
    val pcImport by lazy { PcImport(this) }
    val sshNames by lazy { SshNames(this) }
    val users by lazy { Users(this) }
    val sudo by lazy { SudoSesh(this) }
    val caps by lazy { ServerCaps(this) }
    val health by lazy { Health(this) }
    var dashEditing by mutableStateOf(false)
    val peopleHub by lazy { PeopleHub(this) }
    val sshRefresh by lazy { SshRefresh(this) }
    val keyRefresh by lazy { KeyRefresh(this) }
    val blocks by lazy { Blocks(this) }
    val updateAll by lazy { UpdateAll(this) }
    val weekly by lazy { WeeklyUpdates(this) }
    val apps by lazy { AppUpdates(this) }
    val security by lazy { SecurityHub(this) }
    val revoke by lazy { RevokeOwner(this) }
    val backupServers by lazy { BackupServers(this) }
    val deviceKeys = DeviceKeyHub(this)
    val backupPanel by lazy { BackupPanel(this) }
    val storageBoxes by lazy { StorageBoxes(this) }
    val hzBackups by lazy { HzBackups(this) }
    val backupLink by lazy { BackupLink(this) }
    val mailRelay by lazy { MailRelay(this) }
    val backupSetup by lazy { BackupSetup(this) }
    val backupKeys by lazy { BackupKeys(this) }
    val serverRestore by lazy { ServerRestore(this) }
    val backupLinks by lazy { BackupLinks(this) }
    val tools by lazy { Tools(this) }
    val backupAccess by lazy { BackupAccess(this) }
    val relay by lazy { Relay(this) }
    val offsite by lazy { OffsiteKey(this) }
    val connect by lazy { OffsiteConnect(this) }
    val backupNet by lazy { BackupNet(this) }
    val sshVpn by lazy { SshVpnMode(this) }
    val rangeClash by lazy { RangeClash(this) }
    var hiddenRoles by mutableStateOf<Set<String>>(emptySet())
    private var afterRefresh: (() -> Unit)? = null
    var chipsLimitReached by mutableStateOf<String?>(null)
    private val redo = HashMap<String, Redo>()
    private var lastReconnectTick: Long = 0L
    internal val fullPending = HashSet<String>()
    /**
     * Together with `lookSeq` below, these are the only thread-safe containers in the class. They
     * can be updated from several coroutines without outside locking.
     */
    private val looksRunning = AtomicInteger()
    private val lookSeq = ConcurrentHashMap<String, Int>()
    /**
     * Observable counterparts of the private timestamp maps. The UI can show them because they are
     * snapshot state.
     */
    val starting = mutableStateMapOf<String, Boolean>()
    private val keyLoadAt = HashMap<String, Long>()
    private val factSig = HashMap<String, String>()
    val factRuns = mutableStateMapOf<String, Int>()
    val lastGoodAt = mutableStateMapOf<String, Long>()
    var lockedStartSkipped by mutableStateOf(false)
    var vaultEverOpen by mutableStateOf(false)
    @Volatile
    private var wakeChecks: Boolean = false
    @Volatile
    private var gating: Boolean = false
    private val sshErrorLogged = HashMap<String, String>()
    private val sshPausedUntil = HashMap<String, Long>()
    internal val sshRetryPending = HashSet<String>()
    private val deviceTried = HashSet<String>()
    val systemJobs = mutableStateMapOf<String, String>()
    /**
     * A second `lateinit`. Reading it before it has been set throws, just like `vaultPartner`.
     */
    private lateinit var guideReturn: Screen
    /**
     * An ordered list of `Ret` moves. Walking it from the end returns the most recent move first.
     */
    private val returns = ArrayList<Ret>()
    var settingsVisits by mutableStateOf(0)
    var unlockManualFor by mutableStateOf<String?>(null)
    private val unlockVaultAsked = HashSet<String>()
    var newTabAsk by mutableStateOf(false)
    private var tabsRestored: Boolean = false
    var certAsk by mutableStateOf<String?>(null)
    var webPage by mutableStateOf<String?>(null)
    /**
     * These three tab lists and the `spares` map are separate snapshot collections. The same
     * `TermTab` could sit in more than one of them, so removing it from one does not remove it
     * from the others.
     */
    val panels = mutableStateListOf<TermTab>()
    val spares = mutableStateMapOf<String, TermTab>()
    /**
     * The only map here declared through `mutableMapOf`, which gives an insertion-ordered
     * `LinkedHashMap`. It is not observable.
     */
    private val panelUsed: MutableMap<String, Long> = mutableMapOf()
    val pages = mutableStateListOf<TermTab>()
    var termPage by mutableStateOf(0)
    val phoneTabs = mutableStateListOf<TermTab>()
    /**
     * A private monitor object for `synchronized` blocks. Because it is never exposed, no outside
     * code can lock on it.
     */
    private val settingsLock = Any()

    /**
     * Compile-time constants, shared by every controller instance.
     */
    companion object {
        // 180_000 ms is three minutes.
        const val JOIN_SETTLE_MS = 180_000L
        // 25_000 ms is 25 seconds.
        const val SSH_PENALTY_MS = 25_000L
        // 1_800_000 ms is thirty minutes.
        const val FULL_EVERY_MS = 1_800_000L
        const val BUSY_DONE = "LIBREADMIN_BUSY_DONE"
        // 15_000 ms is fifteen seconds, the same value as `WAKE_GAP_MS`.
        const val PROBE_LIMIT_MS = 15_000L
        // 30_000 ms is thirty seconds.
        const val RECONNECT_CAP_MS = 30_000L
        const val WAKE_GAP_MS = 15_000L

        // True when the body parses as a JSON object carrying one of the portal's config keys.
        fun looksLikeZalvoTix(body: String): Boolean {
            // `parseToJsonElement` throws on malformed or empty text, and `.jsonObject` throws
            // when the root is an array or a primitive. The `catch` turns all of these into
            // `false`. For example, `[1]` and `""` both return `false`.
            return try {
                val o = Json.parseToJsonElement(body).jsonObject
                // Only the presence of a key is tested, never its value. One key is enough, so
                // `{"accent":null}` returns `true`, while `{"Etag":1}` returns `false` because key
                // matching is case-sensitive.
                o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
            } catch (e: Exception) {
                false
            }
        }
    }
}
