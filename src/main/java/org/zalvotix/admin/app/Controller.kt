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
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.PublicDns
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.RecentOpen
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.model.sshHost
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.oneapp.IncomingLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.ServerSecrets
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.platform.WebOpen
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost
import org.zalvotix.admin.status.Alert
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.Alerts
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ReadOnlyKey
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome
import org.zalvotix.admin.status.StatusParser
import org.zalvotix.admin.transfer.Transfer
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.PortalPrefs
import org.zalvotix.admin.ui.WebAddress
import org.zalvotix.admin.unlock.UnlockOutcome
import org.zalvotix.admin.unlock.UnlockOutput
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.admin.web.WebPolicy
// The body of stopReadOnlyKey lives in StopReadOnlyKey.kt; the member of the same name shadows it here.
import org.zalvotix.admin.app.stopReadOnlyKey as stopReadOnlyKeyBody

/**
 * The timing parameters are `var`s, so they can be reassigned after construction. Every parameter
 * after the platform has a default, so both `Controller(p)` and `Controller(p, scope)` build a
 * working controller. `CHIPS_LIMIT_MS` is `internal`, so any code in the same module can read it.
 */
class Controller(
    val p: Platform,
    /**
     * SupervisorJob keeps one failed job from cancelling the others, and the platform's UI
     * dispatcher keeps the Compose state writes on the main thread. A failed background job is
     * logged instead of escaping.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + p.uiDispatcher + ControllerExceptionHandler(p)),
    /**
     * With these defaults the restart watch polls every 4 s for up to 900 000 ms. That is 226
     * probes, since waited runs from 0 through 900 000 inclusive. Vault time of up to 1 800 000 ms
     * (450 polls) is added on top.
     */
    var restartPollMs: Long = 4_000L,
    var restartWaitMs: Long = 15 * 60_000L,
    var vaultPatienceMs: Long = 30 * 60_000L,
    /** How long a server may keep answering after the reboot was sent before we call it not restarted. */
    var restartGraceMs: Long = 2 * 60_000L,
    /** Time between polls while waiting for a server, in milliseconds. */
    var unlockPollMs: Long = 180_000L,
    /** How long to keep waiting for a server before giving up. */
    var unlockWaitMs: Long = 600_000L,
    /** How long a server may stay locked before the wait reports it. */
    var unlockNextDiskMs: Long = 12_000L,
    /** How long to wait before probing once more a server that was online or waiting to unlock
     *  and now reads unreachable; 0 turns the retry off. */
    var retryDelayMs: Long = 0L,
    /**
     * Added to the time of the first retry when a server is first seen unreachable. With 0, that
     * first retry is due at once.
     */
    var reconnectBaseMs: Long = 0L,
    var wakeCheckMs: Long = 0L,
    // Waits while LibreVault hands over the unlock key.
    var unlockKeyPollMs: Long = 750L,
    /**
     * Polling limit when no local ssh name can stand in; with a 750 poll the loop checks at waited
     * 0, 750, … 120000, so 161 times.
     */
    var unlockKeyPatienceMs: Long = 120_000L,
    /**
     * Shorter limit used once unlockFileAlias found an ssh name to fall back on: checks at 0 …
     * 12000, 17 times.
     */
    var unlockKeyGraceMs: Long = 12_000L,
    /**
     * Wait before warmSpare opens a spare; at zero the launched coroutine only yields before
     * checking spares.
     */
    internal var spareDelayMs: Long = 0L,
    /** Max panels kept per host. Opening one more closes that host's oldest. */
    private val panelMax: Int = 3,
    private val pageMax: Int = 3,
    /** How long the chips wait for a server's first reading before they show anyway: one probe's limit. */
    internal val CHIPS_LIMIT_MS: Long = PROBE_LIMIT_MS,
) {
    private val platform: Platform get() = p

    // A move of the user's position, kept so it can be walked back.
    private class Ret(val from: Spot, val to: Spot)

    /**
     * A snapshot list: adding, removing or replacing a `Server` recomposes every composable that
     * reads it.
     */
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()
    var settingsState by mutableStateOf(Settings())
    /** First-launch onboarding phase (NONE = main app). */
    var introStage by mutableStateOf(IntroStage.NONE)
    // Starts at 0; the allowed-probe cache keys on its value, so any change forces one new probe.
    var resumed by mutableStateOf(0)

    /** Cached allowed-state read: re-probed only once per resume. */
    private var vpnAllowedAt = -1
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
    // Kept mutable so the offered partner apps and the vault partner can be swapped after
    // construction.
    internal var partnerList: List<PartnerApp> = PartnerApps.recommended
    internal var vaultPartner: PartnerApp = PartnerApps.libreVault

    /**
     * Plain `HashMap`s keyed by string. They are not observable and not synchronized, so they must
     * only be touched from one thread at a time.
     */
    private val joinedAt = HashMap<String, Long>()
    private val joinBusyAt = HashMap<String, Long>()
    var screen by mutableStateOf<Screen>(Screen.Home)

    var opened by mutableStateOf<String?>(null)
    var sectionState by mutableStateOf(ServerSection.OVERVIEW)
    /** The open extension tab, or null when none is open. */
    var extTabState by mutableStateOf<String?>(null)

    var sectionSheet by mutableStateOf(false)
    /** The member page's open dialog ("password", "reconnect", "invites"), or null when none is open. */
    var memberSheet by mutableStateOf<String?>(null)
    /** How far a two-finger pinch has shrunk the app's wrapper; 1 is its natural size. */
    var wrapScale by mutableStateOf(1f)
    var selected by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)
    var notice by mutableStateOf<Notice?>(null)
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
    var hosts by mutableStateOf<List<SshHost>>(emptyList())
    val checkResults = mutableStateMapOf<String, String>()
    var checking by mutableStateOf(false)
    private var noticeJob: Job? = null
    /**
     * Built from the platform during construction, so it exists before any hub below runs its
     * constructor.
     */
    val ssh: SshAccess = p.ssh ?: SystemSsh(this)
    var demo = false

    private var secretsSeenResume: Int = 0
    /** An action to replay once the vault reads back available. */
    internal var retryAfterUnlock: (() -> Unit)? = null

    private var retryAfterUnlockAt: Long = 0L
    val companyKeys = CompanyKeys(this)
    /**
     * `by lazy` uses the default synchronized mode. `NamecheapVia` is constructed once, on first
     * read, by whichever thread reads it first.
     */
    val namecheapVia by lazy { NamecheapVia(this) }
    private var vaultSeen: SecretsStatus? = null
    /** Whether [vaultTick] last saw the lock firm ([vaultLocked]). */
    private var vaultLockedSeen = false
    /** Last time [vaultTick] took a reading, or -1 before the first. */
    private var vaultLookedAt = -1L
    private var vaultWasOpening: Boolean = false
    /** Revision counter that Compose observes for secrets state. */
    private val secretsRevState = mutableStateOf(0); var secretsRev: Int
        get() = secretsRevState.value
        set(value) { secretsRevState.value = value }

    val vaultFacts = VaultFacts(p.secrets, p.now).also { f ->
        // What a LibreVault read or save learns about a disk or root password is remembered.
        (p.serverSecrets as? LibreVaultSecrets)?.onFact = { kind, id, held -> f.record(kind, id, held) }
    }
    val privateNet: PrivateNet
        get() = privateNetLazy.value

    val selfHeal = SelfHealHub(this)
    val ovh = OvhHub(this)
    val hetznerKey = HetznerKeyHub(this)
    val contabo = ContaboHub(this)
    val njalla = NjallaHub(this)
    val hetzner = HetznerHub(this)
    val upcloud = UpCloudHub(this)
    val alphavps = AlphaVpsHub(this)
    val wizard = Wizard(this)
    val installer: Installer = Installer(this)

    val providers = ProviderHub(this)
    val checklist = Checklist(this)
    val pair = PairHub(this)
    val access: AccessHub get() = accessLazy.value

    val dnsZone: DnsZoneHub get() = dnsZoneLazy.value

    val diskUnlock = DiskUnlockHub(this)
    val keyHealth = KeyHealthHub(this)
    val vaultCopy: VaultCopyHub get() = vaultCopyLazy.value

    val appLoginDoor: AppLoginDoor get() = appLoginDoorLazy.value

    val removal: ServerRemovalHub get() = removalLazy.value

    /**
     * `internal` and mutable, so other classes in the module can add or remove keys directly. Any
     * rule about its contents has to hold across all of them.
     */
    val autoUnlocking = HashSet<String>()
    /** The last opened link, held as state until it's resolved. */
    private val incomingState = mutableStateOf<Incoming?>(null); var incoming: Incoming?
        get() = incomingState.value
        set(v) { incomingState.value = v }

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
    /** The open quick dialog, held as editable state. */
    private val quickDialogState = mutableStateOf<QuickDialog?>(null); var quickDialog: QuickDialog?
        get() = quickDialogState.value
        set(v) { quickDialogState.value = v }

    /** The restart dialog, held as editable state. */
    private val restartPanelState = mutableStateOf<RestartPanel?>(null); var restartPanel: RestartPanel?
        get() = restartPanelState.value
        set(v) { restartPanelState.value = v }

    internal val expectedOffline = HashSet<String>()
    /** Wide layout flag, held as editable state. */
    private val wideState = mutableStateOf(false); var wide: Boolean
        get() = wideState.value
        set(v) { wideState.value = v }

    val terminalTabs = mutableStateListOf<TermTab>()
    /**
     * This is the raw backing for activeTab. Writing it directly skips the setter's step that
     * clears the terminal page.
     */
    private val activeTabStateState = mutableStateOf<String?>(null); private var activeTabState: String?
        get() = activeTabStateState.value
        set(v) { activeTabStateState.value = v }
    /** The open unlock panel, held as editable state. */
    private val unlockPanelState = mutableStateOf<UnlockPanel?>(null); var unlockPanel: UnlockPanel?
        get() = unlockPanelState.value
        set(v) { unlockPanelState.value = v }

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
    internal val gates = HashMap<String, PollGate>()
    private val snaps = HashMap<String, Snap>()
    private val lastFull = HashMap<String, Long>()
    private val limiter = RateLimit()
    /**
     * The handles to the `pollJob` and `reconnectJob` coroutines are kept so they can be cancelled
     * or checked. A null value means no job has been stored.
     */
    internal var busy: Boolean = false
    private var pollJob: Job? = null
    private var reconnectJob: Job? = null
    var bringToFront: (() -> Unit)? = null
    private val sshAddressLogged = HashMap<String, String>()
    val enroll by lazy { EnrollHub(this) }
    val bank by lazy { BankHub(this) }
    val appKeys by lazy { AppKeysHub(this) }
    val keyRec by lazy { KeyReconcile(this) }
    val vaultChanges by lazy { VaultChangesHub(this) }
    val inviteWizard by lazy { InviteWizard(this) }
    var reconcileOnOpen: Boolean = false
    val patrol by lazy { Patrol(this) }
    val autoSetup = AutoSetupHub(this)
    val firstRun by lazy { FirstRunHub(this) }
    val firstPassword = FirstPasswordHub(this)
    val sso = MemberSso(this)
    internal val memberVault = MemberVaultHub(this)
    val checkSince = HashMap<String, Long>()
    val dnsWanted by lazy { DnsWantedHub(this) }
    val notices by lazy { NoticesHub(this) }
    val activity by lazy { TasksHub(this) }
    val serverMove by lazy { ServerMoveHub(this) }
    val disk by lazy { DiskSpaceHub(this) }
    val tidy by lazy { TidyHub(this) }
    val diskGrow by lazy { DiskGrowHub(this) }
    val hostCheck by lazy { HostCheckHub(this) }
    val vaultMove by lazy { VaultMoveHub(this) }
    val vaultJoin by lazy { VaultJoinHub(this) }
    val companies by lazy { CompanyDetect(this) }
    val netOwners by lazy { NetOwners(p.http, p.cache, p.now, p.log) }
    var versionsFor by mutableStateOf<String?>(null)
    /** Whether key names are revealed. */
    var keysReveal: Boolean by mutableStateOf(false)
    val networks by lazy { NetworksHub(this) }
    val partners by lazy { PartnersHub(this) }
    val pcImport by lazy { PcImportHub(this) }
    val sshNames by lazy { SshNamesHub(this) }
    val users by lazy { UsersHub(this) }
    val sudo by lazy { SudoHub(this) }
    val caps by lazy { CapsHub(this) }
    internal val health by lazy { HealthHub(this) }
    /** The dashboard item being edited. */
    var dashEditing: String? by mutableStateOf(null)
    val peopleHub by lazy { PeopleHub(this) }
    val sshRefresh by lazy { SshRefreshHub(this) }
    val keyRefresh by lazy { KeyRefreshHub(this) }
    val blocks by lazy { BlocksHub(this) }
    val updateAll by lazy { UpdateAllHub(this) }
    val weekly by lazy { WeeklyHub(this) }
    val apps by lazy { AppHub(this) }
    val security by lazy { SecurityHub(this) }
    val revoke by lazy { RevokeHub(this) }
    val backupServers by lazy { BackupServerHub(this) }
    val deviceKeys = DeviceKeyHub(this)
    internal val backupPanel by lazy { BackupPanel(this) }
    val storageBoxes by lazy { StorageBoxHub(this) }
    val hzBackups by lazy { LibreBackupHetznerHub(this) }
    val backupLink by lazy { BackupLinkHub(this) }
    val mailRelay by lazy { MailRelayHub(this) }
    val backupSetup by lazy { BackupSetupHub(this) }
    val backupKeys by lazy { BackupKeysHub(this) }
    val serverRestore by lazy { ServerRestoreHub(this) }
    val backupLinks by lazy { BackupLinksRun(this) }
    val tools by lazy { ServerToolsHub(this) }
    val backupAccess by lazy { BackupAccessHub(this) }
    val relay by lazy { RelayHub(this) }
    val offsite by lazy { OffsiteHub(this) }
    val connect by lazy { ConnectHub(this) }
    val backupNet by lazy { BackupNetworkHub(this) }
    val sshVpn by lazy { SshVpnHub(this) }
    val rangeClash by lazy { RangeClashHub(this) }
    // Roles whose servers are left out of the visible lists (not applied when grouping by own groups).
    var hiddenRoles by mutableStateOf<Set<Role>>(emptySet())

    private var afterRefresh: (() -> Unit)? = null
    var chipsLimitReached by mutableStateOf(false)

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
    internal var wakeChecks: Boolean = false
    @Volatile
    internal var gating: Boolean = false
    private val sshErrorLogged = HashMap<String, String>()
    private val sshPausedUntil = HashMap<String, Long>()
    internal val sshRetryPending = HashSet<String>()
    private val deviceTried = HashSet<String>()
    val systemJobs = mutableStateMapOf<String, String>()
    /**
     * The screen the domain guide returns to, set by openDomainGuide.
     */
    var guideReturn: Screen = Screen.Home

    /**
     * An ordered list of `Ret` moves. Walking it from the end returns the most recent move first.
     */
    private val returns = ArrayList<Ret>()
    var settingsVisits by mutableStateOf(0)
    var unlockManualFor by mutableStateOf<String?>(null)
    private val unlockVaultAsked = HashSet<String>()
    var newTabAsk by mutableStateOf(false)
    private var tabsRestored: Boolean = false
    /** A certificate the user is asked to trust, or null. */
    var certAsk by mutableStateOf<CertAsk?>(null)
    var webPage by mutableStateOf<TermTab?>(null)
    /**
     * These three tab lists and the `spares` map are separate snapshot collections. The same
     * `TermTab` could sit in more than one of them, so removing it from one does not remove it
     * from the others.
     */
    val panels = mutableStateListOf<TermTab>()
    val spares = mutableStateMapOf<String, TermTab>()
    // ===== Panels ===================================================================================

    // When each panel was last shown, so the most recent one can be picked.
    private val panelUsed = mutableStateMapOf<String, Long>()
    val pages = mutableStateListOf<TermTab>()
    var termPage: TermTab? by mutableStateOf(null) // the phone's open terminal page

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

    /*
     * Holds the admin app's observable state (servers, accounts, settings, intro stage) and decides
     * whether the LibreVPN and LibreVault gates block the app or a single step. Install and allowed
     * checks read the `resumed` counter, so views that call them see fresh answers after each resume.
     * The LibreVPN allowed probe is cached per `resumed` value. A step that calls `afterVpnGate` while
     * blocked is parked. `finishVpnGate`, reached by `skipLibreVpn` or `openWithoutVault`, then runs
     * it once with the step check bypassed.
     */
    var settings: Settings
        get() = settingsState
        set(v) {
            // Every assignment reapplies the look, even when the new settings equal the old ones.
            settingsState = v
            Look.portalChosen = v.portalChosen
            Look.apply(v.themePreset, v.themeAccent, v.startupAnimation, PortalPrefs(
                v.portalShow, v.portalColors, v.portalColor1, v.portalColor2, v.portalBlend, v.portalSpeed,
            ))
        }

    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    /** Offer the tour on a first launch that has no servers yet. */
    fun startIntro() {
        // All three must hold, so a first launch that already has one server skips the tour.
        if (!settings.introDone && !settings.firstRunDone && servers.isEmpty()) introStage = IntroStage.WELCOME
    }

    /** Does this device need LibreVPN: networks are available and the viewer's partner apps include it? */
    fun libreVpnNeeded(): Boolean =
        p.networks.available && PartnerApps.forPerson(partners.viewer()).any { it.id == PartnerApps.libreVpn.id }

    /** Is LibreVPN installed (or, without an installer, does the networks bridge see a partner)? */
    fun libreVpnInstalled(): Boolean {
        resumed // read so the check reruns after each resume
        // With an installer, only the package check counts; otherwise any partner state other than
        // NONE counts as installed.
        return if (p.installer.available) p.installer.installed(PartnerApps.libreVpn.pkg)
            else p.networks.partner() != PartnerState.NONE
    }

    /** Gate state for the views, folding in the user's "continue without" choice. */
    val vpnGate: VpnGate.State get() = VpnGate.state(libreVpnNeeded(), libreVpnInstalled(), settings.libreVpnSkipped, libreVpnAllowed())

    /** Does LibreVPN hold the networks partner slot? Always true when LibreVPN is not installed here. */
    fun libreVpnAllowed(): Boolean {
        // With no installer, or LibreVPN absent, the answer is always true without probing the
        // bridge.
        if (!(p.installer.available && p.installer.installed(PartnerApps.libreVpn.pkg))) return true // not our gate to show
        val at = resumed
        if (at != vpnAllowedAt) {
            vpnAllowedAt = at
            // A probe that throws counts as allowed, so a failing bridge never blocks on this
            // check.
            vpnAllowedWas = runCatching { p.networks.partner() == PartnerState.HOLDS }.getOrDefault(true)
        }
        return vpnAllowedWas
    }

    /** Ask the networks bridge to open the partner prompt for LibreVPN. */
    fun allowLibreVpn() { runCatching { p.networks.openPartner(true) } }

    /** The vault gate blocks until LibreVault is installed or this launch was opened past it. */
    val vaultGated get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
    /** True when the vault gate would show and the last partner error is about the vault app:
     *  the user may then open this launch past the vault gate. */
    val vaultWayIn get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
        && partners.error != null && partners.errorApp == vaultPartner.id
    // Does nothing unless the way-in condition holds; passing through also runs any parked step.
    fun openWithoutVault() { if (vaultWayIn) { vaultOpenedOnce = true; finishVpnGate() } }

    /** The gate shows once the intro is over: when the app is blocked, the vault is gated,
     *  or a step asked and steps are blocked. */
    val vpnGateShown: Boolean get() = introStage == IntroStage.NONE &&
        (VpnGate.blocksApp(vpnGate) || vaultGated || (vpnAsk && VpnGate.blocksStep(vpnGate)))
    /** Run [go] now, or park it behind the vpn gate until the gate is finished. */
    fun afterVpnGate(go: () -> Unit) {
        // When steps are not blocked, the step runs at once and no gate state is touched.
        if (!vpnStepBlocked()) { go(); return }
        vpnAsk = true
        vpnPending = go
    }

    /** The phrase was typed: remember the skip and run whatever the gate was guarding. */
    fun skipLibreVpn(typed: String): Boolean {
        // A wrong phrase returns false and leaves the gate, the settings and the parked step
        // unchanged.
        if (!VpnGate.phraseOk(typed)) return false
        // Stored in settings so `vpnGate` folds in the skip from now on.
        updateSettings(settings.copy(libreVpnSkipped = true))
        finishVpnGate()
        return true
    }

    /** Close the gate and run the parked step, if any, once. */
    fun finishVpnGate() {
        // The pending step is cleared before it runs, so a nested `finishVpnGate` cannot run it
        // twice. `vpnAnswered` makes `vpnStepBlocked` false, so gate checks made by that step pass
        // straight through. The `finally` resets it even if the step throws.
        vpnAsk = false
        vpnPending?.let { pending ->
            vpnPending = null; vpnAnswered = true
            try { pending() } finally { vpnAnswered = false }
        }
    }

    /** A step is blocked while the gate blocks steps, unless it is the parked step being run. */
    fun vpnStepBlocked(): Boolean = VpnGate.blocksStep(vpnGate) && !vpnAnswered

    /** Install LibreVPN, or open its download page where there is no installer. */
    fun installLibreVpn() {
        if (p.installer.available) partners.install(PartnerApps.libreVpn)
        else p.launcher.openUrl("https://downloads.example/vpn", false, "")
    }

    /** LibreVault is needed when it has an APK and is offered to the viewer. */
    fun libreVaultNeeded(): Boolean =
        vaultPartner.apkUrl.isNotBlank() && PartnerApps.forPerson(partners.viewer(), listOf(vaultPartner)).isNotEmpty()

    /** Is LibreVault installed (or, without an installer, do the server secrets see it)? */
    fun libreVaultInstalled(): Boolean {
        resumed // read so the check reruns after each resume
        return if (p.installer.available) p.installer.installed(vaultPartner.pkg)
            else p.serverSecrets.status != SecretsStatus.NOT_INSTALLED
    }

    /** Install LibreVault, or open its computer download page (or the general one). */
    fun installLibreVault() {
        if (p.installer.available) partners.install(vaultPartner)
        else p.launcher.openUrl(vaultPartner.computerUrl.ifBlank { "https://downloads.example/download/" }, false, "")
    }

    // True when the vault is needed, or when there is no installer but a computer download URL
    // exists.
    fun canFetchLibreVault(): Boolean =
        libreVaultNeeded() || (!p.installer.available && vaultPartner.computerUrl.isNotBlank())

    /** Open LibreVault if it is installed and launches; otherwise install it. */
    fun connectLibreVault() {
        // If the vault is not installed, it goes straight to install without trying to open. If it
        // is installed but `openApp` returns false, it installs as well.
        if (!libreVaultInstalled() || !p.launcher.openApp(vaultPartner.pkg)) installLibreVault()
    }

    /*
     * Builds the link cards for the saved servers and tracks how long each server's join keeps
     * settling. vaultLinkServersAll merges each record's pairing, backup-server and vault facts into a
     * card. vaultLinkServers then hides the old sides of committed moves and lends their pairing facts
     * to the arrived side. joinSettling reads the pairing flow and the stamps in joinedAt and
     * joinBusyAt, and rewrites joinBusyAt while a join still runs, so the three-minute window counts
     * from the last time the join was seen busy. serverByAnyId resolves an id through current, former
     * and backup ids, preferring a record that reach marks online.
     */
    /** The link cards: one [VaultLinkServer] per linked server, where the arrived side
     *  of a committed move takes over the pairing facts of the side it replaced. */
    fun vaultLinkServers(): List<VaultLinkServer> {
        // Starts from every card-bearing record; the steps below only drop or rewrite cards, never
        // add them.
        val all = vaultLinkServersAll()
        // Committed moves that were not moved back.
        val movedAside = settings.serverMoves
            .filter { it.entriesSwapped && it.serverIdOk && it.state != "back" }
        // The old sides of those moves, when nothing was set aside for them: their cards are hidden.
        val zombies = movedAside.filter { it.asideId.isBlank() }.map { it.aId }.toSet()
        // Example: a committed move from A to B with a blank asideId hides A's card, while B's
        // card may take over A's pairing facts.
        return all.filter { it.id !in zombies }.map { ls ->
            val move = movedAside.lastOrNull { it.bId == ls.id } ?: return@map ls
            // If the old side is no longer in the list or was never paired, the card stays as
            // built.
            val paired = servers.find { it.id == move.aId }?.paired ?: return@map ls
            // The arrived side is claimed under the carried server id, or the old
            // side's own when the move carried none.
            val moveSid = move.carriedId.takeIf { it.isNotBlank() } ?: paired.serverId
            // A card that already has a server id, from its own pairing or backup id, keeps its
            // own facts; only an unclaimed arrived side borrows the old side's facts, and is
            // marked missing when that side was a paired non-member.
            val held = ls.serverId != null
            if (held) ls else ls.copy(
                serverId = moveSid,
                formerIds = if (move.carriedId.isNotBlank()) move.carriedFormer else paired.formerIds,
                keyringKept = paired.keyringKept,
                owned = !paired.isMember,
            )
        }
    }

    /** Every server record that gets a link card: one with a host or private host,
     *  a paired one, or a backup server link. */
    private fun vaultLinkServersAll(): List<VaultLinkServer> = servers
        .filter { !(it.host.isBlank() && it.privateHost.isBlank() && it.paired == null
            && !linkIsBackup(it)) }.map { s ->
        VaultLinkServer(
            id = s.id, name = s.name,
            address = s.host.ifBlank { s.privateHost },
            port = s.sshPort, user = s.sshUser,
            hostKeys = s.hostKeys,
            vaultCopy = if (s.paired?.isMember == true) "none" else vaultCopy.stateOf(s),
            vaultUrl = vaultUrlOf(s),
            // Only a backup server carries a vault server certificate fingerprint.
            vaultCertSha256 = if (backupServers.isBackupServer(s)) {
                // Empty when the backup server has no doc or no vault server.
                backupServers.doc(s)?.vaultServer?.certSha256.orEmpty()
            } else {
                ""
            },
            vaultEmail = if (s.paired?.isMember == true) memberVault.offered(s) else "",
            memberVault = if (s.paired?.isMember == true) memberVault.stateOf(s) else "",
            joinEmail = vaultJoin.emailFor(s),
            // A member's account comes from the member vault; for any other server it is
            // read from the join hub, which also remembers it.
            accountEmail = if (s.paired?.isMember == true) memberVault.accountOf(s)
                else vaultJoin.accountFor(s).also { vaultJoin.learnAccount(s) },
            standbys = if (s.paired?.isMember == true) emptyList()
                else vaultCopy.linkStandbys(s),
            serverId = linkServerId(s),
            formerIds = s.paired?.formerIds ?: emptyList(),
            keyringKept = s.paired?.keyringKept ?: (linkIsBackup(s) && s.keyringKept),
            owned = (s.paired != null && !s.paired.isMember) || linkIsBackup(s),
            keyringChecked = if (s.paired != null) {
                // A member always counts as checked; a paired non-member uses its own flag.
                s.paired.isMember || s.paired.keyringChecked
            } else {
                // An unpaired record that is not a backup link counts as checked; a backup link
                // needs the record's own flag.
                !linkIsBackup(s) || s.keyringChecked
            },
            ownKeyring = keepsOwnKeyring(s),
            resetAsked = s.paired?.isMember == true && memberVault.asked(s),
        )
    }

    /** A member with its own keyring, as long as no server in the list is a paired non-member. */
    internal fun keepsOwnKeyring(s: Server): Boolean {
        val p = s.paired ?: return false
        // Members without their own keyring, and non-members, never keep one.
        if (!p.isMember || !p.ownKeyring) return false
        // A single paired non-member anywhere in the list turns this off for every member.
        return servers.none { it.paired?.isMember == false }
    }

    /** Stamps the time a server was joined, which starts its settle window. */
    fun noteJoined(id: String) { joinedAt[id] = platform.now() }

    /** Whether a join on this server is still settling: while the pairing flow works,
     *  finishes this server or the first run holds it (each such call refreshes
     *  [joinBusyAt]), and for three minutes after the latest stamp. */
    fun joinSettling(s: Server): Boolean {
        val now = platform.now()
        // While the flow is working, is finishing this server, or first run holds it, the join
        // counts as settling and its busy stamp moves to now.
        if (pair.phase != PairPhase.WORKING
            && pair.finishing[s.id] == null && !firstRun.holding(s)
        ) {
            // Takes the later of the two stamps; a missing stamp counts as 0, which means never
            // joined.
            val joined = maxOf(joinedAt[s.id] ?: 0L, joinBusyAt[s.id] ?: 0L)
            // Example: stamped at 1,000,000 ms and now 1,179,999 ms is still settling; at
            // 1,180,000 ms, 180,000 ms have passed and it is done.
            if (joined <= 0 || now - joined >= 180_000) return false
        } else joinBusyAt[s.id] = now // refresh while the join still runs
        return true
    }

    /** Whether any join is still settling: the pairing flow is working, the vault
     *  secrets are still opening, or a non-member or backup server is settling. */
    fun anyJoinSettling(): Boolean {
        // A working pairing flow returns true without checking the vault or any server.
        if (pair.phase != PairPhase.WORKING) {
            // Only LibreVaultSecrets has an opening state; any other secrets kind never holds
            // settling here.
            val vault = platform.serverSecrets as? LibreVaultSecrets
            if (vault?.opening == true) return true
            // Members and plain unpaired servers are skipped. Each call to joinSettling may
            // refresh that server's busy stamp, and any stops at the first server still settling.
            if (!servers.any {
                    (it.paired?.isMember == false || (it.paired == null && backupServers.isBackupServer(it)))
                        && joinSettling(it)
                }) return false
        }
        return true
    }

    /** An unpaired server that links as a backup server. */
    private fun linkIsBackup(s: Server): Boolean = s.paired == null &&
        backupServers.idOf(s) != null && (s.backupId != null || backupServers.isBackupServer(s))

    /** The server id a link card tracks: the paired server id, else a backup server's id. */
    private fun linkServerId(s: Server): String? = s.paired?.serverId
        ?: if (linkIsBackup(s)) backupServers.idOf(s) else null

    /** The server an id belongs to: by current server id, then by a former id, then by
     *  a backup server's id, then by the record's own id. */
    fun serverByAnyId(id: String): Server? {
        // A blank id resolves to nothing, even if some record has a blank id.
        if (id.isBlank()) return null
        // A current server id always wins over a former id held by another record.
        sameServer(id)?.let { return it }
        return servers.firstOrNull { it.paired?.formerIds?.contains(id) == true }
            ?: servers.firstOrNull { it.paired == null && linkIsBackup(it) && backupServers.idOf(it) == id }
            ?: servers.find { it.id == id }
    }

    /** Of the records paired under this server id, an online one, else the last one. */
    private fun sameServer(id: String): Server? {
        val same = servers.filter { it.paired?.serverId == id }
        // Example: r1 offline and r2, r3 with no known reach, all under one server id, give r3,
        // the last one.
        return same.firstOrNull { reach[it.id] == Reach.ONLINE } ?: same.lastOrNull()
    }

    /*
     * Holds the server list and each server's reachability as Compose state, and answers questions
     * over them. joinSameServerEntries rewrites the list in place and moves the selection and the
     * last-server setting over to the entry it keeps. whereIs gathers addresses and direct ways
     * through the pair hub, and takes the vault address from vaultUrlOf, which asks backup documents
     * or the member vault hub. permissionRows is rebuilt after each resume, and allowPermission starts
     * installs or platform requests, then retries services after a grant.
     */
    /** Whether this server is part of a move that has not gone back. */
    private fun inMove(s: Server) = settings.serverMoves.any {
        // Any state other than "back" counts, and the server may be on either side of the move.
        it.state != "back" && (it.aId == s.id || it.bId == s.id)
    }

    /** Joins entries paired with the same server id into one. The entry kept is
     *  [prefer] if it is one of them, else an online one, else the last. Entries
     *  in a move are left alone. Returns how many entries were joined away. */
    @Suppress("SameParameterValue")
    fun joinSameServerEntries(prefer: String? = null): Int {
        var joined = 0
        // Keys are gathered once, before any change to the list, and a missing or blank server id
        // never takes part.
        val keys = servers.mapNotNull { s -> s.paired?.serverId?.takeIf { it.isNotBlank() } }
            .distinct()
        keys.forEach { key ->
            // A server id held by a single entry has nothing to join.
            val sameAs = servers.filter { it.paired?.serverId == key && !inMove(it) }
            if (sameAs.size < 2) return@forEach
            // Example: entries A, B and C share one id, none is preferred and only B is online, so B
            // is kept and A, then C, are folded into it.
            val keep = sameAs.firstOrNull { it.id == prefer }
                ?: sameAs.firstOrNull { reach[it.id] == Reach.ONLINE }
                ?: sameAs.last()
            sameAs.filter { it.id != keep.id }.forEach { gone ->
                val k = servers.first { it.id == keep.id }
                val notes = when {
                    // Nothing is added when the kept notes already contain the other notes, and joined
                    // notes are cut to 400 characters.
                    gone.notes.isBlank() || k.notes.contains(gone.notes) -> k.notes
                    k.notes.isBlank() -> gone.notes
                    else -> (k.notes + "\n" + gone.notes).take(400)
                }
                // The kept entry's values win, and the other entry only fills a null group or a blank
                // host. Links and quick commands are joined, kept ones first, with duplicates dropped
                // by url and by command.
                val merged = k.copy(
                    group = k.group ?: gone.group,
                    notes = notes,
                    host = k.host.ifBlank { gone.host },
                    privateHost = k.privateHost.ifBlank { gone.privateHost },
                    links = (k.links + gone.links).distinctBy { it.url },
                    quickCommands = (k.quickCommands + gone.quickCommands).distinctBy { it.command },
                )
                servers[servers.indexOfFirst { it.id == k.id }] = merged
                // Both are moved before remove, so neither the selection nor the last server is left
                // on the joined-away id.
                if (selected == gone.id) selected = k.id
                if (settings.lastServer == gone.id) settings = settings.copy(lastServer = k.id)
                remove(gone)
                platform.log("two entries for one server: ${gone.name} joined into ${k.name}")
                say("${gone.name} was the same server as ${k.name}, so the two were joined.")
                joined++
            }
        }
        return joined
    }

    /** Where a server can be found: its name, its addresses, its vault address and
     *  the direct ways to it with their pins. An empty reply when no server has the id. */
    fun whereIs(id: String): WhereReply {
        if (id.isBlank()) return WhereReply()
        val s = serverByAnyId(id) ?: return WhereReply()
        val addresses = (listOf(s.host, s.privateHost) + (s.paired?.addresses ?: emptyList()))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(12)
        val ways = if (s.paired == null) emptyList() else pair.directWays(s)
            .map { it.trimEnd('/') }
            .distinct()
            .take(4)
            .map { WhereWay(it, pair.pinOf(s, it).orEmpty()) }
        return WhereReply(true, s.name, addresses, vaultUrlOf(s), ways)
    }

    /** Where this server's LibreVault can be reached, or an empty string. */
    internal fun vaultUrlOf(s: Server): String {
        // A backup server's vault address comes from its document.
        if (backupServers.isBackupServer(s)) return backupServers.doc(s)?.vaultServer?.url.orEmpty()
        val t = s.paired ?: return ""
        // A member's vault address comes from the member vault hub.
        if (t.isMember) return memberVault.addressOf(s)
        val p = t.vaultPort ?: return ""
        // The VPN address if there is one, else the host only when it is a private address.
        val host = t.publicAddresses?.vpnAddress?.takeIf { it.isNotBlank() }
            ?: s.host.takeIf { it.matches(Regex("(10|127)\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*")) }
            ?: return ""
        return "${if (t.vaultHttps) "https" else "http"}://$host:$p"
    }

    // ---------------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------------

    /** What this device has to allow, one row each, in a fixed order. */
    fun permissionRows(): List<Permission> {
        resumed // read so the list is built again after each resume
        // LibreVPN gets its own row unless it is not needed.
        val st = vpnGate
        // The button reads Allow once LibreVPN is installed, and a note is shown only for the skipped
        // and allow states.
        val vpn = if (st == VpnGate.State.NOT_NEEDED) null else Permission(
            id = "librevpn",
            title = "LibreVPN",
            why = "Reaches your servers privately.",
            granted = st == VpnGate.State.OK,
            without = "No private way in to your servers.",
            note = when (st) {
                VpnGate.State.SKIPPED -> "Skipped. Invites can't connect this device."
                VpnGate.State.ALLOW -> "Installed. Android still has to allow it."
                else -> ""
            },
            button = if (libreVpnInstalled()) "Allow" else "Install",
        )
        // LibreVault is an app, not a permission, but gets a row when it is needed.
        val vault = if (!libreVaultNeeded()) null else Permission(
            id = "librevault",
            title = "LibreVault",
            why = "Keeps your passwords safe.",
            granted = libreVaultInstalled(),
            without = "Passwords and keys can't be kept.",
            button = "Install",
        )
        // The platform's own permissions without always-on; the microphone is always optional.
        val os = (
            if (!platform.permissions.available) emptyList()
            else platform.permissions.list().filter { it.id != "alwayson" }.map { p ->
                if (p.id == "mic" && !p.optional) Permission(p.id, p.title, p.why, p.granted, p.without, true, p.note, p.button) else p
            }
        )
        // Sort into one fixed order; ids not in the list go last.
        val order = listOf("librevpn", "librevault", "notifications", "camera", "mic", "battery", "install")
        return listOfNotNull(vpn, vault)
            .plus(os)
            .sortedWith(compareBy { p -> order.indexOf(p.id).takeIf { it >= 0 } ?: Int.MAX_VALUE })
    }

    /** After a permission was granted: the push channel, which could not run without it, tries again. */
    private fun retryDeadServices() {
        if (platform.push.available) platform.push.refresh()
    }

    fun allowPermission(id: String, then: (granted: Boolean) -> Unit = {}) {
        // LibreVPN and LibreVault are apps: they are installed or allowed, and report no grant.
        if (id == "librevpn") {
            if (libreVpnInstalled()) allowLibreVpn() else installLibreVpn()
            // then(false) runs right after the install or allow starts, so here false means no grant
            // was reported, not a refusal.
            then(false)
            return
        }
        if (id == "librevault") {
            installLibreVault()
            then(false)
            return
        }
        // then gets the result before any retry, and nothing is retried after a refusal.
        platform.permissions.request(id) { ok ->
            then(ok)
            // After a grant, services that could not run get another try.
            if (!ok) return@request
            retryDeadServices()
        }
    }

    /*
     * Holds the admin app's screen state as Compose snapshot state and coordinates permission prompts,
     * the first-run intro and access to server secrets kept in LibreVault. Permission requests are
     * chained through callbacks, so each prompt starts only after the previous one answers. vaultTick
     * polls the vault status and, on a change, bumps the resumed and secretsRev counters. The secrets
     * getter compares resumed with its own copy, so a status change triggers a vault refresh on the
     * next read. An action waiting in retryAfterUnlock is cleared before it is invoked by either path,
     * so it runs at most once.
     */
    /** Asks in turn for every required permission that is not yet granted,
     *  optionally limited to [only], then runs [then]. */
    fun allowAll(then: () -> Unit = {}, only: Set<String>? = null) {
        val missing = permissionRows()
            .filter {
                // The librevpn and librevault rows are never requested here, even when they are
                // required and not granted.
                !it.granted && !it.optional && it.id != "librevpn" && it.id != "librevault" &&
                    (only == null || only.contains(it.id))
            }
            .map { it.id }

        // Each step requests one permission and moves on whatever the answer, so a denial does not
        // stop the chain. An empty list runs then at once.
        fun next(i: Int) {
            if (i >= missing.size) {
                then()
                return
            }
            allowPermission(missing[i]) { next(i + 1) }
        }

        next(0)
    }

    /** Runs [go] at once when [id] is granted or unknown; otherwise asks for it first. */
    fun withPermission(id: String, go: () -> Unit) {
        val permission = permissionRows().firstOrNull { it.id == id }
        if (permission == null || permission.granted) {
            go()
        } else {
            // A grant re-enters withPermission, which checks the rows again before running go. A
            // denial drops go silently.
            allowPermission(id) { given -> if (given) withPermission(id, go) }
        }
    }

    fun scanQr(then: (String?) -> Unit) {
        // If the camera is refused, no scan starts and then is never called.
        withPermission("camera") {
            p.qr.scan(then)
        }
    }

    private fun afterPermissions(): IntroStage =
        if (partners.missing().isNotEmpty()) IntroStage.APPS else IntroStage.LOOK

    /** Moves the intro one stage on; finishing it marks it done in the settings. */
    fun introNext() {
        // Example: from WELCOME with every required permission granted and no partner app missing,
        // the intro goes straight to LOOK. From LOOK, and from NONE, it saves introDone and
        // closes.
        introStage = when (introStage) {
            IntroStage.WELCOME ->
                if (permissionRows().any { !it.granted && !it.optional }) IntroStage.PERMISSIONS
                else afterPermissions()
            IntroStage.PERMISSIONS -> afterPermissions()
            IntroStage.APPS -> IntroStage.LOOK
            else -> {
                updateSettings(settings.copy(introDone = true))
                IntroStage.NONE
            }
        }
    }

    /** Choosing a section closes any open extension tab. */
    var section: ServerSection
        get() = sectionState
        set(v) {
            sectionState = v
            // Clearing the tab here keeps onOverview and onSection true right after a section is
            // chosen.
            extTabState = null
        }

    val extTab: String?
        get() = extTabState

    /** True when the overview is showing with no extension tab open. */
    val onOverview: Boolean
        get() = sectionState == ServerSection.OVERVIEW && extTabState == null

    /** True when [sec] is showing with no extension tab open. */
    fun onSection(sec: ServerSection): Boolean = sectionState == sec && extTabState == null
    /** True when [id] has no recorded unreachable time, or has been unreachable
     *  for at least [ms]. */
    fun goneFor(id: String, ms: Long): Boolean =
        unreachableSince[id]?.let { p.now() - it >= ms } ?: true

    /** The server secrets. Once per resume, refreshes the vault link and replays
     *  an action that waited for the unlock if the vault is now available. */
    val secrets: ServerSecrets
        get() {
            if (secretsSeenResume != resumed) {
                secretsSeenResume = resumed
                (p.serverSecrets as? LibreVaultSecrets)?.refresh()
                // The stored action is cleared before it is invoked, so a read inside it cannot
                // replay it again.
                retryAfterUnlock?.also {
                    if (p.serverSecrets.status == SecretsStatus.AVAILABLE) {
                        retryAfterUnlock = null
                        (p.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                        it.invoke()
                    }
                }
            }
            return p.serverSecrets
        }

    /** Records that a person acted, for [EditionAsk] and for LibreVault. */
    fun personActed() {
        EditionAsk.deliberate(System.currentTimeMillis())
        (p.serverSecrets as? LibreVaultSecrets)?.person()
    }

    /** True while LibreVault waits for an approval. */
    val vaultApprovalWaiting: Boolean
        get() = (p.serverSecrets as? LibreVaultSecrets)
            ?.approvalWaiting == true

    /** While an approval is waiting, keeps [again] to replay once it is given and
     *  tells the user what to do. Returns false when nothing is waiting. */
    fun waitForVaultApproval(again: () -> Unit): Boolean {
        // Because secrets is read here, this call can itself refresh the vault and replay an
        // action stored earlier.
        if (!vaultApprovalWaiting) return false
        retryAfterUnlock = again
        say(
            if (secrets.status == SecretsStatus.AVAILABLE)
                "Allow ${Brand.name} in LibreVault to continue."
            else "Unlock LibreVault to continue.",
            true,
        )
        return true
    }

    /** Reads [secretsRev] so that observers recompose when it changes. */
    val secretsAvailable: Boolean
        get() { secretsRev; return secrets.status == SecretsStatus.AVAILABLE }

    /** Reads the vault status, at most once per two seconds, and reacts to its
     *  changes: wakes checks, bumps the revisions, moves held keys, runs the
     *  patrol and replays a pending action. */
    internal fun vaultTick(nowMs: Long = p.now()) {
        val last = vaultLookedAt
        // Example: a reading at 1000 ms skips calls at 1500 ms and reads again at 3000 ms. A clock
        // that moved backwards gives a negative gap, which also reads again.
        if (last >= 0 && nowMs - last in 0..1999) return
        vaultLookedAt = nowMs
        val status = p.serverSecrets.status
        val gate = p.serverSecrets as? LibreVaultSecrets
        val holding = gate?.openingHold ?: false

        // The first time the vault is ever seen available, checks wake unless an opening hold is
        // in place.
        if (status == SecretsStatus.AVAILABLE &&
            !vaultEverOpen) {
            vaultEverOpen = true
            if (!holding) wakeChecks = true
        }
        // A move from any other seen status to AVAILABLE also wakes checks, but the very first
        // reading does not count because vaultSeen is still null.
        if (status == SecretsStatus.AVAILABLE && !holding &&
            vaultSeen != null && vaultSeen != SecretsStatus.AVAILABLE
        ) wakeChecks = true
        // The opening hold has just ended on an available vault.
        if (vaultWasOpening && !holding &&
            status == SecretsStatus.AVAILABLE) {
            wakeChecks = true; secretsRev++
        }
        vaultWasOpening = holding

        if (status == SecretsStatus.AVAILABLE) {
            // The timed replay only fires while the status is unchanged. The time is cleared
            // first, so a missing action just returns.
            if (status == vaultSeen && retryAfterUnlockAt > 0 && nowMs >= retryAfterUnlockAt) {
                val again = retryAfterUnlock; retryAfterUnlockAt = 0; again ?: return
                retryAfterUnlock = null; again.invoke()
                return
            }
        }
        // The lock turns firm a look after the status turns LOCKED, with no change of status, so
        // the locked screen and bar, which read it, are redrawn here.
        if (vaultLocked() != vaultLockedSeen) { vaultLockedSeen = !vaultLockedSeen; secretsRev++ }
        // An unchanged status ends the tick here without logging or bumping counters.
        if (status == vaultSeen) return
        val first = vaultSeen == null
        vaultSeen = status
        p.log("librevault: ${status.name.lowercase()} " +
            "(${(p.serverSecrets as? LibreVaultSecrets)?.why ?: "no link"})")
        // The first reading only records the status and moves held keys. It does not bump resumed
        // or secretsRev, so start-up does not count as a change.
        if (first) {
            if (status == SecretsStatus.AVAILABLE)
                companyKeys.moveHeld()
            return
        }
        // Bumping resumed makes the next read of secrets refresh the vault link and try the
        // pending replay.
        resumed++
        secretsRev++
        if (status == SecretsStatus.AVAILABLE) {
            companyKeys.moveHeld()
            // On becoming available, held keys move and the patrol runs at once. Any waiting
            // action then replays once.
            patrol.runNow()
            retryAfterUnlock?.let {
                retryAfterUnlock = null
                (p.serverSecrets as? LibreVaultSecrets)?.clearPerson()
                it.invoke()
            }
        }
    }

    /*
     * Holds the server list and builds every hub, passing itself in, so the hubs reach the platform,
     * the servers and each other through this one object. Some hubs are built eagerly during
     * construction, and others are built lazily on first read. Dialogs, layout, terminal tabs and
     * per-server status live in Compose snapshot state, so any write here triggers recomposition of
     * the screens that read it. Opened links enter through openLink, which picks an installer path.
     * The host lookups map a provider id or server to the hub that drives it.
     */

    /**
     * Shared coordinator for the action surfaces: the servers, the hubs that act on them and the
     * dialog state.
     */
    /**
     * AccessHub is built on the first read of access, not during construction; Kotlin's default
     * lazy is synchronized, so it is built only once.
     */
    private val accessLazy = lazy { AccessHub(this) }
    private val dnsZoneLazy = lazy { DnsZoneHub(this) }
    private val vaultCopyLazy = lazy { VaultCopyHub(this) }
    private val appLoginDoorLazy = lazy { AppLoginDoor(this) }
    private val removalLazy = lazy { ServerRemovalHub(this) }
    /** Route one opened link: classify it, then send it to the matching installer path. Links
     *  that arrive while the VPN step blocks are replayed once the gate opens. */
    fun openLink(raw: String) {
        // An unrecognised link yields null and is dropped without touching any state.
        val link = IncomingLink.classify(raw) ?: return
        // The raw string is replayed, not the classified link, so classification runs again at
        // that point and incoming stays unchanged until then.
        if (vpnStepBlocked()) { afterVpnGate { openLink(raw) }; return }
        // This is set before the branch; the AddBackup and Ext branches clear it again, so only
        // the other link kinds stay held.
        incoming = link
        when (link) {
            is Incoming.Pair -> {
                installer.open()
                // Pair and Access take the same installer path and differ only in which kind of
                // link is left in incoming.
                installer.choose(PathId.HAVE_LP)
            }
            is Incoming.Access -> {
                installer.open()
                installer.choose(PathId.HAVE_LP)
            }
            // An invite starts the pairing flow afresh.
            is Incoming.Invite -> pair.reset()
            is Incoming.Join -> {
                installer.open()
                installer.choose(PathId.JOIN)
            }
            is Incoming.AddBackup -> {
                // This is cleared before the installer opens, so the HAVE_LP path starts with no
                // held link.
                incoming = null
                installer.open()
                installer.choose(PathId.HAVE_LP)
            }
            // Land on the pair-code step of the HAVE_LP path.
            is Incoming.Connect -> {
                installer.open()
                installer.choose(PathId.HAVE_LP)
                // The order matters: the installer is opened, then the path is chosen, then the
                // step is set, so the jump lands inside the chosen path.
                installer.go("pair-code")
            }
            is Incoming.Ext -> { incoming = null; openExt(link.id, link.arg) }
        }
    }

    /** The shown terminal tab. Showing one closes any open terminal page, since both share the
     *  same canvas. */
    var activeTab: String?
        get() = activeTabState
        set(v) { activeTabState = v; if (v != null) termPage = null }

    /** A filler that types vault secrets from this terminal session into a web page. Null
     *  unless the server secrets are held in LibreVault. */
    internal fun fillerFor(
        session: TerminalSession,
        quiet: (String) -> Boolean = { true },
    ): org.zalvotix.admin.web.WebFiller? {
        // Only the LibreVault store gets a filler, and every other secret store returns null here.
        if (p.serverSecrets !is LibreVaultSecrets) return null
        // The page the filler fills is this session's page: its address and its script runs.
        val page = object : org.zalvotix.admin.web.FillPage {
            override val address: String? get() = session.address
            override fun eval(js: String, then: (String?) -> Unit): Boolean = session.runForResult(js) { then(it.orEmpty()) }
        }
        // The lambdas are evaluated each time they are called. hosts and privateHosts recompute
        // the host set, so a later pairing counts. secrets re-reads the store and yields null if it
        // is no longer LibreVault. The background runs each piece of work inside quietly.
        return org.zalvotix.admin.web.WebFiller(
            vault = org.zalvotix.admin.web.SecretsFillVault(
                hosts = { ownServerHosts() },
                secrets = { p.serverSecrets as? LibreVaultSecrets },
            ),
            page = page,
            background = { work -> quietly { work() } },
            privateHosts = { ownServerHosts() },
            log = { m -> p.log("web fill: $m") },
            quiet = quiet,
        )
    }

    /** The private host names of every paired server: its host, private host, web URL and
     *  every address its pairing record carries. */
    internal fun ownServerHosts(): Set<String> = servers.toList()
        .filter { it.paired != null }
        .flatMap { s -> listOfNotNull(s.host, s.privateHost, s.webUrl) + s.paired?.addresses.orEmpty() }
        .mapNotNull { org.zalvotix.admin.web.WebMatch.hostOf(it) }
        // Only private hosts count as ours.
        .filter { org.zalvotix.admin.web.WebMatch.isPrivateHost(it) }
        .toSet()

    /** Open LibreVault's own unlock page. */
    fun openVaultUnlock() {
        // This is recorded before the page is raised, and the open then runs inside
        // LibreVaultNeeded.tracked.
        personActed()
        p.log("unlock: raising LibreVault's unlock page")
        LibreVaultNeeded.tracked(this) {
            org.zalvotix.admin.web.LibreVaultUnlock.open(p)
        }
    }

    /**
     * Re-reads one secrets fact, but only when [vaultFacts] says a read is due.
     */
    internal fun refreshVaultFact(kind: SecretKind, id: String) {
        // With any other store, or no store, unsure is false, so the decision rests on vaultFacts
        // alone.
        val vault = p.serverSecrets as? LibreVaultSecrets
        val unsure = vault?.isUnsure(kind, id) ?: false
        if (vaultFacts.shouldRead(kind, id, unsure)) {
            // The result of has is discarded here, and the read runs inside quietly.
            quietly { secrets.has(kind, id) }
        }
    }

    /**
     * PrivateNet is built only on the first read of privateNet.
     */
    private val privateNetLazy = lazy { PrivateNet(this) }
    /**
     * This maps by id string. For example, "hetzner-cloud" gives hetzner, while null or any
     * unlisted id, including "ovh", falls through to ovh, so this never returns null. hetznerKey
     * is not reachable from here.
     */
    fun host(id: String?): HostHub = when (id) {
        "njalla" -> njalla
        "upcloud" -> upcloud
        "contabo" -> contabo
        "hetzner-cloud" -> hetzner
        "alphavps" -> alphavps
        else -> ovh
    }

    /** Which host hub drives this server; null when there is none. */
    fun hostOf(s: Server): HostHub? = when (s.provider.type) {
        // Provider types not listed below yield null, so callers must handle servers with no host
        // hub.
        ProviderType.OVH -> ovh
        ProviderType.CONTABO -> contabo
        ProviderType.NJALLA -> njalla
        ProviderType.HETZNER -> hetzner
        ProviderType.UPCLOUD -> upcloud
        // An AlphaVPS server maps to its hub only when it has a service name. For example, if
        // serviceName is null, the result is null even though the type matches.
        ProviderType.ALPHAVPS -> if (s.provider.serviceName != null) alphavps else null
        else -> null
    }

    /*
     * Keeps the admin app's shared state in one place: the server and account lists, per-server SSH
     * mode and notes, key-wait and busy flags, and poll gates. All of them are snapshot collections or
     * Compose state, so the UI recomposes when they change. Flags such as the welcome and terms gates
     * are worked out from settings and the server list each time they are read. Settings changes go
     * through copy-and-replace followed by a save. Each feature hub gets the same list and map
     * instances, and most hubs are built only when first touched, so every hub sees the same edits.
     */

    /**
     * Holds the model + a snapshot of persistence.
     */
    /**
     * A server with no entry in either map counts as not waiting, because a missing keyWaitsVault
     * entry is null and null is not true.
     */
    fun signInWaitsVault(id: String): Boolean =
        sshMode[id] == SshMode.KEY_LOCKED && keyWaitsVault[id] == true

    /** Whether the server's SSH note reports it as unreachable. */
    fun sshNoteIsReach(id: String): Boolean =
        sshNote[id]?.startsWith("Can't reach") ?: false

    internal fun logSshAddress(s: Server, addr: String) {
        if (sshAddressLogged.put(s.id, addr) == addr) return
        platform.log(
            "ssh ${s.name}: using $addr (${if (pair.isPrivateAddress(addr)) "private network" else "public address"}" +
                "; route=${s.route.ifBlank { "none" }}, host=${s.host}, privateHost=${s.privateHost.ifBlank { "none" }})"
        )
    }

    /**
     * Empties and refills the existing servers list instead of replacing it, because the hubs hold
     * this same SnapshotStateList instance; a new list would leave them reading stale data. The
     * settings and servers come back from applyTo as a pair.
     */
    fun applyEditionDefaults(d: EditionDefaults) {
        val (s, list) = d.applyTo(settings, servers.toList())
        settings = s
        servers.clear()
        servers.addAll(list)
    }

    /**
     * Each read builds a new Library from copies of the lists, so a hub given this value at
     * construction keeps the copy made at that moment.
     */
    val library: Library
        get() = Library(servers = servers.toList(), accounts = accounts.toList(), settings = settings)

    /**
     * Shows the welcome only before first run is marked done and while no servers exist; adding
     * one server ends it.
     */
    val needsWelcome: Boolean
        get() = !settings.firstRunDone && servers.isEmpty()

    /**
     * Any stored value other than exactly 1, such as 0, means the terms still need accepting.
     */
    val termsNeeded: Boolean
        get() = settings.termsAccepted != 1

    /**
     * Shows the terms only once the user is past the welcome stage: they have a server, are in
     * member mode, or have finished first run.
     */
    val termsGate: Boolean
        get() = termsNeeded && (servers.isNotEmpty() || memberMode || settings.firstRunDone)

    /**
     * Skips the write when the terms are already accepted, so repeated calls do not resave
     * settings.
     */
    fun acceptTerms() {
        if (settings.termsAccepted != 1) {
            updateSettings(settings.copy(termsAccepted = 1))
        }
    }

    /**
     * Any kind other than "health" reads the security list, so an unknown kind behaves like
     * "security".
     */
    fun cardOpen(kind: String, id: String): Boolean =
        (if (kind == "health") settings.healthOpen else settings.securityOpen).contains(id)

    fun toggleCard(kind: String, id: String) {
        // Adds the id to the open list, or removes it if already there.
        fun flip(l: List<String>): List<String> = if (id in l) l - id else l + id

        // Read before settings change, because afterwards cardOpen would report the new state and
        // the check below would run on close instead of on open.
        val opening = !cardOpen(kind, id)
        settings = if (kind == "health") {
            settings.copy(healthOpen = flip(settings.healthOpen))
        } else {
            settings.copy(securityOpen = flip(settings.securityOpen))
        }
        // Saves at once so the open or closed card list survives a restart.
        save()
        // Opening a security card checks that server straight away.
        if (kind == "security" && opening) {
            // An id that matches no server skips the check without error.
            servers.firstOrNull { it.id == id }?.let { check(it) }
        }
    }

    /** A fresh DNS lookup backed by the platform resolver and public DNS. */
    val worldDns: DnsLookup
        get() = DnsLookup(platform.dns, publicDns = PublicDns(platform.http))

    /*
     * Keeps the admin app's list of servers and per-server state maps keyed by server id, and saves
     * the whole library to platform storage after each edit. Most edits find a server by id, swap in a
     * modified copy so Compose observers see the change, then call save(). upsert also runs a check on
     * the saved server. remove must clear every map and hub keyed by the id, so nothing about a
     * deleted server lingers. Notices are either timed or left up until dismissed.
     */
    fun save() {
        // Encodes the entire library on every call, not just the changed server.
        platform.storage.save(appJson.encodeToString(Library.serializer(), library))
    }

    /**
     * Show a notice. Errors stay up and are also filed with the notices hub;
     * anything else clears itself after a while.
     */
    fun say(text: String, error: Boolean = false) {
        notice = Notice(text, error)
        // Cancels the previous timer so an older notice's countdown can't clear this one; errors
        // start no new timer and stay until dismissed or replaced.
        noticeJob?.cancel()
        if (error) {
            // A failure while filing with the notices hub is swallowed so showing the notice still
            // succeeds.
            runCatching {
                notices.tell("Something didn't work", text, false)
            }
        } else {
            noticeJob = scope.launch {
                delay(4_000)
                // Clears only if the same text is still showing, so a newer notice survives this
                // timer.
                if (notice?.text == text) notice = null
            }
        }
    }

    fun dismissNotice() {
        noticeJob?.cancel()
        notice = null
    }

    /** [s] without an SSH alias that the local config no longer defines. */
    fun sshReady(s: Server): Server =
        Commands.withoutDeadAlias(
            s,
            runCatching {
                // A missing main config is parsed as empty text; a parse failure passes null on
                // instead of throwing.
                SshConfig.parse(platform.sshConfig.main() ?: "", platform.sshConfig::include)
            }.getOrNull(),
        )

    fun loadHosts() {
        // Any parse failure leaves the host list empty rather than stale.
        hosts = try {
            SshConfig.parse(platform.sshConfig.main() ?: "", platform.sshConfig::include)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Record that [step] was made from this device, once. */
    fun markMade(serverId: String, step: String) {
        val i = servers.indexOfFirst { it.id == serverId }
        // The membership check makes repeat calls no-ops: nothing is copied or saved for an
        // unknown id or an already recorded step.
        if (i >= 0 && step !in servers[i].madeHere) {
            servers[i] = servers[i].copy(madeHere = servers[i].madeHere + step)
            save()
        }
    }

    fun upsert(s: Server) {
        val i = servers.indexOfFirst { it.id == s.id }
        val added = i < 0
        if (i >= 0) {
            servers[i] = s
        } else {
            servers.add(s)
            // Only a newly added server becomes the selection and the remembered last server.
            selected = s.id
            settings = settings.copy(lastServer = s.id)
        }
        save()
        checkOne(s)
    }

    suspend fun setLogin(id: String, user: String, port: Int) {
        // Mutates snapshot state, so the work is moved onto the UI dispatcher for suspend callers.
        withContext(platform.uiDispatcher) {
            val i = servers.indexOfFirst { it.id == id }
            if (i >= 0) {
                servers[i] = servers[i].copy(sshUser = user, sshPort = port)
                save()
            }
        }
    }

    fun saveNotes(id: String, text: String) {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return
        // Trimmed first, then capped, e.g. 500 characters after trimming keeps the first 400.
        servers[i] = servers[i].copy(notes = text.trim().take(400))
        save()
        say("Notes saved")
    }

    /** Saves the non-blank links; fails without saving if any address can't be normalised. */
    fun saveLinks(id: String, links: List<PanelLink>): Boolean {
        val i = servers.indexOfFirst { it.id == id }
        if (i < 0) return false
        val kept = links.filter { it.url.isNotBlank() }
        // The return inside the inline map leaves saveLinks itself, so one address that fails
        // normalisation aborts before anything is stored; blank URLs were already dropped
        // silently.
        val norm = kept.map { l ->
            WebAddress.normalise(l.url)?.let { l.copy(label = l.label.trim(), url = it) } ?: return false
        }
        servers[i] = servers[i].copy(links = norm)
        save()
        say("Links saved")
        return true
    }

    /** Whether this server carries its own SSH route details. */
    internal fun ownsRoute(s: Server): Boolean =
        s.sshAlias != null || s.keyPath != null || s.paired != null || s.sshNames.isNotEmpty()

    fun remove(s: Server) {
        // A throw from forgetFile counts as false; the server is still removed, with a sticky
        // error.
        if (!runCatching { sshNames.forgetFile(s) }.getOrDefault(false)) {
            say(
                "${s.name} was removed, but its SSH names file in ~/.ssh/config.d (lp-${s.id}.conf) was left because a copy couldn't be kept first.",
                true,
            )
        }
        servers.removeAll { it.id == s.id }
        reach.remove(s.id)
        dropPanels(s.id)
        status.remove(s.id)
        cpuHistory.remove(s.id)
        sshMode.remove(s.id)
        sshNote.remove(s.id)
        gates.remove(s.id)
        snaps.remove(s.id)
        lastFull.remove(s.id)
        health.forget(s.id)
        selfHeal.forget(s.id)
        security.forget(s.id)
        caps.forget(s.id)
        backupServers.forget(s.id)
        deviceKeys.forget(s.id)
        storageBoxes.forget(s.id)
        weekly.forget(s.id)
        backupKeys.forget(s.id)
        if (opened == s.id) opened = null
        if (selected == s.id) selected = null
        // Stops lastServer pointing at a server that no longer exists.
        if (settings.lastServer == s.id) {
            settings = settings.copy(lastServer = null)
        }
        setup.forget(s)
        // Only recent entries are dropped here; other references that hasTraces looks for can
        // remain.
        forgetTraces(s.id)
        save()
    }

    fun forgetTraces(id: String) {
        editSettings { st -> st.copy(recent = st.recent.filterNot { it.id == id }) }
    }

    /** Whether the settings still refer to server [id] anywhere. */
    fun hasTraces(id: String): Boolean {
        val st = settings
        return st.recent.any { it.id == id } ||
            st.enrolled.any { id in it.servers } ||
            st.keys.any { k -> k.places.any { it.startsWith("server:$id:") } } ||
            id in st.vaultForgetPending ||
            st.pendingCleanups.any { it.server.id == id }
    }

    /*
     * Holds the server list and the selection as Compose snapshot state, and builds the sidebar from
     * them. grouped splits the servers by role or by their own group name, and visibleGroups narrows
     * those groups by the search and the hidden roles. step and select then move or change the
     * selection over that result. select also updates the last server and the recents, and saves only
     * when the settings actually changed; move reorders servers inside a group and saves.
     */
    /**
     * Recomputed on every read by scanning servers; it is null when nothing is selected or the id
     * is no longer in the list.
     */
    val selectedServer: Server? get() = servers.find { it.id == selected }
    fun select(id: String?) {
        // The section is reset only when the selection moves to a different server, so selecting
        // the same one again keeps it.
        if (id != selected) section = ServerSection.OVERVIEW
        selected = id
        opened = id
        activeTab = null
        var next = settings
        if (next.lastServer != id) next = next.copy(lastServer = id)
        // Recents: move the opened host to the front (capped); skip a bounce-back within a minute.
        if (id != null) {
            val now = platform.now()
            val head = next.recent.firstOrNull()
            // Example: the same host opened 30,000 ms ago at the head leaves recents unchanged;
            // after 60,000 ms, or for another host, it goes to the front, its older entry is
            // dropped and the list is cut to 8.
            if (head == null || head.id != id || now - head.at >= 60_000L) {
                next = next.copy(recent = (listOf(RecentOpen(id, now)) + next.recent.filter { it.id != id }).take(8))
            }
        }
        // Comparing with the current settings skips the save when neither the last server nor the
        // recents changed.
        if (next != settings) {
            settings = next
            save()
        }
        if (id != null && reconcileOnOpen) servers.find { it.id == id }?.let { scope.launch { reconcileOne(it) } }
    }

    /** Opening a server runs the key pass that connecting runs: own key up, held key taken over,
     *  expired, old and repeated keys removed. */
    private suspend fun reconcileOne(s: Server) {
        keyRec.onConnect(s)
    }

    // Case-insensitive multi-word search: every space-separated word must occur somewhere in the
    // name, host, SSH alias, group, notes or provider name.
    fun matches(s: Server, q: String): Boolean {
        // Splitting on single spaces leaves empty pieces for repeated spaces; those are dropped,
        // and a blank query matches every server.
        val words = q.trim().lowercase().split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = listOfNotNull(s.name, s.host, s.sshAlias, s.group, s.notes, Commands.providerName(s))
            .joinToString(" ").lowercase()
        // Each word is a substring test, so "web pro" matches a server named "webserver" on host
        // "prod1".
        return words.all { it in hay }
    }

    /**
     * The sidebar list: the groups of [grouped], narrowed by the search and the hidden roles
     * (roles are not filtered when grouping by own groups). Groups left empty are dropped.
     */
    fun visibleGroups(): List<Pair<String?, List<Server>>> = grouped().map { (k, g) ->
        k to g.filter { matches(it, search) && (settings.groupBy == "mine" || Roles.of(it) !in hiddenRoles) }
    }.filter { it.second.isNotEmpty() }

    /** All servers of [visibleGroups] in display order. */
    fun visibleServers(): List<Server> = visibleGroups().flatMap { (_, g) -> g }

    /**
     * Moves the selection by [delta] through the visible servers; with nothing selected it
     * starts at the first or the last one.
     */
    fun step(delta: Int) {
        val flat = visibleServers()
        if (flat.isEmpty()) return
        val at = flat.indexOfFirst { it.id == selected }
        // Example: with five servers and the last one selected, delta +1 stays on index 4 (no
        // wrap); with nothing selected, delta -1 picks index 4.
        select(flat[if (at < 0) (if (delta > 0) 0 else flat.lastIndex) else (at + delta).coerceIn(flat.indices)].id)
    }

    /** The group a server is shown under: its own non-blank group name when grouping by own
        groups, otherwise the title of its role. */
    fun groupKey(s: Server): String? = if (settings.groupBy == "mine") s.group?.takeIf { it.isNotBlank() } else Roles.of(s).title

    // Servers by group: by role in the order of the roles (only roles in use), or by own group
    // names in first-seen order.
    fun grouped(): List<Pair<String?, List<Server>>> {
        // When grouping by own groups, servers with no group or a blank one share the null key,
        // and that group takes its first-seen place.
        val keys = if (settings.groupBy == "mine") servers.map(::groupKey).distinct()
                   else Role.values().map { it.title }.filter { t -> servers.any { groupKey(it) == t } }
        return keys.map { k -> k to servers.filter { groupKey(it) == k } }
    }

    // Swaps a server with the one [delta] places away within its group, then saves.
    fun move(s: Server, delta: Int) {
        val k = groupKey(s)
        val same = servers.filter { groupKey(it) == k }
        val i = same.indexOfFirst { it.id == s.id }
        val j = i + delta
        // At either edge of the group the move does nothing and nothing is saved.
        if (j !in same.indices) return
        // The positions are looked up in the full list because members of one group need not be
        // next to each other there.
        val a = servers.indexOfFirst { it.id == s.id }
        val b = servers.indexOfFirst { it.id == same[j].id }
        val t = servers[a]
        servers[a] = servers[b]
        servers[b] = t
        save()
    }

    // The servers that have not been moved to another host.
    fun liveServers(): List<Server> = servers.filter { serverMove.movedTo(it) == null }

    // Servers matching the search whose role is not hidden, in one flat list.
    fun visibleFlat(): List<Server> = servers.filter { s ->
        matches(s, search) && Roles.of(s) !in hiddenRoles
    }

    /*
     * Holds the admin app's live server list, per-server reachability and the bookkeeping that tells a
     * server card what is running on it. Compose state lists and maps carry everything the UI reads,
     * so changes redraw the cards. A refresh, started from the UI or by the periodic sweep, first
     * reloads hosts and then checks every server at once on a background scope. After that it lets the
     * weekly, key and SSH tickers and an optional callback run. runningTasks and busyVerb read from
     * the same sources in a fixed order, so the first match decides a card's label.
     */
    /** one job running on a server right now. */
    class RunningTask(
        val key: String,        // kind and id, e.g. "restart:<server id>"
        val serverId: String,
        val title: String,
        val step: String,       // where it's at right now
    )

    // moves id to position to among the visible ids, saving only when the order changed.
    fun reorderServers(id: String, visible: List<String>, to: Int) {
        val next = ServerOrder.move(servers.toList(), visible, id, to)
        // comparing only ids means a card dropped back into its own slot leaves the list alone and
        // skips the save.
        if (next.map { it.id } == servers.map { it.id }) return  // nothing changed
        // the list is cleared and refilled in place rather than swapped for a new one, so whatever
        // holds this state list sees the new order.
        servers.clear()
        servers.addAll(next)
        save()
    }

    // the non-blank group names the servers use, distinct in order of first appearance.
    fun groupNames(): List<String> =
        servers.mapNotNull { it.group?.takeIf(String::isNotBlank) }.distinct()

    fun refresh() {
        // a refresh is ignored while another one started here is still running, and the flag is
        // cleared in the finally even if refreshAll throws.
        if (!demo && !refreshing) {
            refreshing = true
            scope.launch {
                try {
                    refreshAll(false)
                } finally {
                    refreshing = false
                }
            }
        }
    }

    fun getAfterRefresh(): (() -> Unit)? { return afterRefresh }
    fun setAfterRefresh(afterRefresh: (() -> Unit)?) { this.afterRefresh = afterRefresh }

    suspend fun sweepOnce() {
        // the sweep refreshes quietly and does nothing at all while status checks are turned off.
        if (settings.statusChecks) refreshAll(true)
    }

    internal suspend fun refreshAll(
        quiet: Boolean,
    ) {
        // this returns before busy is set, so a paused vault never leaves the guard stuck.
        if (vaultPaused()) return
        if (busy) return // one cycle at a time
        busy = true
        try {
            loadHosts()
            // the list is copied before the checks start, so a reorder during the cycle doesn't
            // change which servers get checked, and all the checks run in parallel.
            val checks = servers.toList().map {
                scope.async { refreshServer(it, quiet) }
            }
            // if a check throws, awaitAll rethrows it, busy still clears, and the tickers below
            // are not reached.
            checks.awaitAll()
        } finally {
            busy = false
        }
        // a failure in one of these doesn't stop the ones after it.
        runCatching { weekly.tick() }
        runCatching { keyRefresh.tick() }
        runCatching { sshRefresh.tick() }
        runCatching { afterRefresh?.invoke() }
    }

    /** One server's part of a refresh cycle: a check, quiet when the cycle is. */
    private suspend fun refreshServer(s: Server, quiet: Boolean) {
        checkNow(s, quiet)
    }

    fun runningTasks(s: Server): List<RunningTask> {
        val out = mutableListOf<RunningTask>()

        // a restart the panel is working on.
        restartPanel?.let { p ->
            if (p.serverId == s.id && p.working) {
                // the label of the step that is active, or Starting until some step becomes
                // active.
                val active = p.steps.firstOrNull { it.state == JobStep.ACTIVE }
                out += RunningTask("restart:${s.id}", s.id,
                    "Restarting ${s.name}", active?.label ?: "Starting")
            }
        }

        // an auto-unlock in progress.
        if (s.id in autoUnlocking) {
            out += RunningTask("unlock:${s.id}", s.id,
                "Unlocking ${s.name}", "Using the saved disk password")
        }

        // a running restore of this server, its live note or else what the current stage is doing.
        serverRestore.active()?.let { rs ->
            if (rs.lostId == s.id && rs.state == "running") {
                // the live note wins, and a blank note falls back to the current stage's doing
                // text, or to an empty string.
                val line = serverRestore.stepNote.ifBlank { serverRestore.stepOf(rs)?.doing.orEmpty() }
                out += RunningTask("restore:${rs.id}", s.id, "Restoring ${rs.name}", line)
            }
        }

        // a running move, matched on its aId.
        serverMove.active()?.let { ms ->
            if (ms.aId == s.id && ms.state == "running") {
                val line = serverMove.stepNote.ifBlank { serverMove.stepOf(ms)?.doing.orEmpty() }
                out += RunningTask("move:${ms.id}", s.id, "Moving ${ms.name}", line)
            }
        }

        // each of these gives at most one task for the server, and only a non-null one is added.
        disk.running(s)?.let(out::add)
        tidy.running(s)?.let(out::add)
        diskGrow.running(s)?.let(out::add)

        // every running task in the worker's list for this server, with a fallback step while it has none.
        (activity.tasks[s.id] ?: return out).filter(ServerTask::running).forEach { t ->
            out += RunningTask("task:${t.id}", s.id, t.title,
                t.step.ifBlank { if (t.status == "queued") "Waiting its turn" else "Working" })
        }
        return out
    }

    /**
     * the verb the card should wear right now, or null when nothing is in the way; the first
     * match wins:
     *   a restart the panel is working on wears Restarting, or Waiting to be unlocked in that phase.
     *   an auto-unlock wears Unlocking.
     *   a system job wears its own verb.
     *   a start asked wears Starting.
     *   a running update wears Updating.
     *   a server waiting to be unlocked wears Waiting to be unlocked.
     */
    fun busyVerb(s: Server): String? {
        // the order below decides the result: a server that is both restarting and running an
        // update shows Restarting.
        restartPanel?.let { p ->
            if (p.serverId == s.id && p.working)
                return if (p.phase == RestartPhase.WAITING_UNLOCK) "Waiting to be unlocked" else "Restarting"
        }
        if (s.id in autoUnlocking) return "Unlocking"
        systemJobs[s.id]?.let { return it }
        // only an explicit true counts, so a false or missing entry falls through.
        if (starting[s.id] == true) return "Starting"
        // a running update, from the worker's task list.
        if (activity.tasks[s.id].orEmpty().any { it.running && it.title.startsWith("Update") }) return "Updating"
        return when (reach[s.id]) {
            Reach.WAITING_UNLOCK -> "Waiting to be unlocked"
            else -> null
        }
    }

    /*
     * Tracks each server's reach in a Compose snapshot map and decides when that server's chips may be
     * shown, using that reach together with the chip limit, server moves and the networks engine
     * status. A companion helper recognises a ZalvoTix response body by a few marker fields. A
     * private routine reads every hub property once, so an error in one does not stop the others.
     */
    /**
     * True when the chip limit is reached or the server has moved. Otherwise
     * true only once the server's reach is known (neither CHECKING nor
     * UNKNOWN) and the networks engine has answered or is unavailable.
     */
    fun chipsReady(s: Server): Boolean =
        chipsLimitReached || serverMove.movedTo(s) != null ||
            (reach[s.id]?.let { it != Reach.CHECKING && it != Reach.UNKNOWN } == true &&
                (networks.engineAnswered || !networks.available))

    // Reads every hub property in turn; a failure in one does not stop the rest.
    private fun makeParts() { runCatching { privateNet }; runCatching { dnsZone }; runCatching { vaultCopy }; runCatching { removal }; runCatching { enroll }; runCatching { bank }; runCatching { keyRec }; runCatching { inviteWizard }; runCatching { patrol }; runCatching { dnsWanted }; runCatching { notices }; runCatching { activity }; runCatching { serverMove }; runCatching { serverRestore }; runCatching { disk }; runCatching { tidy }; runCatching { diskGrow }; runCatching { hostCheck }; runCatching { companies }; runCatching { netOwners }; runCatching { networks }; runCatching { partners }; runCatching { pcImport }; runCatching { sshNames }; runCatching { users }; runCatching { sudo }; runCatching { caps }; runCatching { health }; runCatching { peopleHub }; runCatching { sshRefresh }; runCatching { keyRefresh }; runCatching { blocks }; runCatching { updateAll }; runCatching { weekly }; runCatching { apps }; runCatching { security }; runCatching { revoke }; runCatching { backupServers }; runCatching { backupPanel }; runCatching { storageBoxes }; runCatching { backupLink }; runCatching { offsite }; runCatching { connect }; runCatching { backupNet }; runCatching { sshVpn }; runCatching { rangeClash } }

    /*
     * Keeps an observable list of servers and a reach state per server id, probes servers over TCP to
     * classify them, and schedules retries for those that are unreachable. All the check entry points
     * lead to checkNow, which keeps a counter of running checks so looking() can report whether any
     * check is active. reconnectTick and networkChanged share the reach map, the redo table and the
     * expectedOffline set. reconnectTick keeps one Redo record per unreachable server and launches a
     * quiet check when that record is due.
     */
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
        domains.autoRefresh = true
        makeParts()
        runCatching { networks.tick() }
        scope.launch { chipsLimitJob() }
        reconnectJob = scope.launch { reconnectLoop() }
        pollJob = scope.launch { startPollingLoop() }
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
                    // Each probe in a row waits longer for the next, as the status polls do.
                    st.tries++
                    st.at = now + org.zalvotix.admin.status.Backoff.delayMs(st.tries, settings.statusInterval.coerceIn(10, 3600) * 1000L)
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
    internal fun probe(s: Server): Reach {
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
    internal fun stillThere(s: Server, before: Reach): Reach {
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
    internal suspend fun checkNow(s: Server, quiet: Boolean, needFull: Boolean = false) {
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

    /*
     * Checks servers one at a time. Each check probes whether the server can be reached and probes
     * again when it suddenly looks down. For an online server it polls status over ssh, tries to heal
     * a failed ssh login and schedules a full read of its app list. Results go into Compose snapshot
     * maps keyed by server id, so the UI sees reach, ssh mode, notes and given-up app lists as they
     * change. Plain hash maps and sets hold the bookkeeping: newest reads, poll gates, login pauses
     * and pending jobs that limit retries and full reads to one per server. A per-server sequence
     * number lets looks overlap while only the newest one writes the reach.
     */

    /**
     * Holds all per-server state in maps keyed by server id rather than on the Server objects, which
     * are looked up again in servers whenever a fresh copy matters.
     */
    /** Probes [s], records its reach, reads its status over ssh when it is online, then settles
     *  it and notes whether its app list is known. */
    private suspend fun lookAt(s: Server, quiet: Boolean, needFull: Boolean) {
        // merge adds 1 to the stored count, or stores 1 for the first look, and returns the new
        // count, which is never null here. Looks on one server therefore get 1, 2, 3 and so on.
        val mySeq = lookSeq.merge(s.id, 1) { a, b -> a + b }!!
        // Show "checking" for a server with no known reach yet; a known reach stays visible meanwhile.
        if (reach[s.id] == null) reach[s.id] = Reach.CHECKING

        val tPre = platform.now().toLong()
        var r = probeBounded(s)
        platform.log.invoke("check ${s.name} probe=${platform.now().toLong() - tPre}ms reach=$r")
        val preReach = snaps[s.id]?.reach
        // A server last seen online or waiting to unlock is probed once more after a short wait.
        if (retryDelayMs > 0 && r == Reach.UNREACHABLE &&
            (preReach == Reach.ONLINE || preReach == Reach.WAITING_UNLOCK)) {
            delay(retryDelayMs)
            r = probeBounded(s)
        }
        if (r == Reach.UNREACHABLE) {
            // The second look runs on the platform's io dispatcher and is told the reach of the
            // previous read, so it can judge the outage against it.
            r = withContext(platform.io) { lookAtStillThere(s, preReach ?: Reach.UNKNOWN) }
        }
        platform.log.invoke("check ${s.name} reach=$r (after the second look)")

        // A look that a newer one has overtaken leaves the reach alone.
        val latest = lookSeq[s.id]
        // If look 3 is still waiting on its probe when look 4 starts, lookSeq reads 4 and look 3
        // skips these writes. Its ssh and settle steps below still run.
        if (latest != null && latest == mySeq) {
            reach[s.id] = r
            ext.noteReach(s.id, r)
            // getOrPut keeps the earliest time across repeated unreachable looks, so the outage
            // start is not reset.
            if (r == Reach.UNREACHABLE) { unreachableSince.getOrPut(s.id) { platform.now() } }
            else unreachableSince.remove(s.id)
        }

        // First read of this server without a full read asked for.
        val firstFull = lastFull[s.id] == null && !needFull
        // `noted` records that the status facts were already noted on this look.
        var noted = false
        if (r == Reach.ONLINE && s.paired != null) {
            pair.repairSshEntry(s)
        }
        if (r == Reach.ONLINE) {
            // Unpaired servers count as ready. Paired ones are checked against the current entry
            // in servers, since repairSshEntry may have replaced it, falling back to s.
            val sshReady = if (s.paired == null) true else run { val sRef = servers.firstOrNull { it.id == s.id } ?: s; hasSsh(sRef) }
            if (sshReady) {
                val tPoll = platform.now().toLong()
                val polled = pollStatus(s, !quiet, firstFull)
                // A paired server whose ssh failed gets a heal attempt, unless it is still before
                // its first connection.
                if (s.paired != null && (sshMode[s.id] == SshMode.ERROR || sshMode[s.id] == SshMode.AUTH_FAILED) &&
                    !firstRun.beforeConnection(s)) {
                    // healSsh is told whether the poll just made failed.
                    val h = pair.healSsh(s, !polled)
                    // While the server pauses logins from here, schedule one retry after the pause.
                    val pause = (sshPausedUntil[s.id] ?: 0L) - platform.now().toLong()
                    if (h.retry && pause > 0) {
                        sshMode[s.id] = SshMode.NOT_TRIED; sshNote[s.id] = "Checking"
                        platform.log.invoke("check ${s.name} ssh heal: the server is pausing logins from here, trying again in ${pause / 1000 + 1}s")
                        // add returns false while a retry is already pending, so at most one
                        // delayed retry is launched per server.
                        if (sshRetryPending.add(s.id)) scope.launch { lookAtSshRetry(pause, s) }
                    } else if (h.retry) {
                        gates.remove(s.id)
                        val sRef = servers.firstOrNull { it.id == s.id } ?: s
                        // This forced poll runs inline, so the timing logged below includes it.
                        pollStatus(sRef, force = true)
                    } else if (h.reason != null) sshNote[s.id] = h.reason!!
                }
                platform.log.invoke("check ${s.name} status=${platform.now().toLong() - tPoll}ms ssh=${sshMode[s.id]}" + (sshNote[s.id]?.let { n -> " ($n)" } ?: ""))
                // Keep the settings' list of servers reached on a private ssh address up to date.
                if (sshMode[s.id] == SshMode.OK) {
                    val cur = servers.firstOrNull { it.id == s.id }
                    if (cur != null) {
                        val priv = pair.isPrivateAddress(cur.sshHost)
                        // Settings are written only when membership changes. A server newly
                        // reached on a private address is added, and one no longer on one is
                        // removed.
                        if (priv != (s.id in settings.sshPrivateLast)) {
                            val next = if (priv) settings.sshPrivateLast + s.id else settings.sshPrivateLast - s.id
                            updateSettings(settings.copy(sshPrivateLast = next))
                        }
                    }
                }
                noteFacts(s)
                noted = true
                val tR = platform.now().toLong()
                // coroutineScope waits for every child launched by the post-ssh reads, so reads=
                // covers them all.
                coroutineScope { lookAtScope(this@Controller, s, quiet) }
                platform.log.invoke("check ${s.name} reads=${platform.now().toLong() - tR}ms")
                // fullPending.add lets only the first eligible look schedule the full read. It
                // runs on the controller scope, so this look does not wait for it.
                if (firstFull && sshMode[s.id] == SshMode.OK && fullPending.add(s.id)) {
                    scope.launch { // once per server: it reads the whole list
                        val sRef = servers.firstOrNull { it.id == s.id } ?: s
                        pollStatus(sRef, force = true)
                    }
                }
            }
        }
        // Settling happens on every look, whatever the reach and whether or not ssh was tried.
        settle(s, r)
        detectZalvoTix(s)

        // With no app list read yet, the apps count as given up unless a full read is on its way.
        val srvN = servers.firstOrNull { it.id == s.id }
        // Three cases: apps known clears the flag; no apps and no full read coming marks it; no
        // apps with a full read scheduled (first look, ssh OK) leaves the flag as it was.
        if (srvN?.apps != null) appsGaveUp.remove(s.id)
        else if (!firstFull || sshMode[s.id] != SshMode.OK) appsGaveUp[s.id] = true
        // Facts are noted exactly once per look, either after the ssh poll or here.
        if (!noted) noteFacts(s)
        // The tick gets the newest copy of the server, which settle and the reads may have
        // replaced.
        val srv2 = servers.firstOrNull { it.id == s.id } ?: s
        firstRun.tick(srv2)
        platform.log.invoke("check ${s.name} total=${platform.now().toLong() - tPre}ms apps=${if (appsGaveUp[s.id] == true) "unknown" else "known"}")
    }

    /*
     * Tracks saved servers and their reachability, turns each new reading into alerts and
     * notifications, and drives disk unlock, power-on and in-app navigation. A reading enters through
     * settle, which builds a Snap from the stored status, SSH mode and CPU history, swaps it into
     * snaps, and passes the difference from the previous Snap to notifyAbout. When a server starts
     * waiting for its disk password, announceWaiting chooses by unlock mode: unlock at once with the
     * saved password, offer a one-tap button, or point the user to the unlock panel. The state maps
     * are Compose state, so UI reading them recomposes when they change, while autoUnlocking and
     * expectedOffline are plain sets shared by these paths.
     */

    /**
     * ovh is asked whether a server can be powered through its API and powers it on; ext, costs and
     * domains are only queried for pages and unlinked rows.
     */
    /**
     * Settle one server's new reading: record it for the weekly report, unlock it automatically when it
     * is waiting for its disk password and that is allowed, and pass the changes on as alerts.
     */
    private fun settle(s: Server, r: Reach) {
        // The server was removed meanwhile: nothing to settle.
        if (servers.all { it.id != s.id }) return
        val hist = cpuHistory[s.id].orEmpty()
        // The window is at least 90 s, or the status interval when that is longer: an interval of
        // 60 gives 90000 ms, an interval of 120 gives 120000 ms. A server that is not ONLINE is
        // never busy.
        val busy = r == Reach.ONLINE && Busy.sustained(hist, platform.now(), windowMs = maxOf(90_000L, settings.statusInterval * 1000L))
        val status0 = status[s.id]
        val mode = sshMode[s.id] ?: SshMode.NOT_TRIED
        val busyCpu = if (busy) hist.lastOrNull()?.top else null
        val cur = Snap(r, status0, mode, busy, busyCpu)

        // Sampled before the Snap is swapped, with the deliberate-offline flag so the weekly
        // report can tell it apart.
        weekly.sample(s.id, r, expectedOffline.contains(s.id))

        // put returns null on a server's first reading, so Alerts.diff then compares against no
        // earlier Snap.
        val prev = snaps.put(s.id, cur)

        // Decided once, used twice: to start the automatic unlock and to drop the waiting alert it replaces.
        val autoNow = r == Reach.WAITING_UNLOCK &&
            prev?.reach != Reach.WAITING_UNLOCK &&
            s.unlock != null &&
            s.id !in autoUnlocking &&
            !notices.hold(s.id) &&
            restartPanel?.serverId != s.id &&
            unlockPanel?.serverId != s.id &&
            unlockMode(s) == StepMode.AUTO && canOneTapUnlock(s)
        // autoNow needs a change into WAITING_UNLOCK and AUTO mode with a saved password, so
        // announceWaiting always takes its automatic branch here and adds the id to autoUnlocking.
        if (autoNow) {
            platform.log("unlock ${s.name}: waiting for its disk password, unlocking with the saved one")
            announceWaiting(s, Alert(AlertKind.WAITING_UNLOCK, "${s.name} is waiting to be unlocked", ""))
        }
        // The diff's WAITING_UNLOCK alert is dropped only when it was already handled above;
        // otherwise notifyAbout announces it.
        notifyAbout(s, Alerts.diff(s.name, prev, cur).filterNot { autoNow && it.kind == AlertKind.WAITING_UNLOCK })
    }

    /** Decide and send the notifications for one server's alerts. */
    private fun notifyAbout(s: Server, alerts: List<Alert>) {
        // With notifications off nothing is sent, not even the restart job's waiting line.
        if (!settings.notifications) return
        // While the first run holds this server, its alerts are only logged.
        if (alerts.isNotEmpty() && firstRun.holding(s)) {
            platform.log("first run ${s.name}: held back ${alerts.joinToString { it.title }}")
            return
        }
        // Sign-in already reports a locked key while it waits for the vault.
        val shown = if (signInWaitsVault(s.id)) alerts.filterNot { it.kind == AlertKind.KEY_LOCKED } else alerts
        // Each alert passes, in this order, the per-kind switch, the deliberate-offline rule, the
        // rate limit and the hold check; the first that refuses skips it.
        for (a in shown) {
            if (a.kind.key in settings.notifyOff) continue
            // A server switched off on purpose does not report going offline or coming back.
            if (s.id in expectedOffline && (a.kind == AlertKind.OFFLINE || a.kind == AlertKind.BACK_ONLINE)) continue
            if (!limiter.allow("${s.id}:${a.kind.key}", platform.now())) continue
            if (notices.hold(s.id)) continue
            // With an unlock address a waiting alert is handed to announceWaiting, which picks the
            // action by unlock mode.
            if (a.kind == AlertKind.WAITING_UNLOCK && s.unlock != null) {
                announceWaiting(s, a)
                continue
            }
            // Coming back and waiting for its password go to the restart job's line; everything else is a notification.
            val retained = a.kind == AlertKind.WAITING_UNLOCK || a.kind == AlertKind.BACK_ONLINE
            // Only WAITING_UNLOCK and BACK_ONLINE take the job-note path, with an Open action that
            // focuses the server; every other kind becomes a plain notification.
            if (!retained) {
                platform.notifier.notify(a.title, a.body,
                    actionLabel = if (retained) "Open" else null,
                    onAction = if (retained) { { focus(s.id) } } else null)
            } else {
                jobNote(s, "restart", a.title, a.body, ongoing = a.kind == AlertKind.WAITING_UNLOCK,
                    actionLabel = if (retained) "Open" else null,
                    onAction = if (retained) { { focus(s.id) } } else null)
            }
        }
    }

    /** How this server's disk is unlocked; CHECK unless set otherwise. */
    fun unlockMode(s: Server): StepMode = settings.stepModes["${s.id}:unlock"]
        ?.let { n -> StepMode.values().firstOrNull { it.name == n } } ?: StepMode.CHECK

    /**
     * Stores the mode's name under the server id plus ":unlock"; unlockMode matches it back by
     * name and falls back to CHECK on an unknown name.
     */
    fun setUnlockMode(s: Server, m: StepMode) {
        updateSettings(settings.copy(stepModes = settings.stepModes + ("${s.id}:unlock" to m.name)))
    }

    /**
     * True when the server has an unlock address or backupServers marks it encrypted, and a disk
     * password is saved.
     */
    fun savedUnlockInVault(s: Server): Boolean =
        (s.unlock != null || backupServers.encrypted(s)) && savedUnlock(s)

    /** The server has an unlock address and a saved disk password. */
    fun canOneTapUnlock(s: Server): Boolean = s.unlock != null && savedUnlock(s)

    /**
     * Unlock with the saved disk password. [show]: bring up the unlock panel as well; otherwise it is
     * only opened.
     */
    fun oneTapUnlock(s: Server, show: Boolean = true) {
        platform.log("unlock ${s.name}: one-tap pressed (show=$show, unlock address=${s.unlock != null}, saved password=${canOneTapUnlock(s)})")
        if (s.unlock == null) return
        // Both calls may leave unlockPanel set to this server's panel, which the check below
        // depends on.
        if (show) unlock(s) else openUnlock(s)
        val open = unlockPanel
        // Acts only when the open panel belongs to this server; that same panel instance is handed
        // to watchUnlock.
        if (open != null && open.serverId == s.id) {
            // With a saved password send it; without one the panel stays open to ask for it.
            if (canOneTapUnlock(s)) {
                submitUnlock(s, "")
                watchUnlock(s, open)
            }
            return
        }
    }

    fun unlockNow(s: Server) {
        if (s.unlock == null) return
        // With a saved password this notes the restart job and unlocks at once; without one it
        // opens the panel and sets its remember flag to secretsAvailable.
        if (canOneTapUnlock(s)) {
            jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", ongoing = true)
            platform.log("restart ${s.name}: unlock with the saved disk password")
            oneTapUnlock(s)
        } else {
            unlock(s)
            unlockPanel?.takeIf { it.serverId == s.id }?.remember = secretsAvailable
        }
    }

    private fun watchUnlock(s: Server, panel: UnlockPanel) {
        scope.launch {
            // The ongoing "Unlocking …" note ends with how the saved password's unlock went.
            while (!panel.closed && panel.phase != UnlockPhase.ONLINE && panel.phase != UnlockPhase.WRONG && panel.phase != UnlockPhase.FAILED) delay(1_000)
            // An automatic unlock is over here; one that brought it back is marked for its health page.
            if (autoUnlocking.remove(s.id) && panel.phase == UnlockPhase.ONLINE) diskUnlock.markAuto(s)
            if (panel.phase == UnlockPhase.ONLINE) jobNote(s, "restart", "${s.name} is back online", "", false)
            else if (!panel.closed) jobNote(s, "restart", "Couldn't unlock ${s.name}: " + panel.message.trimEnd('.'), "Tap to open ${s.name}.", false, "Open", { focus(s.id) })
        }
    }

    /** Tell the user a server waits for its disk password, and unlock it when its mode allows. */
    private fun announceWaiting(s: Server, a: Alert) {
        // Three outcomes: AUTO with a saved password unlocks now, CHECK with a saved password
        // offers an Unlock now button, and anything else sends the user to the panel.
        val saved = canOneTapUnlock(s)
        val mode = unlockMode(s)
        if (saved && mode == StepMode.AUTO) {
            jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password",
                "It restarted and asked for its disk password.", ongoing = true)
            // Added before unlocking starts, so a later settle sees the id in autoUnlocking and
            // does not start a second automatic unlock.
            autoUnlocking.add(s.id)
            oneTapUnlock(s, false)
        } else if (saved && mode == StepMode.CHECK) {
            jobNote(s, "restart", a.title,
                "It restarted and needs its disk password. Unlock now uses the one kept in LibreVault.", ongoing = true,
                actionLabel = "Unlock now",
                onAction = {
                    oneTapUnlock(s)
                    bringToFront?.invoke()
                })
        } else {
            // MANUAL gets an Open label and its own body; without a saved password the label is
            // Unlock and the alert's body is kept.
            jobNote(s, "restart", a.title,
                if (mode == StepMode.MANUAL) "It restarted and needs its disk password. Unlock it from its page when you are ready."
                else a.body,
                ongoing = true,
                actionLabel = if (mode == StepMode.MANUAL) "Open" else "Unlock",
                onAction = {
                    focus(s.id)
                    openUnlock(s)
                })
        }
    }

    /**
     * Needs a wake address that Wake.parse accepts and a reach other than ONLINE.
     */
    fun canWake(s: Server): Boolean = Wake.parse(s.wakeMac) != null && reach[s.id] != Reach.ONLINE

    fun wake(s: Server) {
        val mac = Wake.parse(s.wakeMac)
        // An address that does not parse is reported to the user and nothing is launched.
        if (mac == null) {
            say("${s.name} has no network card address. Add it with Edit.", true)
            return
        }
        scope.launch {
            val sent = withContext(p.io) { p.net.wake(Wake.packet(mac), Wake.targets(s.host)) }
            if (sent) say("A wake-up call went to ${s.name}.") else say("The wake-up call to ${s.name} could not be sent.", true)
        }
    }

    /** How this server can be switched on: "api", "wake", "panel", or null when it cannot. */
    fun turnOnWay(s: Server, panel: String?): String? = when {
        // Preference order: the provider API, then a wake packet, then the panel link.
        ovh.canAct(s) -> "api"
        canWake(s) -> "wake"
        panel != null -> "panel"
        else -> null
    }

    fun turnOn(s: Server, way: String, panel: String?) {
        when (way) {
            "panel" -> {
                panel?.let { openUrl(it) }
                return
            }
            "api" -> ovh.powerOn(s)
            else -> wake(s)
        }
        starting[s.id] = true
        scope.launch { turnOn(s) }
    }

    /**
     * Always switches to the Home screen before selecting, so the server's page shows whichever
     * screen was open.
     */
    fun focus(id: String) {
        screen = Screen.Home
        select(id)
        bringToFront?.invoke()
    }

    /**
     * Opens what a status chip on [s] points at, for the chips the dashboard hands here: its
     * server, then the uptime view, then its section, as the dashboard's own chip taps pick them.
     * A chip with none of these opens nothing.
     */
    fun openChip(s: Server, ch: org.zalvotix.admin.ui.StatusChip) {
        when {
            ch.toServer != null -> select(ch.toServer)
            ch.toUptime -> health.showUptime(s)
            ch.opens != null -> openSection(s, ch.opens)
        }
    }

    fun openSection(s: Server, sec: ServerSection) {
        // The place is captured before moving; a return entry is pushed only when the place
        // changed, so reopening the current section adds none.
        val from = here()
        screen = Screen.Home
        select(s.id)
        section = sec
        if (!from.same(here())) pushReturn(from)
    }

    fun openExtTab(s: Server, id: String) {
        val from = here()
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        extTabState = id
        if (!from.same(here())) pushReturn(from)
    }

    /**
     * Returns false without navigating when ext has no page for the id.
     */
    fun openExt(id: String, arg: String? = null): Boolean {
        if (ext.page(id) == null) return false
        go(Screen.Ext(id, arg))
        return true
    }

    fun openNeeds(s: Server? = null) {
        go(Screen.NeedsYou(s?.id))
    }

    /** The server whose page is showing. */
    val pageServer: Server?
        get() = servers.firstOrNull { it.id == (if (wide) selected else opened) }

    /** Every saved server is a member pairing. */
    val memberMode: Boolean get() = servers.isNotEmpty() && servers.all { it.paired?.isMember == true }

    /**
     * Only unlinked domain rows that domains.needServer keeps are returned.
     */
    fun unlinkedDomains(): List<DomainRow> = domains.needServer(domains.unlinked())

    /** The unlinked costs the user has not chosen to leave alone. */
    fun unlinkedCosts(): List<CostLine> = costs.unlinked().filter { "cost:${it.key}" !in settings.leftAlone }

    /*
     * Tracks what each server's checks last found and decides when those findings can be shown as
     * settled, holding checks back while LibreVault is locked. noteFacts turns a server's reach, SSH
     * mode and secrets status into a signature and counts how many passes in a row repeat it.
     * factsConfirmed reads that count together with the vault state to decide trust. The vault helpers
     * read secretsRev so Compose callers recompute when the secrets change. forgetFacts clears every
     * per-server map together.
     */
    /**
     * A device stays hidden once leaveAlone has stored the key "device:" plus its id.
     */
    fun unlinkedDevices(): List<VpnDevice> =
        devices.unlinked().filter { !settings.leftAlone.contains("device:" + it.id) }

    fun unlinkedCount(): Int = unlinkedDomains().size + unlinkedCosts().size + unlinkedDevices().size

    /**
     * Adding a key that is already stored does nothing, so the list holds no duplicates.
     */
    fun leaveAlone(key: String) {
        if (!settings.leftAlone.contains(key)) {
            updateSettings(settings.copy(leftAlone = settings.leftAlone + key))
        }
    }

    fun testNotification() {
        platform.notifier.notify(Brand.name, "Notifications are working.")
    }

    /**
     * Returns null only when the Bitwarden agent is chosen but no socket is found; any other agent
     * gives an empty map.
     */
    internal fun agentEnvQuiet(): Map<String, String>? = if (settings.sshAgent == "bitwarden") platform.launcher.bitwardenSocket()?.let { mapOf("SSH_AUTH_SOCK" to it) } else emptyMap()

    fun factRunsOf(id: String): Int = factRuns[id] ?: 0
    internal fun fullNext(id: String) { lastFull[id] = 0L }
    internal fun forgetFacts(id: String) {
        // Clears every per-server entry, so a server seen again starts from zero runs and no last
        // good time.
        lastFull.remove(id); factSig.remove(id); factRuns.remove(id); lastGoodAt.remove(id)
        reach.remove(id); sshMode.remove(id)
    }

    /**
     * Counts how many passes in a row saw the same reach, SSH mode and secrets status for [s].
     */
    internal fun noteFacts(s: Server) {
        // For example, "ONLINE|OK|" followed by the secrets status; any change in one of the three
        // parts starts a new streak.
        val sig = "${reach[s.id]}|${sshMode[s.id]}|${platform.serverSecrets.status}"
        // The same signature on three passes gives 3 runs; a different one resets the count to 1.
        if (factSig[s.id] == sig) factRuns[s.id] = (factRuns[s.id] ?: 0) + 1
        else { factSig[s.id] = sig; factRuns[s.id] = 1 }
        // Confirmed and online: remember this moment as the last good check.
        if (factsConfirmed(s) && reach[s.id] == Reach.ONLINE) lastGoodAt[s.id] = platform.now()
    }

    /** True while checks wait for LibreVault: never answered, firmly locked, or still opening. */
    fun vaultPaused(): Boolean {
        // With gating off or in demo mode, checks never wait for the vault.
        if (!gating || demo) return false
        // Read so callers observing state recompute when the secrets change.
        secretsRev
        // Secrets that do not come from LibreVault never pause checks.
        val vs = platform.serverSecrets as? LibreVaultSecrets ?: return false
        return !vs.everAnswered || vs.lockedFirm || vs.openingHold
    }

    fun vaultOpening(): Boolean {
        if (!gating || demo) return false
        secretsRev
        val vs = platform.serverSecrets as? LibreVaultSecrets ?: return false
        // Opening is one case of being paused: the vault has answered and is not firmly locked,
        // but is still holding.
        return vs.everAnswered && !vs.lockedFirm && vs.openingHold
    }

    fun vaultPausedLine(): String =
        if (vaultOpening()) "Checks start when LibreVault has opened your vaults"
        else "Checks are paused until LibreVault is unlocked"

    fun vaultLocked(): Boolean {
        if (!gating || demo) return false
        secretsRev
        return (platform.serverSecrets as? LibreVaultSecrets)?.lockedFirm ?: false
    }

    /**
     * The full-screen lock prompt shows only before the vault has ever opened, unless it was
     * skipped, and never over the intro or the terms gate.
     */
    val vaultStartScreen get() = vaultLocked() && !vaultEverOpen && !lockedStartSkipped &&
        introStage == IntroStage.NONE && !termsGate

    /**
     * Once the vault has opened or the start screen was skipped, a later lock shows as a bar
     * instead.
     */
    val vaultBar get() = vaultLocked() && (
        vaultEverOpen || lockedStartSkipped)

    /** Whether the facts shown for [s] have been seen often enough to be trusted. */
    fun factsConfirmed(s: Server): Boolean {
        if (!gating) return true
        if (vaultPaused()) return false
        if (health.doc(s)?.quiet?.updating == true) return false
        val r = reach[s.id] ?: return false
        if (r == Reach.CHECKING) return false
        val runs = factRuns[s.id] ?: 0
        if (runs < 1) return false
        // A reachable server with SSH needs an SSH mode: OK is trusted after 1 run, any other mode
        // only after 2.
        if (r != Reach.UNREACHABLE && r != Reach.WAITING_UNLOCK && hasSsh(s)) {
            val m = sshMode[s.id] ?: return false
            return m == SshMode.OK || runs >= 2
        }
        return true
    }

    /**
     * Holds each server's check results in observable maps keyed by server id; pollStatus is what
     * writes them, after signing in and running one SSH status call.
     */
    /** Refreshes this server's status over SSH when its poll is due (or forced). A full
     *  check runs when forced or at most every 30 minutes, never when lightOnly.
     *  Returns true when SSH was actually attempted. */
    suspend fun pollStatus(s: Server, force: Boolean, lightOnly: Boolean = false): Boolean {
        // With checks off, nothing is logged and no state changes.
        if (!settings.statusChecks) return false
        val gate = gates.getOrPut(s.id) { PollGate() }
        val now = platform.now()
        // Servers with a read-only key never use this device's own identity.
        val own = if (s.readOnlyKey) null else deviceIdentity(s)
        // No own identity now, but the server is enrolled and the own key is marked refused. The
        // reset below treats this like having a key.
        val rested = own == null && !s.readOnlyKey && enroll.enrolledOn(s) && enroll.ownKeyRefused(s)
        // A stopped gate gets one fresh try per server once this device has its own key.
        if (gate.stopped && (own != null || rested) && deviceTried.add(s.id)) gate.reset()

        // The server is pausing logins from here; only a forced check tries anyway.
        if (!force && now < (sshPausedUntil[s.id] ?: 0L)) {
            platform.log("check ${s.name} ssh not tried: the server is pausing logins from here")
            return false
        }

        // A stopped gate blocks forced polls too; only the reset above reopens it.
        if (gate.stopped || (!force && !gate.canPoll(now))) {
            platform.log("check ${s.name} ssh not tried: ${if (gate.stopped) "stopped after a refusal" else "waiting after a failed try"} (${sshNote[s.id] ?: "no note"})")
            return false
        }

        val ro = s.readOnlyKey
        var ready = withContext(platform.io) { pollSignIn(s, ro) }
        // A locked saved key is read from LibreVault into the agent, at most once every 20 seconds.
        if (ready == SignIn.KEY_LOCKED && !ro && s.keyFp != null) {
            // For example, a read at 100000 and a poll at 115000 gives 15000, which is under
            // 20000, so no read is made.
            if (platform.now() - (keyLoadAt[s.id] ?: -120_000L) >= 20_000L) {
                keyLoadAt[s.id] = platform.now()
                val loaded = withContext(platform.io) { pollLoaded(s) }
                platform.log("check ${s.name} the saved key was ${if (loaded) "read from LibreVault and put in the agent" else "not readable from LibreVault yet"}")
                if (loaded) ready = withContext(platform.io) { pollSignedIn(s, ro) }
            }
        }
        // This return leaves the gate untouched, so the next poll checks sign-in again.
        if (ready != SignIn.OK) {
            platform.log("check ${s.name} ssh not tried: sign-in says $ready")
            // Whether the key is waiting on LibreVault rather than on the person.
            val filed = if (ro || s.keyFp == null || platform.serverSecrets !is LibreVaultSecrets) {
                false
            } else if (secrets.status != SecretsStatus.AVAILABLE || vaultApprovalWaiting) {
                // LibreVault isn't available yet or an approval is still pending.
                true
            } else {
                // LibreVault is asked only when secrets are available and no approval is pending.
                // The key counts as waiting only if the answer is UNREADABLE.
                withContext(platform.io) { pollVaultWait(s) } == EnrollHub.KeptKey.UNREADABLE
            }
            if (filed) keyWaitsVault[s.id] = true else keyWaitsVault.remove(s.id)
            sshMode[s.id] = SshMode.KEY_LOCKED
            sshNote[s.id] = if (filed) {
                "Waiting for LibreVault to give ${Brand.name} the key for ${s.name}."
            } else if (platform.device.canTerminal) {
                "Unlock your SSH key"
            } else {
                "This phone can't read its SSH key"
            }
            return false
        }
        // Sign-in succeeded, so an earlier LibreVault wait no longer applies.
        keyWaitsVault.remove(s.id)

        // A missing entry reads as 0, so the first poll that isn't lightOnly is full. With a full
        // check 10 minutes ago and no force, only the light command runs.
        val needFull = !lightOnly &&
            (force || now - (lastFull[s.id] ?: 0L) >= 30 * 60 * 1000)
        // Read-only servers run libreadmin-status; the others run sh -s. Both get " full" appended
        // for a full check.
        val base = if (ro) "libreadmin-status" else "sh -s"
        val cmd = if (needFull) "$base full" else base
        val t0 = platform.now()
        var r = withContext(platform.io) { pollRunOwn(own, ro, s, cmd, needFull) }
        // This device's own key was refused: note it and fall back to the usual login.
        if (own != null && Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH) {
            platform.log("check ${s.name} ssh: this device's own key was refused, trying the usual login")
            enroll.noteOwnKeyRefused(s)
            r = withContext(platform.io) { pollRun(s, cmd, ro, needFull) }
        }
        // The usual login was refused while the own key is marked refused: try the own
        // key again and drop the refusal if it works.
        if (own == null && Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH &&
            enroll.enrolledOn(s) && enroll.ownKeyRefused(s)
        ) {
            // Null or Login means there is no separate device identity, so nothing is retried. The
            // retry replaces r only when it comes back OK; otherwise the refusal stands.
            val who = enroll.deviceWhoPublic()
            if (who != null && who != SshWho.Login) {
                val retry = withContext(platform.io) { pollRunAgain(who, s, cmd, ro, needFull) }
                if (Ssh.classify(retry.exit, retry.err, retry.timedOut) == SshOutcome.OK) {
                    platform.log("check ${s.name} ssh: this device's own key works again")
                    enroll.forgetRefusal(s.id)
                    r = retry
                }
            }
        }
        // On a nonzero exit, the log line ends with the last stderr line, cut to 120 characters.
        platform.log("check ${s.name} ssh-call=${platform.now() - t0}ms exit=${r.exit}${if (r.timedOut) " timeout" else ""} full=$needFull${if (r.exit != 0) " err=${r.err.trim().lines().lastOrNull().orEmpty().take(120)}" else ""}")

        // Poll interval in ms, kept between 10 seconds and an hour.
        val effMs = settings.statusInterval.coerceIn(10, 3600) * 1000L
        val out = r.out
        val outcome = Ssh.classify(r.exit, r.err, r.timedOut)
        if (outcome != SshOutcome.OK) logSshError(s, outcome, r)
        // A transient failure where the server closed the connection right away.
        val closedByRemoteLogin = outcome == SshOutcome.TRANSIENT &&
            (r.err.lowercase().contains("closed by remote host") ||
                r.err.lowercase().contains("connection closed by"))
        // Read before the pause is renewed below, so it reflects a pause from an earlier poll. A
        // second remote close within those 25 seconds takes the quiet "Checking" path.
        val pausingLogins = now < (sshPausedUntil[s.id] ?: 0L)
        // Refusals and closed connections pause automatic logins for 25 seconds.
        if (outcome == SshOutcome.AUTH || closedByRemoteLogin)
            // Counts from after the SSH call, not from the start-of-poll now.
            sshPausedUntil[s.id] = platform.now() + 25_000
        // A server that is still joining may refuse or drop logins for now.
        if ((outcome == SshOutcome.AUTH || outcome == SshOutcome.TRANSIENT) && joinSettling(s)) {
            // While the server is joining, a refusal only delays the gate and never stops it, and
            // the poll still counts as attempted.
            gate.transient_(now, effMs)
            sshMode[s.id] = SshMode.NOT_TRIED
            sshNote[s.id] = "Setting up…"
            return true
        }
        if (closedByRemoteLogin && pausingLogins) {
            gate.transient_(now, effMs)
            sshMode[s.id] = SshMode.NOT_TRIED
            sshNote[s.id] = "Checking"
            return true
        }
        when (outcome) {
            SshOutcome.OK -> {
                // The previous lp and updates go to the parser together with the new output.
                val prev = status[s.id]?.lp
                val parsed = StatusParser.parse(out, prev, platform.now(), status[s.id]?.updates)
                // Unparsable output is treated like a transient failure: the gate waits and the
                // old status stays.
                if (parsed == null) {
                    gate.transient_(now, effMs)
                    sshMode[s.id] = SshMode.ERROR
                    sshNote[s.id] = "The server's answer wasn't understood"
                } else {
                    status[s.id] = parsed
                    val a = parsed.apps
                    // Apps are upserted only when the parse included them.
                    if (a != null) upsertApps(s, a)
                    cpuHistory[s.id] = Busy.keep(
                        cpuHistory[s.id] ?: emptyList(),
                        Busy.sample(parsed, platform.now()),
                    )
                    // Uses the start-of-poll time, matching the needFull test.
                    if (needFull) lastFull[s.id] = now
                    gate.success()
                    sshMode[s.id] = SshMode.OK
                    sshNote.remove(s.id)
                }
            }
            SshOutcome.AUTH -> {
                // After a refusal, polling stays stopped until the one-time reset that follows
                // this device getting its own key.
                gate.stop()
                sshMode[s.id] = SshMode.AUTH_FAILED
                sshNote[s.id] = when {
                    ro -> "The server refused the read-only key"
                    backIn.awaitingFirstKey(s) -> "Connect LibreVault to finish setting up"
                    else -> "The server didn't accept your SSH login"
                }
            }
            SshOutcome.HOSTKEY -> {
                gate.stop()
                sshMode[s.id] = SshMode.HOSTKEY
                val em = r.err.lowercase()
                hostKeyChanged[s.id] = em.contains("identification has changed")
                sshNote[s.id] = when {
                    platform.device.canTerminal -> "The server's identity isn't known or has changed"
                    // Devices with a terminal always get the general message, whatever
                    // hostKeyChanged says.
                    hostKeyChanged[s.id] == true -> "The server's identity has CHANGED. Don't trust it until you know why."
                    else -> "This phone hasn't checked the server's identity yet"
                }
            }
            SshOutcome.TRANSIENT -> {
                gate.transient_(now, effMs)
                sshMode[s.id] = SshMode.ERROR
                sshNote[s.id] = "No answer over SSH"
            }
        }
        // True means SSH was attempted, even when it failed.
        return true
    }

    /*
     * Keeps the app's live server list and per-server state maps, keyed by server id, and changes them
     * in response to scans, sign-in results and user actions. Every change to a server entry is
     * followed by save(). Key jobs go through keyJob, which allows one per server and launches on
     * scope. The read-only path does its key work on platform.io, then files the flag, clears the old
     * check results, applies the change and checks the server again.
     */
    /** The identity this phone signs in to [s] with. Null when the phone
     *  offers no key of its own there, or only the plain [SshWho.Login]. */
    internal fun deviceIdentity(s: Server): SshWho? =
        if (enroll.offersOwnKey(s)) enroll.deviceWhoPublic()?.takeIf { it != SshWho.Login } else null

    /** Write one line to the app log when an SSH check fails. Only when it's
     *  new, so a sign-in that keeps failing for the same reason doesn't flood
     *  the log. */
    private fun logSshError(s: Server, outcome: SshOutcome, r: RunResult) {
        // The last non-blank stderr line is used as the reason, or "timed out" or "no words" when
        // there is none, and it is capped at 240 characters; for example, "warn\nPermission
        // denied\n\n" gives "Permission denied".
        val words = (r.err.trim().lines().lastOrNull { it.isNotBlank() }
            ?: if (r.timedOut) "timed out" else "no words").take(240)
        val line = "$outcome exit=${r.exit} $words"
        // The stored line includes outcome and exit code, so a change in exit code alone still
        // logs again.
        if (sshErrorLogged[s.id] == line) return
        sshErrorLogged[s.id] = line
        platform.log("check ${s.name} ssh failed: $line")
    }

    /** Take off the "runs ZalvoTix" mark, unless the server was installed from here. */
    fun dropZalvoTixMark(id: String) {
        // An id that isn't on file returns without saving.
        val i = servers.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        // Only a true mark is cleared; null stays null, and a server whose madeHere holds
        // "install" keeps its mark.
        if (servers[i].runsZalvoTix != true || "install" in servers[i].madeHere) return
        servers[i] = servers[i].copy(runsZalvoTix = false)
        save()
    }

    /** File a scan's apps onto a server. The runsZalvoTix flag follows
     *  the list. */
    fun upsertApps(s: Server, apps0: List<String>) {
        // Keep Backup listed when the scan left it out, unless the server is
        // known not to be a backup server.
        val i = servers.indexOfFirst { it.id == s.id }
        // Example: stored apps [backup, x] and a scan of [x] give [x, backup] when caps is unknown
        // or says it's a backup server, but [x] when caps says backupServer is false.
        val apps =
            if (i >= 0 && Product.BACKUP.id in (servers[i].apps ?: emptyList()) &&
                Product.BACKUP.id !in apps0 &&
                (caps.of(s)?.backupServer != false)
            ) apps0 + Product.BACKUP.id else apps0
        // A successful scan clears the give-up latch.
        appsGaveUp.remove(s.id)
        // An unchanged list means no copy and no save.
        if (i < 0 || servers[i].apps == apps) return
        servers[i] = servers[i].copy(
            runsZalvoTix = if ("zalvotix" in apps) true else servers[i].runsZalvoTix,
            apps = apps,
        )
        save()
    }

    /** Specifics a server wants a hand with, in words the headline can show. */
    fun attention(id: String): List<String> {
        // Servers that aren't online, or haven't been reached yet, get no lines at all.
        if (reach[id] != Reach.ONLINE) return emptyList()
        val out = mutableListOf<String>()
        // When health already names the disk, skip the status's "Disk N% full".
        val h = health.attention(id)
        // Example: a health line "Disk almost full" drops the status line "Disk 91% full"; the
        // regex must match the whole line, so other disk wording still shows.
        val healthDisk = h.any { it.startsWith("Disk") }
        status[id]?.attention()
            ?.filterNot { healthDisk && Regex("""^Disk \d+% full$""").matches(it) }
            ?.let { out.addAll(it) }
        // More than three health findings are summed up in one line.
        if (h.size > 3) out.add("${h.size} things may need your attention")
        else out.addAll(h)
        when (sshMode[id]) {
            // The unlock prompt is held back while the key is waiting on the vault.
            SshMode.KEY_LOCKED -> if (keyWaitsVault[id] != true) out.add("Unlock your SSH key")
            // A NOTE is only named when sshNoteIsReach says so, and a missing note adds an empty
            // string.
            SshMode.NOTE -> if (sshNoteIsReach(id)) out.add(sshNote[id] ?: "")
            // A server still waiting for its first key is not named here.
            SshMode.PAUSED, SshMode.WAITING -> {
                val patient = servers.firstOrNull { it.id == id }
                    ?.let { backIn.awaitingFirstKey(it) } == true
                // Paused or waiting servers show their note, or a stock line when there is none.
                if (!patient) out.add(sshNote[id] ?: "Status checks are paused")
            }
            else -> {}
        }
        return out
    }

    /** Run `block` with [SshAccess.deliberateBegin] called for each of
     *  `servers` on entry and [SshAccess.deliberateEnd] on every exit. */
    suspend inline fun <T> deliberately(vararg servers: Server, crossinline block: suspend () -> T): T {
        servers.forEach { ssh.deliberateBegin(it) }
        return try {
            block()
        } finally {
            // The end calls run on normal return, on exceptions and on cancellation alike.
            servers.forEach { ssh.deliberateEnd(it) }
        }
    }

    /** Clear what held this server's checks back, let it sign in again and
     *  check it now. */
    fun tryAgain(s: Server) {
        // Gate, pause, login state and mode/note are all cleared before checkOne, so the check
        // isn't held back and no stale note shows.
        gates[s.id]?.reset()
        sshPausedUntil.remove(s.id)
        ssh.loginRetry(s)
        sshMode.remove(s.id); sshNote.remove(s.id)
        checkOne(s)
    }

    /** Lay down a key this app can read. */
    fun useReadOnlyKey(s: Server) = keyJob(s) {
        val err = useReadOnlyKeyNow(s)
        if (err != null) say(err, error = true)
    }

    /** Lay down our key and, on success, file the server as read-only.
     *  Returns the error, or null on success. */
    suspend fun useReadOnlyKeyNow(s: Server): String? {
        // The flag is filed only when the key work returns no error.
        val err = withContext(platform.io) { installReadOnly(s) }
        if (err != null) return err
        setReadOnly(s, true)
        return null
    }

    /** Take our key out again. The mirror of [useReadOnlyKey]. */
    fun stopReadOnlyKey(s: Server) = keyJob(s) { stopReadOnlyKeyBody(s) }

    /** One key job at a time per server. */
    private fun keyJob(s: Server, body: suspend () -> Unit) {
        // A second request while one is running is dropped, not queued.
        if (keyBusy[s.id] == true) return
        keyBusy[s.id] = true
        scope.launch { keyJobRun(body, s) }
    }

    /** Runs one key job; the server is free for the next one however the job ends. */
    private suspend fun keyJobRun(body: suspend () -> Unit, s: Server) {
        try {
            body()
        } finally {
            keyBusy.remove(s.id)
        }
    }

    /** File the server's read-only flag, forget what the last checks said,
     *  apply the change and check the server again. */
    internal suspend fun setReadOnly(s: Server, on: Boolean) {
        // A server that has been removed meanwhile is skipped; the index found here is used for
        // both the apply step and the recheck.
        val i = servers.indexOfFirst { it.id == s.id }.takeIf { it >= 0 } ?: return
        servers[i] = servers[i].copy(readOnlyKey = on)
        save()
        // Clearing gate, mode, note and last full-check time makes the next check start fresh
        // under the new flag.
        gates[s.id]?.reset(); sshMode.remove(s.id); sshNote.remove(s.id); lastFull.remove(s.id)
        withContext(platform.io) { setReadOnlyJob(i, on) }
        checkNow(servers[i], false)
    }

    /** Why signing in to [s] can't start now, in words that say how to fix
     *  it; null means go ahead. */
    internal fun signInProblem(s: Server): String? = when (ssh.signIn(s, false)) {
        SignIn.OK -> null
        SignIn.AGENT_OFF -> "Open Bitwarden and turn on its SSH agent."
        // A server with a keyFp expects its key from LibreVault; otherwise the wording depends on
        // whether the device can open a terminal.
        SignIn.KEY_LOCKED ->
            if (s.keyFp != null) "LibreVault hasn't given ${Brand.name} this server's key yet. " +
                "Allow it there first."
            else if (platform.device.canTerminal) "Unlock your SSH key first."
            else "This phone can't read its SSH key."
    }

    /*
     * Keeps the server list and open terminal tabs as Compose state lists and drives SSH work on each
     * server through SshAccess. Installing or removing the read-only key sends a shell script through
     * runOverLogin, which tries the root target first, then the everyday login, and counts the
     * LIBREADMIN_OK marker as success. Opening a terminal calls keys.item and waits for vault approval
     * before building the agent environment, and falls back from an in-app tab to an external
     * terminal. Server edits replace the list entry with a copy and then call save.
     */
    /** Runs the script through the root target first and falls back to the everyday login. */
    private fun runOverLogin(s: Server, script: String): String? {
        signInProblem(s)?.let { return it }
        val rootSsh = caps.rootTarget(s)
        val login = bank.who(rootSsh)
        var out = ssh.run(SshCall(SshTo.OfServer(rootSsh), login, "sh -s", script, 40_000))
        // The retry runs only when the first attempt used a different target or a non-Login
        // identity and printed no marker. If the root target is s itself with Login, the retry
        // would repeat the same call, so it is skipped.
        if ((rootSsh !== s || login !is SshWho.Login) && "LIBREADMIN_OK" !in out.out) {
            out = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, "sh -s", script, 40_000))
        }
        if ("LIBREADMIN_OK" in out.out) return null
        // Only the last attempt's outcome is classified, so an auth failure on the fallback login
        // gives the SSH login message.
        if (Ssh.classify(out.exit, out.err, out.timedOut) == SshOutcome.AUTH)
            return "The server didn't accept your SSH login."
        return "That didn't work: neither this device's root login nor the everyday login could set it up on ${s.name}."
    }

    internal fun installReadOnly(s: Server): String? {
        val pub = ssh.readOnlyKey(create = true) ?: return "Couldn't make the read-only key."
        // An IllegalArgumentException from building the script gets the same message as a key that
        // couldn't be made.
        val script = try { ReadOnlyKey.installScript(pub, platform.local.statusScript(), s.sshUser) }
        catch (e: IllegalArgumentException) { return "Couldn't make the read-only key." }
        runOverLogin(s, script)?.let { return it }
        // Checks the install by running libreadmin-status as the read-only identity. It counts as
        // working only if the outcome is OK and the output parses.
        val t = ssh.run(SshCall(SshTo.OfServer(s), SshWho.ReadOnly, "libreadmin-status", null, 25_000))
        val worked = Ssh.classify(t.exit, t.err, t.timedOut) == SshOutcome.OK &&
            StatusParser.parse(t.out) != null
        if (!worked) {
            // Any failure of this rollback is ignored, and the caller gets the rejection message.
            runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))
            return "The server didn't accept the read-only key, so nothing was changed."
        }
        return null
    }

    suspend fun addDeviceKeyWithPassword(
        s: Server, password: CharArray
    ): String? {
        try {
            val key = withContext(platform.io) { ssh.publicKeyLine() }?.trim()
                ?: return "This device has no key of its own."
            // The key is placed inside single quotes in the shell command, so a quote or newline
            // would end the quoting; such keys are refused.
            if (key.contains('\'') || key.contains('\n')) return "This device's key could not be used."
            // umask 077 keeps a new .ssh and authorized_keys private. grep -qxF matches the whole
            // line literally, so calling this again adds no duplicate. LP_KEY_OK is printed only
            // if every step succeeds.
            val cmd = "umask 077; mkdir -p ~/.ssh && touch ~/.ssh/authorized_keys && " +
                "(grep -qxF '$key' ~/.ssh/authorized_keys || printf '%s\\n' '$key' >> ~/.ssh/authorized_keys) && " +
                "echo LP_KEY_OK"
            val r = withContext(platform.io) {
                runWithPassword(s, password, cmd)
            }
            if ("LP_KEY_OK" in r.out) {
                password.fill('\u0000')
                tryAgain(s)
                return null
            }
            val out = Ssh.classify(r.exit, r.err, r.timedOut)
            val say = when (out) {
                SshOutcome.AUTH -> "The password was not accepted."
                SshOutcome.HOSTKEY -> "Confirm the server's identity first."
                else -> "Couldn't log in with the password. Check that the server allows password logins."
            }
            password.fill('\u0000')
            return say
        } finally {
            // The finally block clears the password even when the coroutine is cancelled or a call
            // throws.
            password.fill('\u0000')
        }
    }

    internal fun removeReadOnly(s: Server): String? {
        val fail = runOverLogin(s, ReadOnlyKey.removeScript(s.sshUser))
        if (fail != null) return "$fail Remove the line ending in libreadmin-status from ~/.ssh/authorized_keys on ${s.name} by hand."
        return null
    }

    internal suspend fun detectZalvoTix(s: Server) {
        if (s.paired != null) return
        // Takes webUrl plus link URLs, keeps those starting with "http" (which also covers https)
        // and drops duplicates.
        val urls = (listOfNotNull(s.webUrl) + s.links.map { it.url })
            .filter { it.startsWith("http") }.distinct()
        if (urls.isEmpty()) return
        val found = withContext(platform.io) { detectZalvoTixFound(urls, this@Controller) }
        // The index is looked up after the suspending call because the list may have changed
        // meanwhile; -1 means the server is gone.
        val i = servers.indexOfFirst { it.id == s.id }
        // A backup server without the panel is left as it is.
        if (found && caps.of(s)?.let { it.backupServer && !it.lp } != true && i >= 0 && servers[i].runsZalvoTix != true) {
            servers[i] = servers[i].copy(runsZalvoTix = true); save()
        } else if (!found && i >= 0 && servers[i].runsZalvoTix == null) {
            servers[i] = servers[i].copy(runsZalvoTix = false); save()
        }
    }

    private fun agentEnv(): Map<String, String>? {
        // Any other agent setting needs no extra environment. Null tells callers to stop after the
        // message.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val sock = platform.launcher.bitwardenSocket()
        if (sock == null) { say("Open Bitwarden and turn on its SSH agent.", true); return null }
        return mapOf("SSH_AUTH_SOCK" to sock)
    }

    private fun report(r: LaunchResult) { if (!r.ok) say(r.message, true) }

    fun setLogin(s: Server, user: String) {
        val i = servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        servers[i] = servers[i].copy(sshUser = user)
        save()
    }

    fun ssh(s: Server) {
        // The in-app terminal is used only on a wide layout, with terminals available and
        // terminalIn not "window".
        if (wide && platform.terminals.available && settings.terminalIn != "window") openTerminal(s)
        else sshExternal(s)
    }

    fun sshExternal(s: Server) {
        keys.item(s)
        // While approval is pending, the lambda reruns this method later, so this call stops here.
        if (waitForVaultApproval { sshExternal(s) }) return
        val env = agentEnv() ?: return
        report(platform.launcher.terminal(s.name, keys.inject(s, Commands.ssh(sshReady(s))), settings.terminal, env))
    }

    internal fun rememberLoginKey(id: String, path: String?) {
        val i = servers.indexOfFirst { it.id == id }
        // Saves only when the stored path actually changes.
        if (i >= 0 && servers[i].foundKey != path) { servers[i] = servers[i].copy(foundKey = path); save() }
    }

    /**
     * Opens an in-app terminal for the server. Each call adds another tab, so
     * you can keep several servers open side by side. Falls back to the
     * external terminal when no session could be opened.
     */
    fun openTerminal(s: Server) {
        keys.item(s)
        if (waitForVaultApproval { openTerminal(s) }) return
        val env = agentEnv() ?: return
        // Numbers tabs per server: with two tabs already open for "web", the new one is titled
        // "web 3".
        val n = terminalTabs.count { it.serverId == s.id }
        val tab = TermTab(newId(), s.id, if (n == 0) s.name else "${s.name} ${n + 1}")
        val session = platform.terminals.open(tab.title, terminalSsh(s), env) { code -> tab.code = code }
        // If no session opens, no tab is added and the external terminal is used instead.
        if (session == null) { sshExternal(s); return }
        tab.session = session
        terminalTabs.add(tab)
        screen = Screen.Home
        select(s.id)
        activeTab = tab.id
    }

    /*
     * Drives a server admin screen. It builds SSH command lines for terminal tabs, closes tabs, runs
     * one remote command as the login and words the outcome, and turns quick-action confirmations into
     * restarts. The ask methods only set quickDialog. confirmRestart clears it and calls startRestart,
     * which replaces restartPanel and launches runRestart on the scope. fail and closeRestart end a
     * restart and remove the server from expectedOffline. jobNote carries every restart notice and
     * honours the notification settings and pause.
     */
    /**
     * The SSH command line for a terminal tab. When a key is known for the
     * server, only that key is offered.
     */
    internal fun terminalSsh(s: Server): List<String> {
        // A key pinned by LoginKeyFinder comes first; sshReady is used only when none is pinned.
        val base = LoginKeyFinder(this).pinned(s) ?: sshReady(s)
        val argv = keys.inject(s, Commands.ssh(base))
        // The key counts as pinned if the injected argv names an IdentityFile or the base has a
        // non-blank keyPath.
        val pinned = argv.any { it.startsWith("IdentityFile=") } || !base.keyPath.isNullOrBlank()
        // Anything not starting with "ssh" is returned unchanged, since the option must follow the
        // program name.
        if (!pinned || argv.firstOrNull() != "ssh") return argv
        // For example ["ssh","-o","IdentityFile=/k","h"] becomes
        // ["ssh","-o","IdentitiesOnly=yes","-o","IdentityFile=/k","h"].
        return listOf("ssh", "-o", "IdentitiesOnly=yes") + argv.drop(1)
    }

    /** Closes a terminal tab by its id; if it was active, an earlier tab of the same server takes its place. */
    fun closeTab(id: String) {
        val i = terminalTabs.indexOfFirst { it.id == id }
        // An unknown id changes nothing.
        if (i < 0) return
        val tab = terminalTabs.removeAt(i)
        // The tab is already out of the list, so an error while closing its session is ignored.
        runCatching { tab.session?.close() }
        if (activeTab == id) {
            // An empty serverId is passed to tabsFor as null.
            val mine = tabsFor(tab.serverId.ifEmpty { null })
            // Remaining seqs 1 and 3 with closed seq 2 pick tab 1. With closed seq 0 none is
            // lower, so the first tab wins. No tabs leaves activeTab null.
            activeTab = (mine.lastOrNull { it.seq < tab.seq } ?: mine.firstOrNull())?.id
        }
    }

    /** One remote command as the administration login, outcome worded plainly. */
    internal fun loginRun(
        s: Server, remote: String, stdin: String?, timeoutMs: Int,
    ): Pair<RunResult?, String?> {
        // A known sign-in problem is reported without trying to connect.
        signInProblem(s)?.let { return null to it }
        val r = ssh.run(SshCall(SshTo.OfServer(s), SshWho.Login, remote, stdin, timeoutMs))
        // Only AUTH and HOSTKEY become messages. Every other outcome, failures included, returns
        // the raw result with a null message for the caller to read.
        when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> return null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> return null to
                "The server's identity isn't known or has changed. Connect once with SSH to look at it."
            else -> {}
        }
        return r to null
    }

    // --- quick actions. Each opens a confirmation; nothing touches the
    // server until the user confirms.

    fun askRestart(s: Server) { quickDialog = QuickDialog(QuickKind.RESTART, s.id) }
    fun askShutdown(s: Server) { quickDialog = QuickDialog(QuickKind.SHUTDOWN, s.id) }
    fun cancelQuick() { quickDialog = null }

    fun askOvh(s: Server, kind: QuickKind) { quickDialog = QuickDialog(kind, s.id) }

    /** Confirmed: restart the machine. `skipVault` passes over a passphrase
     *  kept in the app's vault. */
    fun confirmRestart(s: Server, skipVault: Boolean = false) {
        // The dialog is cleared before the restart begins.
        quickDialog = null
        startRestart(s, force = false, skipVault = skipVault)
    }

    /** Restarts again with force, keeping the open panel's skip-vault choice. */
    fun restartAnyway(s: Server) {
        // The skip-vault choice carries over only from a panel for this same server; otherwise it
        // is false.
        val skipVault = restartPanel?.let { it.serverId == s.id && it.skipVault } == true
        startRestart(s, force = true, skipVault = skipVault)
    }

    /** Marks this server's open restart panel to pass over the vault. */
    fun restartWithoutVault(s: Server) {
        // With no panel, or a panel for another server, nothing happens.
        val p = restartPanel?.takeIf { it.serverId == s.id } ?: return
        p.skipVault = true
    }

    /** Dismisses the restart panel, whatever the phase: running, failed or
     *  done. */
    fun closeRestart() {
        // The panel is flagged closed as well as dropped.
        restartPanel?.closed = true
        restartPanel?.serverId?.let { expectedOffline.remove(it) }
        restartPanel = null
    }

    /** Whether the unlock key is known to be in place: on the pairing record,
     *  by its fingerprint, or according to the backup server. */
    fun unlockKeyHeld(s: Server): Boolean =
        s.paired?.keyInUnlock == true || s.unlockKeyFp != null ||
            backupServers.unlockKey(s) == BackupServerHub.UnlockKey.HAS

    /** How ready an encrypted machine is for a restart that needs unlocking. */
    fun restartReadiness(s: Server): RestartReadiness {
        // Any one of these four signs marks the machine as encrypted.
        val encrypted = s.unlock != null ||
            s.paired?.diskUnlock == true || "encrypt" in s.madeHere ||
            backupServers.encrypted(s)
        // Unencrypted machines report false for all four fields.
        if (!encrypted) return RestartReadiness(false, false, false, false)
        val keyMissing = !unlockKeyHeld(s)
        val locked = !secretsAvailable
        // && binds tighter than ||, so this is locked OR (no saved unlock AND no disk password).
        // With secrets available, no saved unlock and no disk password, it is true.
        return RestartReadiness(true, keyMissing, locked || !savedUnlock(s) && diskPasswordAbsent(s), locked)
    }

    /** Opens a fresh restart panel for the server and runs the restart in the background. */
    private fun startRestart(s: Server, force: Boolean, skipVault: Boolean = false) {
        // The previous panel, if any, is flagged closed, so only one panel is ever referenced.
        restartPanel?.closed = true
        val panel = RestartPanel(s.id, s.unlock != null, { platform.now() }, canOneTapUnlock(s)).also {
            it.skipVault = skipVault
            restartPanel = it
        }
        // Someone viewing this server's page is moved to its overview.
        if (pageServer?.id == s.id) section = ServerSection.OVERVIEW
        platform.log("restart ${s.name}: started" + (if (force) " (anyway)" else ""))
        jobNote(s, "restart", "Restarting ${s.name}", "This takes a minute or two.", true)
        // The restart runs on the scope, so this method returns at once.
        scope.launch { runRestart(s, panel, force) }
    }

    /** Marks the restart as failed and tells the user what went wrong. */
    internal fun fail(panel: RestartPanel, text: String) {
        panel.phase = RestartPhase.FAILED
        panel.message = text
        // The step in progress is marked failed too.
        panel.failCurrent()
        expectedOffline.remove(panel.serverId)
        // The server may no longer be in the list. The log then falls back to the id and no
        // notification is sent.
        val s = servers.firstOrNull { it.id == panel.serverId }
        platform.log("restart ${s?.name ?: panel.serverId}: failed: $text")
        if (s != null) {
            // getOrNull keeps an unlock step index outside the list from throwing; the title says
            // unlock only when that step failed.
            val what = if (panel.steps.getOrNull(panel.unlockStep)?.state == JobStep.FAILED)
                "Couldn't unlock ${s.name}: " else "Couldn't restart ${s.name}: "
            // Uses the same "restart" key as the note from startRestart. Trailing periods are
            // trimmed so the reason reads after the colon.
            jobNote(s, "restart", what + text.trimEnd('.'), "Tap to open ${s.name}.", false, "Open", { focus(s.id) })
        }
    }

    /** Shows or updates the notification for a job on a server, unless notifications are off or paused. */
    internal fun jobNote(
        s: Server, key: String, title: String, body: String = "", ongoing: Boolean = false,
        actionLabel: String? = null, onAction: (() -> Unit)? = null, route: String? = null,
    ) {
        // Both the master switch and the TASK kind must be on.
        if (settings.notifications && AlertKind.TASK.key !in settings.notifyOff) {
            // Expiry is checked before paused is read.
            notices.expireIfDue()
            if (notices.paused) {
                platform.log("notification not shown (paused): $title")
                return
            }
            // The route defaults to "server:<id>". It is set only around notifyTask, and finally
            // resets it even if that call throws.
            NotifyRoute.next = route ?: "server:${s.id}"
            try {
                platform.notifier.notifyTask("job:${s.id}:$key", title, body, ongoing, actionLabel, onAction)
            } finally {
                NotifyRoute.next = null
            }
            return
        }
        platform.log("notification not shown (switched off in Settings): $title")
    }

    /**
     * The vault goes first only when it isn't skipped, the server has an unlock, readiness says
     * encrypted and the secrets store is LOCKED.
     */
    private fun vaultFirst(s: Server, p: RestartPanel): Boolean =
        !p.skipVault && s.unlock != null && restartReadiness(s).encrypted &&
            secrets.status == SecretsStatus.LOCKED

    /*
     * Holds a restart until two conditions hold: a managed key from LibreVault and a saved disk
     * password. Each check polls every restartPollMs until it passes, the panel closes, or
     * vaultPatienceMs runs out. It raises panel flags while waiting and lowers them on success or
     * timeout.
     */

    suspend fun managedKeyReady(s: Server, panel: RestartPanel): Boolean {
        // A server with no key fingerprint needs no managed key.
        if (s.keyFp == null) return true
        // Key checks and polls run on p.io rather than the caller's dispatcher.
        if (withContext(p.io) { managedKeyReadyCheck(s) }) return true

        // No key yet: ask LibreVault for it and show the vault as locked while waiting.
        panel.waitingKey = true
        panel.phase = RestartPhase.WAITING_VAULT
        panel.vaultLocked = true

        p.log("restart ${s.name}: waiting for LibreVault to hand over its key")
        openVaultUnlock(); bringToFront?.invoke()
        var waited = 0L
        while (true) {
            // A closed panel returns false without clearing waitingKey or vaultLocked.
            if (panel.closed) return false
            if (withContext(p.io) { managedKeyReadyRecheck(s) }) break
            if (waited > vaultPatienceMs) {
                panel.waitingKey = false
                panel.vaultLocked = false
                fail(panel, "It didn't restart. LibreVault wasn't allowed to give ${Brand.name} the key for ${s.name}, so no login was tried. Nothing was changed.")
                return false
            }
            // waited counts only the delays, not the time spent in pollManagedKey, so the real
            // wait runs longer.
            kotlinx.coroutines.delay(restartPollMs); waited += restartPollMs
        }
        panel.waitingKey = false
        panel.vaultLocked = false
        panel.phase = RestartPhase.CHECKING
        return true
    }

    /** True when the restarting server unlocks its disk at boot and its disk password is a to-do. */
    private fun diskPasswordMissing(panel: RestartPanel, controller: Controller, server: Server): Boolean =
        panel.hasUnlock && controller.diskPasswordMissingToDo(server)

    /** Whether LibreVault has handed over [s]'s managed key: it is in the agent, ready to sign. */
    internal fun ready(s: Server): Boolean = keys.load(s)

    /**
     * Holds a reboot until this box has a disk password saved. Polls until the password is there,
     * the panel is closed, or [vaultPatienceMs] has passed, in which case the restart fails.
     */
    suspend fun diskPasswordReady(s: Server, panel: RestartPanel): Boolean {
        if (!diskPasswordMissing(panel, this, s)) return true

        panel.needsDiskPassword = true
        p.log("restart ${s.name}: its disk password isn't saved, asking before any reboot")
        var waited = 0L
        while (true) {
            // This check comes before the closed check, so a password saved just as the panel
            // closes still lets the restart go on.
            if (!diskPasswordMissing(panel, this, s)) break
            if (panel.closed) return false
            if (waited > vaultPatienceMs) {
                panel.needsDiskPassword = false
                fail(panel, "It didn't restart. ${s.name}'s disk password wasn't saved, so nothing was changed.")
                return false
            }
            kotlinx.coroutines.delay(restartPollMs); waited += restartPollMs
        }
        panel.needsDiskPassword = false
        return true
    }

    /*
     * Runs the server restart sequence and drives a RestartPanel through its phases while it goes.
     * Control first goes through readiness checks and an optional busy check. If LibreVault must be
     * unlocked first, it waits for that. It then sends the reboot and polls the server's reach until
     * it is back online, the wait runs out, or an unlock fails. The reach map, the expectedOffline set
     * and the unlock panel are shared with the rest of Controller. After every suspension the flow
     * checks panel.closed so that a closed panel ends it quietly.
     */
    /**
     * Asks the server what a restart would interrupt: one "busy: what" line for a running package
     * install and one for a running backup, then the [BUSY_DONE] marker, so an answer cut short
     * reads as busy.
     */
    private fun busyCheck(s: Server): Pair<RunResult?, String?> = loginRun(
        s,
        "sh -s",
        "pgrep -x 'apt|apt-get|dpkg|unattended-upgr' >/dev/null && echo 'busy: installing software updates'\n" +
            "pgrep -x borg >/dev/null && echo 'busy: making a backup'\n" +
            "echo $BUSY_DONE\n",
        30_000,
    )

    /** Sends the reboot, the same guarded way a shutdown is sent. */
    private fun sendReboot(s: Server): Pair<RunResult?, String?> =
        loginRun(s, Commands.power("reboot"), null, 30_000)

    /**
     * Restarts a server: checks for busy work, waits out a locked LibreVault, sends the reboot,
     * then watches the server go down and come back, offering disk unlock along the way.
     */
    internal suspend fun restartFlow(s: Server, panel: RestartPanel, force: Boolean) {
        // Resets the panel so that nothing from an earlier attempt shows, and puts the progress at
        // step 0.
        panel.phase = RestartPhase.CHECKING
        panel.message = ""
        panel.busy = emptyList()
        panel.go(0)
        // Either readiness check can stop the flow. It returns without calling fail here, so any
        // message is left to those checks.
        if (!managedKeyReady(s, panel)) return
        if (!diskPasswordReady(s, panel)) return

        // A forced restart skips the busy check entirely and goes straight to the vault wait.
        if (!force) {
            val (r1, err) = withContext(platform.io) { busyCheck(s) }
            if (panel.closed) return
            if (err != null) {
                fail(panel, "It didn't restart. $err Nothing was changed on ${s.name}.")
                return
            }
            // A missing completion marker is treated as busy, not as idle. An unanswered check
            // therefore never lets a restart through.
            if (r1 == null || !r1.out.contains("LIBREADMIN_BUSY_DONE")) {
                panel.busy = listOf("!${Brand.name} couldn't check what ${s.name} is doing, so it can't tell whether a restart would interrupt anything")
                panel.phase = RestartPhase.BUSY
                platform.log("restart ${s.name}: busy check gave no answer (exit ${r1?.exit})")
                return
            }
            // Takes every "busy:" line, strips the prefix and drops empty or repeated entries. For
            // example, "busy: backup" twice and "busy:" once give the list ["backup"].
            val busy = r1.out.lines()
                .filter { it.startsWith("busy:") }
                .map { it.removePrefix("busy:").trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            if (busy.isNotEmpty()) {
                panel.busy = busy
                panel.phase = RestartPhase.BUSY
                platform.log("restart ${s.name}: waiting, busy: ${busy.joinToString("; ")}")
                return
            }
        }

        if (vaultFirst(s, panel)) {
            panel.phase = RestartPhase.WAITING_VAULT
            panel.vaultLocked = true
            platform.log("restart ${s.name}: LibreVault is locked, waiting for it before restarting")
            jobNote(s, "restart", "LibreVault is locked", "Unlock it and ${s.name} restarts by itself.", true,
                "Unlock LibreVault", {
                    openVaultUnlock()
                    bringToFront?.invoke()
                })
            var vaultWaited = 0L
            // vaultWaited is tested before each delay, so the real wait can run one poll past
            // vaultPatienceMs before fail is called.
            while (vaultFirst(s, panel)) {
                if (panel.closed) return
                if (vaultWaited > vaultPatienceMs) {
                    panel.vaultLocked = false
                    fail(panel, "LibreVault wasn't unlocked, so ${s.name} was not restarted.")
                    return
                }
                delay(restartPollMs)
                vaultWaited += restartPollMs
            }
            panel.vaultLocked = false
            if (panel.closed) return
            platform.log("restart ${s.name}: LibreVault answers, going on")
        }

        panel.phase = RestartPhase.SENDING
        panel.go(1)
        val (sent, err) = withContext(platform.io) { sendReboot(s) }
        if (panel.closed) return
        if (err != null) {
            fail(panel, "It didn't restart. $err Nothing was changed on ${s.name}.")
            return
        }
        // Stdout and stderr are joined and lowercased so that the sudo phrases match in any case.
        // A null result gives empty text and passes these checks.
        val text = ((sent?.out ?: "") + (sent?.err ?: "")).lowercase()
        if (text.contains("password is required") || text.contains("not in the sudoers") ||
            text.contains("sudo: command not found")) {
            fail(panel, "This login can't restart the server without a password. Use a root login, or allow `systemctl reboot` with sudo.")
            return
        }
        // Exit codes 0 and 255 both count as sent, as does a null result. For any other code the
        // panel shows the last non-blank stderr line, cut to 120 characters, or "exit N" if stderr
        // is blank.
        if (sent != null && sent.exit != 0 && sent.exit != 255) {
            val last = sent.err.lines().lastOrNull { it.isNotBlank() } ?: "exit ${sent.exit}"
            fail(panel, "The server refused to restart (${last.take(120)}).")
            return
        }
        // Recorded before the watch starts, so that the outage which follows is expected. It is
        // removed only on the successful return below.
        expectedOffline.add(s.id)
        platform.log("restart ${s.name}: reboot sent (exit ${sent?.exit})")
        panel.phase = RestartPhase.GOING_DOWN
        panel.go(2)

        var waited = 0L
        var wentDown = false
        var offeredUnlock = false
        var usedSaved = false
        var vaultWaited = 0L
        // The loop ends by returning on success or failure, or by running out of waited time,
        // which leads to the final fail.
        while (waited <= restartWaitMs) {
            if (panel.closed) return
            val r = withContext(platform.io) { probe(s) }
            reach[s.id] = r
            ext.noteReach(s.id, r)
            // Any reading other than ONLINE or CHECKING counts as having gone down. Only the first
            // one is logged.
            if (r != Reach.ONLINE && r != Reach.CHECKING && !wentDown) {
                wentDown = true
                platform.log("restart ${s.name}: went down after ${waited / 1000} s")
            }
            // An unlock failure ends the restart only after this flow has offered the unlock, and
            // only when the message is not about LibreVault. Vault problems are handled further
            // down instead.
            unlockPanel?.takeIf { it.serverId == s.id && offeredUnlock }?.let { u ->
                if ((u.phase == UnlockPhase.WRONG || u.phase == UnlockPhase.FAILED || u.phase == UnlockPhase.CHANGED_KEY) &&
                    !LibreVaultNeeded.isVaultLine(u.message)) {
                    fail(panel, u.message.ifBlank { "The disk wasn't unlocked." })
                    return
                }
            }
            // ONLINE counts as back only after a down reading. Otherwise the server answering
            // straight after the reboot would look like success.
            if (r == Reach.ONLINE && wentDown) {
                panel.phase = RestartPhase.ONLINE
                panel.finish()
                expectedOffline.remove(s.id)
                platform.log("restart ${s.name}: back online after ${waited / 1000} s")
                jobNote(s, "restart", "${s.name} is back online", "", false)
                checkOne(s)
                return
            }
            // Reached only when the server never went down. With 4 s polls and 120 000 ms of
            // grace, this fails on the poll where waited reaches 120 000.
            if (r == Reach.ONLINE && waited >= restartGraceMs) {
                fail(panel, "${s.name} is still answering, so it doesn't look like it restarted.")
                return
            }
            if (r == Reach.WAITING_UNLOCK && s.unlock != null) {
                panel.phase = RestartPhase.WAITING_UNLOCK
                panel.go(panel.unlockStep)
                // The first WAITING_UNLOCK reading picks the route once. It uses the saved
                // password when canOneTapUnlock allows, and otherwise opens the unlock panel.
                if (!offeredUnlock) {
                    offeredUnlock = true
                    val saved = canOneTapUnlock(s)
                    panel.relabelUnlock(if (saved) "Unlocking with your saved disk password" else "Waiting for its disk password")
                    platform.log("restart ${s.name}: waiting for its disk password (${if (saved) "using the saved one" else "asking"})")
                    if (saved) {
                        usedSaved = true
                        jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
                        oneTapUnlock(s, false)
                    } else {
                        openUnlock(s)
                        // The panel is told whether the password can be remembered, based on
                        // secretsAvailable at that moment.
                        unlockPanel?.takeIf { it.serverId == s.id }?.let { it.remember = secretsAvailable }
                        if (secrets.status == SecretsStatus.LOCKED) {
                            panel.vaultLocked = true
                            panel.relabelUnlock("Waiting for LibreVault to be unlocked")
                            jobNote(s, "restart", "LibreVault is locked", "Unlock it and ${s.name} carries on by itself.", true,
                                "Unlock LibreVault", {
                                    openVaultUnlock()
                                    bringToFront?.invoke()
                                })
                        } else {
                            jobNote(s, "restart", "${s.name} is waiting to be unlocked", "Open it and type the disk password.", true,
                                "Unlock", {
                                    focus(s.id)
                                    openUnlock(s)
                                })
                        }
                    }
                } else if (!usedSaved && secrets.status == SecretsStatus.AVAILABLE &&
                    unlockPanel?.takeIf { it.serverId == s.id }?.let { !it.canSubmit } != true &&
                    canOneTapUnlock(s)) {
                    // The vault came back while we waited: use the saved disk password after all.
                    usedSaved = true
                    panel.vaultLocked = false
                    panel.relabelUnlock("Unlocking with your saved disk password")
                    platform.log("restart ${s.name}: LibreVault answers, using the saved disk password")
                    // A vault-related message on the unlock panel is cleared back to ASK so that
                    // it stops showing the stale vault prompt.
                    unlockPanel?.takeIf { it.serverId == s.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                        it.phase = UnlockPhase.ASK
                        it.message = ""
                    }
                    jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
                    oneTapUnlock(s, false)
                } else if (panel.vaultLocked && secrets.status != SecretsStatus.LOCKED) {
                    panel.vaultLocked = false
                    panel.relabelUnlock("Waiting for its disk password")
                    unlockPanel?.takeIf { it.serverId == s.id && LibreVaultNeeded.isVaultLine(it.message) }?.let {
                        it.phase = UnlockPhase.ASK
                        it.message = ""
                    }
                    jobNote(s, "restart", "${s.name} is waiting to be unlocked", "Open it and type the disk password.", true,
                        "Unlock", {
                            focus(s.id)
                            openUnlock(s)
                        })
                }
            } else if (wentDown && panel.phase != RestartPhase.WAITING_UNLOCK) {
                panel.phase = RestartPhase.STARTING
                panel.go(3)
            }
            // Time spent waiting on a locked vault does not count against the restart itself.
            if (panel.vaultLocked && vaultWaited < vaultPatienceMs) {
                delay(restartPollMs)
                vaultWaited += restartPollMs
            } else {
                delay(restartPollMs)
                waited += restartPollMs
            }
        }
        // This is reached after restartWaitMs of non-vault polling with no success or failure.
        fail(panel, "${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
    }

    /*
     * Runs maintenance and install jobs on servers and keeps the screen navigation history. A system
     * job is tried first as a ZalvoTix command when one is given. If that fails, it runs as a root
     * SSH login on the IO dispatcher, and if that login is unusable the job opens in a terminal tab.
     * systemJobs is Compose state that allows one job per server id. go records up to 16 steps, and
     * returnBack only undoes a step while the current spot still matches where that step led.
     */
    fun confirmShutdown(s: Server) {
        quickDialog = null
        scope.launch { confirmShutdown(this@Controller, s) }
    }

    /**
     * Matches known sudo refusal texts, ignoring case, across stdout and stderr joined together.
     */
    internal fun needsPassword(r: RunResult): Boolean {
        val t = (r.out + r.err).lowercase()
        return "password is required" in t || "a terminal is required" in t ||
            "not in the sudoers" in t || "may not run sudo" in t ||
            "no tty present" in t
    }

    /**
     * Always signs in as root, copying the server with a root user when needed. Gives either a
     * result or a message: a sign-in problem, AUTH or HOSTKEY yields only a message, and every
     * other outcome passes the result through with no message.
     */
    internal fun rootRun(s: Server, remote: String, timeoutMs: Int): Pair<RunResult?, String?> {
        val root = if (s.sshUser == "root") s else s.copy(sshUser = "root")
        val problem = signInProblem(root)
        if (problem != null) return null to problem
        val r = ssh.run(SshCall(SshTo.OfServer(root), bank.who(root), remote, null, timeoutMs))
        return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> null to "The root login isn't set up here."
            SshOutcome.HOSTKEY -> null to "The server's identity isn't known or has changed."
            else -> r to null
        }
    }

    /**
     * On the ZalvoTix path onDone gets its exit code, which is 0. On the root path onDone gets
     * 0 for exit 0, else 1. When the root login is unusable, the tab command is opened instead.
     */
    private fun rootJob(s: Server, title: String, verb: String, lp: String?, asRoot: String, tab: String, lpDone: String, rootDone: String, onDone: ((Int) -> Unit)? = null) {
        // A second job on a busy server is refused, so both paths below must remove the map entry
        // when they finish.
        if (systemJobs.containsKey(s.id)) { say("${s.name} is already busy: $verb.", false); return }
        systemJobs[s.id] = verb
        val key = "task:sys:${s.id}"
        jobNote(s, key, "$title on ${s.name}", "Running.", true)
        scope.launch {
            val r = lp?.let { caps.run(s, it, 1260) }
            if (r != null && r.exit == 0) {
                systemJobs.remove(s.id)
                jobNote(s, key, "$title on ${s.name}", "$lpDone.", false)
                onDone?.invoke(r.exit)
                return@launch
            }
            // rootRun blocks on SSH, so it runs on the IO dispatcher, and the state changes after
            // it happen back in the main scope.
            val root = withContext(platform.io) { rootRun(s, asRoot, 1200) }
            systemJobs.remove(s.id)
            if (root.first == null) runInTab(s, title, tab)
            val ok = root.first != null && root.first!!.exit == 0
            // For example, a root run ending with exit 100 leaves the note "Didn't finish (exit
            // 100)."
            val note = when { root.first == null -> root.second!!; ok -> "$rootDone."; else -> "Didn't finish (exit ${root.first!!.exit})." }
            jobNote(s, key, "$title on ${s.name}", note, false)
            onDone?.invoke(if (ok) 0 else 1)
        }
    }

    fun updateNow(s: Server) {
        // Unpaired servers pass no ZalvoTix command, so they go straight to the root login.
        rootJob(s, "Updates", "Updating", if (s.paired != null) Commands.lpSystemUpdate() else null, Commands.aptUpgradeRoot(), Commands.aptUpgrade(), "ZalvoTix is installing the updates as a task (see Tasks in its panel)", "updated over the root login")
    }

    fun updateZalvoTix(s: Server) = runInTab(s, "ZalvoTix: ${s.name}", Commands.zalvotixUpdate())

    fun installProduct(s: Server, p: Product, app: String? = null, checked: Boolean = false, anyway: Boolean = false) {
        val name = app ?: p.id
        val title = "Install ${p.title}"
        if (app == null && p == Product.ZALVOTIX) {
            if (tools.gate(s)) return
            rootJob(s, title, "Installing", null, "curl -fsSL https://get.installer.example/install.sh | bash",
                "curl -fsSL https://get.installer.example/install.sh | sudo bash",
                "installed", "installed over the root login")
            return
        }
        // checkBefore may defer the install, and its callback re-enters with checked set and its
        // answer as anyway, which adds "--anyway".
        if (!checked && hostCheck.checkBefore(s, name) { any -> installProduct(s, p, app, true, any) }) return
        val extra = if (anyway) "--anyway" else null
        rootJob(s, title, "Installing", Commands.zalvotixApp("install", name, true, extra),
            Commands.zalvotixApp("install", name, extra = extra), Commands.zalvotixApp("install", name, extra = extra),
            "installing as a ZalvoTix task", "installed over the root login")
    }

    /**
     * Runs [cmd] as a ZalvoTix task. Null when the server isn't ZalvoTix or gave no answer (the
     * connection failed or timed out), so the caller goes on to the next way.
     */
    private suspend fun runCapsTask(s: Server, cmd: String, timeoutSec: Int): RunResult? {
        if (!caps.isLp(s)) return null
        val r = caps.run(s, cmd, timeoutSec)
        return r.takeUnless { it.exit == 255 || it.timedOut }
    }

    /**
     * Runs [cmd] directly, as root where the box allows when [urge] is set. Gives the result, or a
     * message when the login can't be used.
     */
    private suspend fun runCaps(s: Server, cmd: String, timeoutSec: Int, urge: Boolean = false): Pair<RunResult?, String?> {
        signInProblem(s)?.let { return null to it }
        val r = if (urge) caps.runAdmin(s, cmd, timeoutSec) else caps.run(s, cmd, timeoutSec)
        return when (Ssh.classify(r.exit, r.err, r.timedOut)) {
            SshOutcome.AUTH -> null to "The server didn't accept your SSH login."
            SshOutcome.HOSTKEY -> null to
                "The server's identity isn't known or has changed. Connect once with SSH to look at it."
            else -> r to null
        }
    }

    /**
     * Returns null on success, or an error text. A task run (timeout 1860) is tried first, then a
     * direct run. The CLI script fallback is tried only if neither gave a result and the server is
     * paired with SSH.
     */
    suspend fun installAppQuiet(s: Server, app: String): String? {
        val (r, err) = withContext(platform.io) {
            val t = runCapsTask(s, Commands.zalvotixApp("install", app, true), 1860)
            if (t != null) t to null else runCaps(s, Commands.zalvotixApp("install", app), 1260, urge = true)
        }
        if (r != null) return if (r.exit == 0) null else "ZalvoTix could not install $app (exit code ${r.exit})."
        if (s.paired == null || !hasSsh(s)) return err
        val q = caps.run(s, LpCli.script(arrayOf("app", "install", app), 1200), 1260)
        return if (q.exit == 0) null else "ZalvoTix could not install $app (exit ${q.exit})."
    }

    fun openSettings(page: String? = null) =
        go(page?.let { Screen.SettingsPage(SettingsMap.resolve(it, platform.device.canTerminal)) } ?: Screen.Settings)

    fun canGoBack(): Boolean = screen != Screen.Home || opened != null

    fun openDomainGuide() {
        // Re-opening the guide from itself keeps the earlier return screen.
        if (screen != Screen.DomainGuide) guideReturn = screen
        screen = Screen.DomainGuide
    }

    fun here(): Spot = Spot(screen, opened, selected, section, extTabState)

    internal fun pushReturn(from: Spot) {
        returns.add(Ret(from, here()))
        /**
         * Only the 16 newest steps are kept; the oldest is dropped.
         */
        if (returns.size > 16) returns.removeAt(0)
    }

    fun go(to: Screen) {
        val from = here()
        if (to is Screen.Settings && from.screen !is Screen.Settings && from.screen !is Screen.SettingsPage) settingsVisits++
        screen = to
        if (!from.same(here())) pushReturn(from)
    }

    fun returnBack(): Boolean {
        val r = returns.lastOrNull() ?: return false
        // If the spot no longer matches where the last step led, the history is stale, so it is
        // cleared and false is returned.
        if (!r.to.same(here())) { returns.clear(); return false }
        returns.removeAt(returns.size - 1)
        opened = r.from.opened; selected = r.from.selected; section = r.from.section
        extTabState = r.from.extTab; screen = r.from.screen
        return true
    }

    /*
     * Handles the back action, remote command runs and the disk unlock card for the admin app, keeping
     * its results in Compose state so the UI follows each change. goBack closes the topmost open
     * provider flow first, then steps screens back, usually reopening the server a sub-screen was
     * about. startTask picks one of three ways to run an SSH command: directly on a phone, in a
     * terminal tab, or in an outside terminal. The secret checks read secretsRev so readers recompute
     * when it changes. An unlock must be opened with openUnlock before submitUnlock, because a submit
     * is ignored unless the open card belongs to that server.
     */

    /**
     * Holds the platform, the server list and the hubs for each provider and flow. Every action below
     * works through these objects rather than keeping copies.
     */
    /** Back walks back one step; false when there is nothing left to close. */
    fun goBack(): Boolean {
        // Open overlay flows are checked before any screen change, so one Back closes the OVH
        // sign-in, then the Hetzner key flow, then the AlphaVPS dialog, before the screen moves.
        if (ovh.signIn != null) {
            ovh.signInBack()
            return true
        }
        if (hetznerKey.flow != null) {
            hetznerKey.back()
            return true
        }
        if (alphavps.shown) {
            alphavps.cancel()
            return true
        }
        // returnBack gets a chance only while the installer is inactive; if it handles the step,
        // nothing else changes.
        if (!installer.active && returnBack()) return true
        when (screen) {
            Screen.Home -> {
                // This is the only way goBack returns false: Home with no server opened.
                if (opened == null) return false
                opened = null
                selected = null
            }
            // On the installer screens, Back is passed to the installer's own step history.
            Screen.Doors, Screen.Wizard -> installer.back()
            is Screen.SettingsPage -> screen = Screen.Settings
            is Screen.Account -> screen = Screen.SettingsPage("providers")
            // Providers and Account both lead back to the providers settings page.
            Screen.Providers -> screen = Screen.SettingsPage("providers")
            // While installing, the connect screens lead back to Doors; otherwise they lead back
            // to Providers.
            Screen.ConnectOvh, is Screen.ProviderConnect ->
                screen = if (installer.active) Screen.Doors else Screen.Providers
            Screen.DomainGuide -> screen = guideReturn
            is Screen.DomainPart -> screen = Screen.DomainView((screen as Screen.DomainPart).name)
            is Screen.DomainMove -> screen = Screen.DomainView((screen as Screen.DomainMove).name)
            is Screen.DomainView, Screen.BuyDomain -> {
                // BuyDomain during install clears installer.buying and returns to Doors; a domain
                // view, or a purchase outside install, goes Home on the Domains section.
                if (installer.active && screen == Screen.BuyDomain) { installer.buying = false; screen = Screen.Doors }
                else { screen = Screen.Home; section = ServerSection.DOMAINS }
            }
            Screen.ImportSsh -> screen = if (installer.active) Screen.Doors else Screen.Home
            is Screen.Rename -> { sshNames.plan = null; screen = Screen.Home }
            is Screen.MoveServer -> {
                // Sub-screens about one server reopen and select that server on Home.
                opened = (screen as Screen.MoveServer).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RestoreServer -> {
                // A blank server id leaves the current opened and selected values as they are.
                serverRestore.leave()
                (screen as Screen.RestoreServer).serverId.takeIf { it.isNotBlank() }?.let {
                    opened = it
                    selected = it
                }
                screen = Screen.Home
            }
            is Screen.DiskSpace -> {
                opened = (screen as Screen.DiskSpace).serverId
                selected = opened
                screen = Screen.Home
            }
            is Screen.RemoveServer -> { removal.leave(); screen = Screen.Home }
            is Screen.VaultCopy -> {
                vaultCopy.leave()
                (screen as Screen.VaultCopy).serverId.let { id ->
                    opened = id
                    selected = id
                }
                screen = Screen.Home
            }
            is Screen.RenewDisk -> {
                val id = (screen as Screen.RenewDisk).serverId
                // keyHealth.leave runs only if the server is still in the list, but the server is
                // reopened either way.
                servers.firstOrNull { it.id == id }?.let { keyHealth.leave(it) }
                opened = id
                selected = id
                // This branch also moves to the Safety section; its early return gives the same
                // true as the end of the method.
                section = ServerSection.SAFETY
                screen = Screen.Home
                return true
            }
            is Screen.TidyBackups -> {
                opened = (screen as Screen.TidyBackups).serverId
                selected = opened
                section = ServerSection.BACKUPS
                screen = Screen.Home
            }
            is Screen.DiskGrow -> {
                opened = (screen as Screen.DiskGrow).serverId
                selected = opened
                section = ServerSection.SETUP
                screen = Screen.Home
            }
            is Screen.NetworkView, is Screen.ServerNetwork -> screen = Screen.Networks
            Screen.Alerts -> screen = Screen.Notices
            Screen.Invite -> {
                // The invite wizard steps back first; only when it has no earlier step is it reset
                // and Home shown.
                if (!inviteWizard.back()) {
                    inviteWizard.reset()
                    screen = Screen.Home
                }
            }
            is Screen.Ext -> {
                // A page in the "settings" group returns to Settings; an unknown page id gives a
                // null group and goes Home.
                val grp = ext.page((screen as Screen.Ext).id)?.group
                screen = if (grp == "settings") Screen.Settings else Screen.Home
            }
            else -> screen = Screen.Home
        }
        return true
    }

    /**
     * Uses startTask's defaults: the tab is shown, the outside-terminal fallback is allowed and
     * there is no exit callback.
     */
    internal fun runInTab(s: Server, title: String, remote: String) {
        startTask(s, title, remote)
    }

    /** Runs a remote command for a server: over SSH here on a phone, else in a
     *  terminal tab, or in an outside terminal when no tab can be opened. */
    fun startTask(
        s: Server,
        title: String,
        remote: String,
        show: Boolean = true,
        outside: Boolean = true,
        onDone: ((Int) -> Unit)? = null,
    ): Boolean {
        // The phone path is taken only when the device cannot host a terminal but can run SSH and
        // the SSH access can drive it.
        if (!platform.device.canTerminal && platform.device.canRunSsh && ssh.canDrive) {
            return phoneRun(s, title, remote, show, onDone)
        }
        // Without an agent environment nothing is started and the result is false.
        val env = agentEnv() ?: return false
        // The SSH argv is built for the server's ready address, then keys.inject adds managed keys
        // for that server.
        val argv = keys.inject(s, Commands.sshRun(sshReady(s), remote))
        if (wide && platform.terminals.available) {
            val tab = TermTab(newId(), s.id, title)
            // The exit code reaches onDone only for commands run in a tab.
            val session = platform.terminals.open(title, argv, env) { code ->
                // Runs when the tab's process exits.
                platform.log.invoke("run ${s.name}: \"$title\" ended ($code) in tab ${tab.id}")
                onDone?.invoke(code)
            }
            // If the tab cannot open, the command may still run outside, but the result stays
            // false.
            if (session == null) {
                if (outside) report(platform.launcher.terminal(title, argv, settings.terminal, env))
                return false
            }
            tab.session = session
            terminalTabs.add(tab)
            // With show false, the tab is added without changing the screen or the selection.
            if (show) {
                screen = Screen.Home
                select(s.id)
                activeTab = tab.id
            }
            return true
        }
        // On narrow layouts, or when tabs are unavailable, the result is false even if an outside
        // terminal was launched.
        if (outside) report(platform.launcher.terminal(title, argv, settings.terminal, env))
        return false
    }

    private fun noFiles(): Boolean {
        // A true result means an error has been shown and the caller should stop.
        if (platform.files.available) return false
        say("Saving a file is not available on this device yet. Do this from ${Brand.name} on a computer.", error = true)
        return true
    }

    /** True when the secret store is available and LibreVault is neither opening nor waiting for approval. */
    fun vaultSure(): Boolean {
        // Read so the result follows changes to the stored secrets.
        secretsRev
        if (secrets.status != SecretsStatus.AVAILABLE) return false
        // A secret store other than LibreVault counts as sure once it reports AVAILABLE.
        val v = platform.serverSecrets as? LibreVaultSecrets ?: return true
        return !v.opening && !v.approvalWaiting
    }

    fun vaultSureFor(kind: SecretKind, id: String): Boolean =
        vaultSure() && (platform.serverSecrets as? LibreVaultSecrets)?.isUnsure(kind, id) != true

    fun diskPasswordAbsent(s: Server): Boolean {
        secretsRev
        // When the store is unsure, the password is not reported absent.
        if (!vaultSureFor(SecretKind.DISK_PASSWORD, s.id)) return false
        if (platform.serverSecrets !is LibreVaultSecrets) {
            // A store other than LibreVault is asked directly each time, through quiet mode when
            // there is one.
            return quietly { secrets.isAbsent(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        // "== false" means an unknown fact (null) is not treated as absent.
        return vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)?.held == false
    }

    /**
     * A missing password is a to-do only while the server is not still settling a join.
     */
    fun diskPasswordMissingToDo(s: Server): Boolean = diskPasswordAbsent(s) && !joinSettling(s)

    fun savedUnlock(s: Server): Boolean {
        secretsRev
        if (platform.serverSecrets !is LibreVaultSecrets) {
            return quietly { secrets.has(SecretKind.DISK_PASSWORD, s.id) }
        }
        refreshVaultFact(SecretKind.DISK_PASSWORD, s.id)
        // A null fact counts as no saved unlock.
        return vaultFacts.get(SecretKind.DISK_PASSWORD, s.id)?.held == true
    }

    /** Runs [block] through LibreVault's quiet mode when it is the secret store;
     *  runs it directly when that gives no result. */
    fun <T> quietly(block: () -> T): T {
        val vault = platform.serverSecrets as? LibreVaultSecrets
        if (vault != null) {
            // A null result from the vault's quiet mode makes the block run directly below.
            vault.quietly(block)?.let { return it }
        }
        return block()
    }

    /**
     * Bumping secretsRev makes every check above recompute for readers of it.
     */
    fun forgetUnlock(s: Server) { secrets.remove(SecretKind.DISK_PASSWORD, s.id); secretsRev++ }

    /** Shows a server's unlock card, if the server has an unlock address. */
    fun unlock(s: Server) {
        // This is logged before the address check, so requests for servers without an unlock
        // address are also recorded.
        platform.log.invoke("unlock ${s.name}: unlock card requested (unlock address=${s.unlock != null})")
        if (s.unlock == null) return
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        openUnlock(s)
    }

    /** Open the unlock card for a server. One at a time;
     *  opening another closes the first. */
    fun openUnlock(s: Server) {
        // Reopening for the same server is a no-op, so a card in progress keeps its state.
        if (unlockPanel?.serverId == s.id) return
        closeUnlock()
        unlockPanel = UnlockPanel(s.id)
    }

    /** Close the open card and wipe the pending secret. */
    fun closeUnlock() {
        // The card is marked closed before it is dropped, so a coroutine still holding it can tell
        // it was abandoned.
        unlockPanel?.closed = true
        wipePending()
        unlockPanel = null
    }

    internal fun wipePending() {
        pendingSecret?.fill('\u0000')
        pendingSecret = null
    }

    fun unlockExternal(s: Server) {
        val env = agentEnv() ?: return
        // If no command can be built, nothing is launched and nothing is reported.
        val cmd = Commands.unlock(s, platform.launcher.knownHostsUnlockPath()) ?: return
        report(platform.launcher.terminal("${s.name} unlock", cmd, settings.terminal, env))
    }

    /** Submit from the unlock card: a typed password is sent as it is; an
     *  empty one asks LibreVault for the saved disk password first. */
    fun submitUnlock(s: Server, typed: String) {
        val panel = unlockPanel
        if (panel == null || panel.serverId != s.id) {
            platform.log.invoke("unlock ${s.name}: submit ignored, no card open for it")
            return
        }
        // A card that is busy ignores further submits, so repeated taps do not start a second
        // request.
        if (!panel.canSubmit) {
            platform.log.invoke("unlock ${s.name}: submit ignored, the card is busy (${panel.phase})")
            return
        }
        platform.log.invoke("unlock ${s.name}: submit (typed=${typed.isNotEmpty()}), asking LibreVault for the saved disk password")
        // An empty field means the saved password is asked for; a typed one is used as it is, with
        // no lookup.
        if (typed.isEmpty()) {
            panel.phase = UnlockPhase.CONNECTING
            panel.message = "Asking LibreVault for the saved password. If it asks, allow it there."
            scope.launch {
                val store = secrets
                // Read off the main thread: there LibreVault answers disk passwords with nothing.
                val key = withContext(platform.io) { store.get(SecretKind.DISK_PASSWORD, s.id) }.orEmpty()
                // After the suspending lookup, the result is dropped if this card was closed or
                // replaced in the meantime.
                if (panel.closed || unlockPanel !== panel) return@launch
                if (key.isNotEmpty()) submitWith(s, panel, typed, key)
                else {
                    // With no saved password the card moves to ASK and waits for the user
                    // to type one.
                    panel.phase = UnlockPhase.ASK
                    panel.message = "LibreVault had no saved password for this server. Type the disk password below."
                }
            }
        } else submitWith(s, panel, typed, null)
    }

    /*
     * Drives the disk-password unlock of a server from an UnlockPanel, reporting every outcome through
     * the panel's phase and message. submitWith uses the typed password, the one LibreVault supplied
     * and LibreVault's state to decide between waiting on LibreVault, asking for a password, or
     * calling startUnlock. startUnlock keeps the secret in pendingSecret and launches a coroutine that
     * first makes sure an unlock key is usable (unlockServerFor) and then runs runUnlock. When the
     * panel reaches NEW_KEY, trustUnlockKey saves the shown key and restarts with the held secret,
     * while refuseUnlockKey wipes the secret.
     */
    /**
     * The checks run in order: a pending vault approval, a locked vault, a saved unlock, then an
     * empty password. Each stops the call, so startUnlock runs only with a typed or saved
     * password.
     */
    internal fun submitWith(s: Server, panel: UnlockPanel, typed: String, saved: String?) {
        platform.log("unlock ${s.name}: LibreVault answered (password=${saved != null}, status=${secrets.status})")
        if (typed.isEmpty() && saved == null && vaultApprovalWaiting) {
            panel.phase = UnlockPhase.FAILED
            panel.message = if (secrets.status == SecretsStatus.AVAILABLE)
                "Allow ${Brand.name} in LibreVault to continue."
            else
                "Unlock LibreVault to continue."
            // The retry resubmits with the same typed text, still empty here.
            waitForVaultApproval { submitUnlock(s, typed) }
            return
        }
        if (typed.isEmpty() && saved == null && secrets.status == SecretsStatus.LOCKED) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue."
            LibreVaultNeeded.unlockThen(this) { submitUnlock(s, typed) }
            return
        }
        if (typed.isEmpty() && saved == null && savedUnlock(s)) {
            platform.log("unlock ${s.name}: LibreVault gave no password, waiting for it to be unlocked")
            panel.phase = UnlockPhase.FAILED
            panel.message = "Unlock LibreVault to continue. The saved password is used as soon as it is open."
            retryAfterUnlock = { submitUnlock(s, typed) }
            retryAfterUnlockAt = platform.now() + 20_000L
            // add returns false for a known id, so LibreVault is asked once per server until a
            // password gets through.
            if (unlockVaultAsked.add(s.id)) {
                LibreVaultNeeded.unlock(this)
            }
            return
        }
        if (typed.isEmpty() && saved == null) {
            panel.phase = UnlockPhase.FAILED
            panel.message = "Type the disk password first."
            return
        }
        // Clearing the id lets a later failure ask LibreVault again.
        unlockVaultAsked.remove(s.id)
        // A saved password wins over the typed one.
        startUnlock(s, panel, (saved ?: typed).toCharArray())
    }

    /**
     * Only acts on this server's panel while it shows NEW_KEY. Without a held secret or key lines
     * it falls back to asking for the password.
     */
    fun trustUnlockKey(s: Server) {
        val panel = unlockPanel?.takeIf { it.serverId == s.id && it.phase == UnlockPhase.NEW_KEY } ?: return
        val secret = pendingSecret
        if (secret != null && panel.keyLines.isNotBlank()) {
            try {
                // Trailing whitespace is trimmed and exactly one newline added, so appended
                // entries never run together.
                platform.local.appendPrivate(platform.launcher.knownHostsUnlockPath(), panel.keyLines.trimEnd() + "\n")
            } catch (e: Exception) {
                panel.phase = UnlockPhase.FAILED
                panel.message = "Couldn't save the server's key."
                // A failed save also drops the held password.
                wipePending()
                return
            }
            // The same array is passed, so startUnlock's identity check keeps it instead of wiping
            // it.
            startUnlock(s, panel, secret)
            return
        }
        panel.phase = UnlockPhase.ASK
        panel.message = "Type the password again."
    }

    fun refuseUnlockKey(s: Server) {
        wipePending()
        // The panel is reset only if it belongs to this server; the secret is wiped either way.
        unlockPanel?.takeIf { it.serverId == s.id }?.let {
            it.phase = UnlockPhase.ASK
            it.message = ""
        }
    }

    private fun startUnlock(s: Server, panel: UnlockPanel, secret: CharArray) {
        // Reference comparison: a different array wipes and replaces the held one, while the held
        // array coming back from trustUnlockKey survives.
        if (pendingSecret !== secret) {
            wipePending()
            pendingSecret = secret
        }
        panel.phase = UnlockPhase.CONNECTING
        panel.message = ""
        platform.log("unlock ${s.name}: starting")
        unlockJob = scope.launch {
            // A null target means unlockServerFor has already set the panel's message, or the
            // panel was closed.
            val target = unlockServerFor(s, panel) ?: return@launch
            runUnlock(target, panel, secret)
        }
    }

    /**
     * Without any key fingerprint the user's own SSH key is blamed; otherwise the server's.
     */
    internal fun unlockKeyRefusedText(s: Server): String =
        if (s.keyFp == null && s.unlockKeyFp == null)
            "The unlock address didn't accept your SSH key. Unlock your SSH key, then press Unlock again."
        else
            "The unlock address didn't accept ${s.name}'s key. " + LibreVaultNeeded.keyLine(secrets.status)

    private fun failUnlock(panel: UnlockPanel, text: String, phase: UnlockPhase = UnlockPhase.FAILED) {
        panel.phase = phase
        panel.message = text
    }

    // The ssh name whose identity file exists locally and points at the
    // server's unlock address, if any.
    internal fun unlockFileAlias(s: Server): String? {
        val u = s.unlock ?: return null
        val host = u.host?.takeIf { it.isNotBlank() } ?: return null
        val home = platform.local.home()
        // Example: identity file "~/.ssh/id" with home "/home/a" is checked as "/home/a/.ssh/id".
        // A missing port counts as 22.
        return hosts.firstOrNull { h ->
            h.hostName == host && (h.port ?: 22) == u.port &&
                h.identityFile?.let { f -> platform.local.exists(f.replaceFirst("~", home)) } == true
        }?.primary
    }

    // Returns the server to unlock with, or null once the panel shows why not.
    private suspend fun unlockServerFor(s: Server, panel: UnlockPanel): Server? {
        // Without a key fingerprint there is nothing to wait for.
        if (s.keyFp == null && s.unlockKeyFp == null) return s
        if (withContext(platform.io) { pollLoaded(s) }) return s
        val file = unlockFileAlias(s)
        platform.log("unlock ${s.name}: waiting for LibreVault to hand over its key")
        panel.phase = UnlockPhase.CONNECTING
        panel.message = "Waiting for you to allow it in LibreVault"
        openVaultUnlock()
        bringToFront?.invoke()
        var waited = 0L
        val limit = if (file != null) unlockKeyGraceMs else unlockKeyPatienceMs
        while (waited <= limit) {
            // Closing the panel ends the wait silently.
            if (panel.closed) return null
            if (withContext(platform.io) { pollLoaded(s) }) {
                panel.message = ""
                return s
            }
            delay(unlockKeyPollMs)
            waited += unlockKeyPollMs
        }
        panel.message = ""
        if (file != null) {
            platform.log("unlock ${s.name}: using the key of ssh name $file")
            // s.unlock is non-null here, since unlockFileAlias returns null without it.
            return s.copy(unlock = s.unlock!!.copy(file))
        }
        // Time ran out with no ssh name to fall back on, so the unlock fails.
        failUnlock(panel, LibreVaultNeeded.keyLine(secrets.status))
        return null
    }

    /*
     * Unlocks a server's encrypted disk over SSH by running cryptroot-unlock at its unlock address,
     * then waits for the server to boot. unlockFlow picks the server and an identity, checks the agent
     * and the unlock address, then loops: connect, classify the reply, and either finish, fail through
     * the panel, or retry with the next key. Changes to a server are written back by replacing its
     * entry in the shared servers list with a copy and saving. The panel is the only channel back to
     * the user, and the flow returns as soon as it reports closed.
     */
    /** What a wait for a server found. */
    private enum class Wait {
        ONLINE,
        STILL_LOCKED,
        TIMEOUT,
        CLOSED,
    }

    /**
     * Send the disk password to the server's unlock address, trying the available keys in turn,
     * then wait for the server to come back.
     */
    internal suspend fun unlockFlow(s0: Server, panel: UnlockPanel, secret: CharArray) {
        // A null result means the flow stopped before connecting, and the panel's phase and
        // message say why. s stays a var because a later pass replaces it with a copy that carries
        // an alias.
        var s = unlockServerFor(s0, panel)
            ?: return platform.log("unlock ${s0.name}: stopped before connecting (${panel.phase}: ${panel.message})")

        // Which keys were tried so far; identity, when set, is offered instead of the default key.
        var hasAlias = s.unlock?.alias != null
        // While identity is null, the login identity is chosen from keyMayBeNew instead.
        var identity: SshWho? = null
        var devKeyTried = false
        // Starts true so the brand-key fallback after the when is skipped, unless the device-key
        // path below turns it false.
        var brandKeyTried = true

        // A server that keeps this device's own key in its unlock is tried with that key first,
        // if this device still has it.
        s.paired?.let { sh ->
            if (sh.keyInUnlock == true && s.unlockKeyFp == null) {
                // Only a Pem result is kept, and any other lookup result becomes null.
                val has = withContext(platform.io) { ssh.devLookup().takeIf { it is SshWho.Pem } }
                if (has != null) {
                    // Clearing brandKeyTried allows one fallback to the default key if this
                    // device's key is refused.
                    devKeyTried = true ; brandKeyTried = false ; identity = has
                    // The fingerprint is only logged, and "?" stands in when there is no device
                    // public key.
                    val fp = enroll.devicePublic(false)?.let(keys::fingerprintOf) ?: "?"
                    platform.log("unlock ${s.name}: using this device's own key ($fp), which the server keeps in its unlock")
                }
            }
        }

        platform.log("unlock ${s.name}: key ready, agent " +
            "${if (keys.inAgent(s)) "holds it" else "does not hold it"}")
        // A key the agent already holds needs no agent sign-in. Otherwise the agent must report OK
        // before any connection is tried.
        if (!keys.inAgent(s) && ssh.ready() != SignIn.OK) {
            return failUnlock(panel, "Your SSH agent isn't ready. Unlock your SSH key, then press Unlock again.")
        }
        // Checked once here, so the loop never starts without an unlock address.
        if (Commands.unlockLogin(s, platform.launcher.knownHostsUnlockPath()) == null) {
            return failUnlock(panel, "This server has no unlock address.")
        }

        // A key is marked verified once an unlock actually worked with it, so after that no proving
        // command is needed. Until then the new key is offered alone first, when the agent holds it.
        val sock = keys.agent.sock
        // All five conditions must hold: a managed fingerprint, not yet verified, an agent socket,
        // the public key file present, and the agent holding it.
        var keyMayBeNew = s.unlockKeyFp != null && !s.unlockKeyVerified && sock != null &&
            platform.local.exists(keys.pubPath(s)) && keys.inAgent(s)
        val prove = if (keyMayBeNew) {
            // keyMayBeNew being true guarantees sock is non-null here.
            Commands.unlockLoginNewKey(s, hosts, platform.launcher.knownHostsUnlockPath(), sock!!, keys.pubPath(s))
        } else null
        // Without a proving command, the flow falls back to the normal login from the first pass.
        if (prove == null) keyMayBeNew = false

        var sentPassword = false
        // round is passed to waitForServer. It grows only when the server is still locked and no
        // password was sent this time.
        var round = 1

        // connect, classify, possibly again with another key, then a shared wait.

        attempts@ while (true) {
            panel.phase = UnlockPhase.CONNECTING
            val to = SshTo.OfServer(s, SshAt.UNLOCK)
            // An explicit identity wins, then the new managed key offered alone, then the plain
            // login.
            val who = identity ?: if (keyMayBeNew) SshWho.ManagedAlone else SshWho.Login
            val call = SshCall(to, who, "cryptroot-unlock", timeoutMs = 60_000)
            // panel.offerPassword is handed to runUnlock as a callback, alongside the secret
            // itself.
            val r1 = withContext(platform.io) { ssh.runSecret(call, secret) { panel.offerPassword() } }
            // A panel closed during the call ends the flow quietly, before the reply is
            // classified.
            if (panel.closed) return

            val r = UnlockOutput.classify(r1.exit, r1.out, r1.err, r1.timedOut)
            platform.log("unlock ${s.name}: unlock address answered ${r.outcome} (exit=${r1.exit}, timedOut=${r1.timedOut})")
            when (r.outcome) {
                UnlockOutcome.UNLOCKED, UnlockOutcome.SENT -> {
                    // SENT means the password went out on this pass. UNLOCKED means the disk was
                    // already open, so the password has proven nothing yet.
                    sentPassword = r.outcome == UnlockOutcome.SENT
                    // It worked with the new key: mark it verified, so later unlocks need no
                    // proving command.
                    if (keyMayBeNew) {
                        // The server is found by id. If it has left the list (index -1), nothing
                        // is written. Otherwise the entry is replaced with a copy and then saved.
                        servers.indexOfFirst { it.id == s.id }.takeIf { it >= 0 }?.let {
                            servers[it] = servers[it].copy(unlockKeyVerified = true) ; save()
                        }
                        say("${Brand.name}'s key unlocked ${s.name}. The old unlock key can be removed from its page when you want.")
                        // Cleared so that a later pass of the loop neither marks the key again nor
                        // repeats the notice.
                        keyMayBeNew = false
                    }
                    panel.phase = UnlockPhase.STARTING
                    if (sentPassword) panel.message = "The password was sent. Waiting for ${s.name} to start."

                    // Keep the disk password in the platform's secret store when the user asked for it.
                    fun rememberDiskPassword() {
                        // The disk password is stored only when the user ticked remember and a
                        // secret store exists. runCatching swallows store failures, and secretsRev
                        // rises only on a true result.
                        if (panel.remember && secretsAvailable) runCatching {
                            if (secrets.save(SecretKind.DISK_PASSWORD, s.id, String(secret))) secretsRev++
                        }
                    }
                    // With an already open disk the password is kept at once. A sent one is kept
                    // only after the server comes online.
                    if (!sentPassword) rememberDiskPassword()

                    // With unlockNextDiskMs at 5000, a sent password waits from 30000 and an
                    // already open disk from 5000. At 0L both stay 0.
                    val waitStart = if (sentPassword) unlockNextDiskMs * 6 else unlockNextDiskMs
                    when (waitForServer(s, panel, round, waitStart)) {
                        // Booted and answering: a password that was sent has now proven to open the disk.
                        Wait.ONLINE -> {
                            if (sentPassword) rememberDiskPassword()
                            panel.phase = UnlockPhase.ONLINE ; panel.message = ""
                            checkOne(s) ; return
                        }
                        Wait.CLOSED        -> return
                        // Still locked after a sent password means it didn't open the disk; otherwise ask again.
                        Wait.STILL_LOCKED  -> if (sentPassword) {
                            return failUnlock(panel, "${s.name} is asking for its disk password again, so the one sent didn't open the disk.",
                                UnlockPhase.WRONG)
                        } else { round++ ; continue }
                        Wait.TIMEOUT       -> return failUnlock(panel, "The disk was unlocked, but ${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
                    }
                }
                UnlockOutcome.WRONG_PASSWORD -> return failUnlock(panel, "That password didn't work. Try again.", UnlockPhase.WRONG)
                UnlockOutcome.TOO_MANY_TRIES -> return failUnlock(panel, "Too many wrong tries. ${s.name} has to be restarted from the provider's console before it asks again.")
                UnlockOutcome.NOT_READY    -> return failUnlock(panel, "${s.name} isn't asking for the password yet. Wait a few seconds and try again.")
                // The fallbacks run in order: first drop the unproven new key, then try this
                // device's key once, then fall through to the code after the when.
                UnlockOutcome.KEY_REFUSED  -> {                  // one of the keys offered was not taken
                    if (keyMayBeNew)   { keyMayBeNew = false
                        panel.message = "The new unlock key wasn't accepted yet, so the old one is used."
                        continue
                    }
                    // Try this device's own key once, if it has one.
                    if (!devKeyTried) {
                        // Marked before the lookup, so a device with no usable key is not looked
                        // up again.
                        devKeyTried = true
                        val dev = withContext(platform.io) { ssh.devLookup() }?.takeIf { it is SshWho.Pem }
                        if (dev != null) {
                            platform.log("unlock ${s.name}: key refused, trying this device's own key")
                            identity = dev ; continue@attempts
                        }
                    }
                }
                // trim drops the trailing space when the detail is blank.
                UnlockOutcome.NO_ANSWER    -> return failUnlock(panel, "Couldn't reach the unlock address. ${r.detail}".trim())
                UnlockOutcome.TIMED_OUT -> return failUnlock(panel, "No answer from the unlock address. Try again in a moment.")
                UnlockOutcome.HOST_KEY_CHANGED  -> return failUnlock(panel,
                    "The unlock address now shows a different identity than before. Do not type your password. It can be a reinstall of the server, or someone in between. Check with your provider, and only then remove the old line from known_hosts_unlock.", UnlockPhase.CHANGED_KEY)
                // An unknown host key is handed to learnKey, and this flow ends there.
                UnlockOutcome.HOST_KEY_UNKNOWN  -> { learnKey(s, panel) ; return }
                UnlockOutcome.OTHER -> return failUnlock(panel, "The server answered with: ${r.detail.ifBlank { "nothing I understand" }}")
            }
            // The key was refused: fall back from this device's key to the brand's key, and last to
            // the key of the server's ssh name.
            if (identity != null && !brandKeyTried) {
                // With identity cleared, the next pass uses the default login identity.
                brandKeyTried = true ; identity = null
                platform.log("unlock ${s.name}: this device's key was refused, trying ${Brand.name}'s key for ${s.name}")
                continue@attempts
            }
            // Reached only after KEY_REFUSED with no other key left to try, since every other
            // branch returns or continues.
            identity = null
            // The alias from the unchanged s0 is tried once. If an alias was already present or
            // none is found, the unlock fails with the refused-key text.
            val alias = (if (hasAlias) null else unlockFileAlias(s0)) ?: return failUnlock(panel, unlockKeyRefusedText(s))
            hasAlias = true
            platform.log("unlock ${s.name}: key refused, trying the key of ssh name $alias")
            // Only the local copy gains the alias. The servers list and s0 stay unchanged.
            s = s.copy(unlock = s.unlock!!.copy(alias = alias))
            continue
        }
    }

    /*
     * Coordinates the admin app's server unlock flow and link handling, keeping shared UI state in the
     * server list, the reach map, the terminal tabs and the page list. The unlock helpers poll a
     * server's host and record every reading in the reach map and the ext hub before they decide
     * anything. They also fetch the unlock address's identity lines and fingerprints for the unlock
     * panel. Links pass through openUrl, which sends them to a help route, the system browser, or
     * openWebTab. openWebTab places an in-app tab beside the terminal on a wide layout and adds it to
     * the page list otherwise.
     */

    /**
     * The three unlock timings are vars, so they can change after construction. waitForServer reads
     * them on every call.
     */
    /** Wait for this server to start answering — or to confirm it is
     *  still locked. Reports which it found. */
    private suspend fun waitForServer(
        s: Server,
        panel: UnlockPanel,
        round: Int,
        stillLockedAfterMs: Long = unlockNextDiskMs,
    ): Wait {
        // The wait counts poll intervals added up rather than wall-clock time. With a 1000 ms poll
        // and a 5000 ms limit, probes run at 0 through 5000, six in all, before TIMEOUT.
        var waited = 0L
        while (waited <= unlockWaitMs) {
            if (panel.closed) return Wait.CLOSED
            // Each probe runs on the platform io context. Its result goes to the reach map and the
            // ext hub before any early return, so callers see the latest state whatever this
            // returns.
            val r = withContext(platform.io) { probe(s) }
            reach[s.id] = r
            ext.noteReach(s.id, r)
            if (r == Reach.ONLINE) return Wait.ONLINE
            // Still locked after the allowed time, and not yet too many rounds.
            if (r == Reach.WAITING_UNLOCK && waited >= stillLockedAfterMs && round < 3) return Wait.STILL_LOCKED
            // The delay is skipped when the wait returns early. A closed panel is noticed at the
            // top of the next pass, not during the delay.
            delay(unlockPollMs)
            waited += unlockPollMs
        }
        // TIMEOUT also covers a server that stayed locked in round 3 or later, because
        // STILL_LOCKED is never reported there.
        return Wait.TIMEOUT
    }

    /** Scan the unlock address for its identity and show the lines to
     *  pin. Runs off the main thread; says in words if there is no
     *  address or nothing answers. */
    private suspend fun learnKey(s: Server, panel: UnlockPanel) {
        // Without an unlock target the panel is failed and nothing is scanned.
        val target = Commands.unlockTarget(s, hosts)
        if (target == null) {
            failUnlock(panel, "This server has no unlock address.")
            return
        }
        val scan = withContext(platform.io) { org.zalvotix.admin.ssh.learnKey(this@Controller, target) }
        val lines = org.zalvotix.admin.unlock.UnlockOutput.keyLines(scan)
        // A scan that yields no usable key lines counts as no answer, and the panel keeps its
        // previous phase fields.
        if (lines.isBlank()) {
            failUnlock(
                panel,
                "Couldn't read the unlock address's identity. Is the server up and waiting for its password?",
            )
            return
        }
        // Fingerprints come from the key lines just read, not from a second scan.
        val fp = withContext(platform.io) { org.zalvotix.admin.ssh.learnKeyFingerprint(this@Controller, lines) }
        // The lines and fingerprints are filled in before the phase changes to NEW_KEY, so that
        // phase never shows an empty panel.
        panel.keyLines = lines
        panel.fingerprints = org.zalvotix.admin.unlock.UnlockOutput.fingerprints(fp)
        panel.phase = UnlockPhase.NEW_KEY
        panel.message = ""
    }

    /** Open a link: help links as the help setting says, links that belong
     *  outside in the system browser, the rest as the web setting routes them. */
    fun openUrl(url: String, app: Boolean = true) {
        // Help links ignore the web setting. With helpIn set to "tabs" they force a web tab, and
        // they fall back to the system browser if no tab can open.
        if (isHelpUrl(url)) {
            if (settings.helpIn == "tabs" && openWebTab(url, force = true)) return
            openSystem(url, false)
            return
        }
        // Checked before routing, so links outside our own servers skip the web setting whenever
        // tabs exist but not as pages.
        if (outsideOnComputer(url)) {
            openSystem(url, false)
            return
        }
        val route = WebTabRules.route(
            url,
            settings.webIn,
            platform.webTabs.available && platform.webTabs.linksInTabs,
            wide,
            platform.webTabs.linksInPages,
        )
        when (route) {
            // A TAB route that fails to open still reaches the system browser, with the caller's
            // app flag.
            WebTabRules.Route.TAB -> if (!openWebTab(url)) openSystem(url, app)
            else -> openSystem(url, app)
        }
    }

    /** Whether [url] points at the help site: its home host, or its wiki subdomain. */
    private fun isHelpUrl(url: String): Boolean {
        val h = org.zalvotix.admin.web.WebMatch.hostOf(url) ?: return false
        val host = h.lowercase()
        // Only the home host itself or a host of the form wiki.<home host> counts. Other
        // subdomains of the help site do not.
        return host == "help-site.example" || (host.endsWith(".help-site.example") && host.startsWith("wiki."))
    }

    /**
     * Used for links a web tab hands out as external. On the compact page layout, app is false, so
     * a system fallback is not app-like.
     */
    private fun openOutside(url: String) {
        // A compact layout that shows pages routes the link itself;
        // otherwise it goes to the system browser.
        if (!wide && platform.webTabs.linksInPages) openUrl(url, app = false)
        else openSystem(url)
    }

    /** Whether [url] should leave the app for the system browser: web tabs
     *  exist but not as pages, and the URL is not one of our own servers. */
    private fun outsideOnComputer(url: String): Boolean =
        platform.webTabs.available && !platform.webTabs.linksInPages && !ownServerUrl(url)

    /** Whether a URL points at a server this admin panel administers, judged
     *  by its host: a known server address, or a subdomain of a known domain
     *  that has a home or servers. */
    internal fun ownServerUrl(url: String): Boolean {
        // A URL with no parsable host is never treated as ours.
        val host = org.zalvotix.admin.web.WebMatch.hostOf(url)?.lowercase() ?: return false
        // Every name this device knows a server by...
        val own = servers.toList().flatMap { s ->
            listOfNotNull(s.host, s.privateHost, s.webUrl) + (s.paired?.addresses ?: emptyList())
        }.mapNotNull { a -> (org.zalvotix.admin.web.WebMatch.hostOf(a) ?: a).lowercase().ifBlank { null } }.toSet()
        if (host in own) return true
        // ...and the domains it knows, checked at every level of the host name.
        val parts = host.split('.')
        if (parts.size >= 2) {
            // For host x.y.z this checks x.y.z, then y.z, and never the last label alone. A domain
            // counts only if it has a home or at least one server.
            val underOwnDomain = (0 until parts.size - 1).any { i ->
                runCatching {
                    domains.row(parts.drop(i).joinToString("."))?.let { d ->
                        d.home != null || d.servers.isNotEmpty()
                    }
                }.getOrNull() == true
            }
            if (underOwnDomain) return true
        }
        return false
    }

    /** Open [url] with the system launcher and the browser from settings,
     *  and report the result. */
    fun openSystem(url: String, app: Boolean = false) = report(platform.launcher.openUrl(url, appWindow = app, pref = settings.browser))

    /** Open [url] as an in-app web tab: beside the terminal on a wide layout,
     *  as a page otherwise. False when it can't be placed here. */
    fun openWebTab(url: String, title: String? = null, show: Boolean = true, owner: String? = null, force: Boolean = false): Boolean {
        // force lets help links open as tabs even where outsideOnComputer would send them out.
        if (!force && outsideOnComputer(url)) return false
        val web = WebTabRules.route(
            url,
            "tabs",
            platform.webTabs.available && platform.webTabs.linksInTabs,
            wide,
            platform.webTabs.linksInPages,
        )
        // The web setting is pinned to "tabs" here, so only platform support and layout decide the
        // route.
        if (web != WebTabRules.Route.TAB) return false
        // The tab is made after the page opens; the page's callbacks reach it through this.
        var holder: TermTab? = null
        // Every callback looks the tab up through holder. Events that arrive before the tab exists
        // are ignored.
        val o = WebOpen(
            title ?: WebTabRules.nameFor(url),
            url,
            null,
            "lp_web",
            openOutside = { u -> openOutside(u) },
            moved = { u -> holder?.url = u },
            inBrowser = if (wide) { u ->
                holder?.let { drop(it) }
                // On a wide layout, popping out closes the in-app tab first, so the page is not
                // left open in both places.
                openSystem(u)
            } else null,
            retitle = { t -> holder?.title = t },
            showBar = !wide,
            openTab = { u -> openUrl(u) },
        )
        // If the platform can't open a session, no tab is created and the caller gets false.
        val session = platform.webTabs.open(o) ?: return false
        // Only wide tabs get an owner: the given owner, else the selected server, else empty.
        // Compact pages always have an empty owner.
        val tab = TermTab(newId(), if (wide) owner ?: selected ?: "" else "", o.title, kind = TabKind.WEB)
        holder = tab
        tab.session = session
        tab.url = url
        tab.site = WebTabRules.nameFor(url)
        tab.filler = fillerFor(session)
        if (wide) {
            terminalTabs.add(tab)
            if (show) {
                screen = Screen.Home
                // The owning server is selected before the tab is activated, so the active tab
                // belongs to the visible server.
                if (tab.serverId.isNotEmpty() && selected != tab.serverId) select(tab.serverId)
                activeTab = tab.id
            }
        } else {
            // The opener records the tab that was current, taken before this page is added.
            tab.opener = currentTab()
            pages.add(tab)
            // Trimming runs right after the add, so the new page counts toward the page limit.
            trimPages()
            if (show) showTab(tab)
        }
        return true
    }

    /*
     * Holds the Compose-observable state for servers and their tabs, and decides when tabs are opened,
     * cycled, closed, saved and restored. Open tabs are split across terminalTabs, panels and pages,
     * and spares holds tabs opened in advance for each server id. Saving and restoring go through the
     * "open-tabs.json" cache entry. restoreTabs must run first, because rememberTabs writes nothing
     * until it has. trustCert stores a confirmed certificate fingerprint on the server, then closes
     * that server's pages and opens its panel again.
     */
    class CertAsk(
        val serverId: String,
        val origin: String,
        val fingerprint: String,
        val changed: Boolean,
    )

    /** Moves the active tab by [delta]; null in the list stands for the page tab. */
    fun cycleTab(delta: Int) {
        if (!wide) return
        termPage = null
        // The list has null first, then the tab ids, so tabs a and b give [null, a, b] and the
        // cycle passes through the page tab.
        activeTab = WebTabRules.cycle(listOf(null) + tabsFor(selected).map { it.id }, activeTab, delta)
    }

    fun tabsFor(serverId: String?): List<TermTab> =
        openTabs().filter { it.serverId == (serverId ?: "") }

    fun paneTabs(): List<TermTab> =
        if (wide && screen == Screen.Home) selected?.let { tabsFor(it) } ?: emptyList()
        else emptyList()

    fun paneTab(): TermTab? =
        if (wide && screen == Screen.Home) terminalTabs.firstOrNull { it.id == activeTab && it.serverId == selected }
        else null

    fun closeActiveTab() {
        activeTab?.let { closeTab(it) }
    }

    fun tabsShown(): Boolean =
        wide && (terminalTabs.isNotEmpty() || p.terminals.available || p.webTabs.linksInTabs)

    fun restoreTabs() {
        if (tabsRestored) return
        // The flag is set before the read, so a failed or empty read still allows later writes and
        // a second call does nothing.
        tabsRestored = true
        val saved = runCatching {
            p.cache.read("open-tabs.json")?.let { appJson.decodeFromString(SavedTabs.serializer(), it) }
        }.getOrNull()?.tabs ?: emptyList()
        if (saved.isNotEmpty() && p.webTabs.available && p.webTabs.linksInTabs) {
            scope.launch {
                for (tab in saved) {
                    // Uses serverId, skipping entries that have
                    // none. URL tabs therefore come back as their server's panel, not as their
                    // saved URL.
                    val id = tab.serverId ?: continue
                    // Ids of servers that no longer exist are ignored.
                    servers.firstOrNull { it.id == id }?.let { openPanel(it) }
                }
            }
        }
    }

    /**
     * Counts tabs in all three lists; spares are not included.
     */
    internal fun webTabCount(): Int = terminalTabs.size + panels.size + pages.size

    /** Web tabs to persist: panels and backups by server and path, others by a savable URL. */
    fun savedTabs(): SavedTabs = SavedTabs(
        (terminalTabs + panels + pages)
            .filter { it.kind == TabKind.WEB && it.guide == null }
            .sortedBy { it.seq }
            .mapNotNull { t ->
                if (!t.panel && !t.backup) {
                    // URLs for which savable returns null are left out, and an empty serverId is
                    // stored as a null serverId.
                    WebTabRules.savable(t.url)?.let {
                        SavedTab(url = it, title = t.title, serverId = t.serverId.ifEmpty { null })
                    }
                } else {
                    SavedTab(title = t.title, serverId = t.serverId, path = t.lastPath)
                }
            }
    )

    fun rememberTabs() {
        if (!tabsRestored) return
        // Write failures are ignored.
        runCatching {
            p.cache.write("open-tabs.json", appJson.encodeToString(SavedTabs.serializer(), savedTabs()))
        }
    }

    /** Pins the asked fingerprint for its origin, then reopens the server's pages fresh. */
    fun trustCert(a: CertAsk) {
        val i = servers.indexOfFirst { it.id == a.serverId }
        if (i >= 0) {
            val s = servers[i]
            // Paired servers keep pins inside paired and others in webPins. Adding a pin for an
            // existing origin replaces the old fingerprint.
            servers[i] = if (s.paired != null) {
                // Lowercasing with Locale.ROOT gives the same key for a fingerprint whatever the
                // device locale is.
                s.copy(paired = s.paired.copy(pins = s.paired.pins + (a.origin to a.fingerprint.lowercase(Locale.ROOT))))
            } else {
                s.copy(webPins = s.webPins + (a.origin to a.fingerprint.lowercase(Locale.ROOT)))
            }
            save()
        }
        // The prompt is cleared even when the server is no longer in the list.
        certAsk = null
        if (webPage?.serverId == a.serverId) webPage = null
        // The loop runs over a filtered copy, so removing items from pages does not disturb it.
        pages.filter { it.serverId == a.serverId }.forEach {
            runCatching { it.session?.close() }
            pages.remove(it)
        }
        dropPanels(a.serverId)
        // Looks the server up again so the panel gets the copy that holds the new pin.
        servers.firstOrNull { it.id == a.serverId }?.let { openPanel(it) }
    }

    private fun warmSpare(s: Server) {
        // Spares are only warmed on narrow layouts.
        if (wide) return
        scope.launch {
            delay(spareDelayMs)
            // Checks again after the delay, so a spare that appeared in the meantime is not opened
            // twice.
            if (s.id !in spares) openPanel(s)
        }
    }

    private fun dropSpare(serverId: String) {
        // Does nothing when no spare exists, and an error while closing is ignored after the spare
        // has been removed.
        spares.remove(serverId)?.let {
            runCatching { it.session?.close() }
        }
    }

    /*
     * Controller tracks the open tabs (server panels, pages, phone tabs and wide-screen terminal tabs)
     * and decides which one is on screen through the webPage, termPage and activeTab slots. showTab is
     * the one place those slots change, and it lets the page being left go through leave first. drop
     * and closePanel close a tab's session and, once a server has no panels left, drop its spare.
     * panelOf picks a server's panel, preferring the one on screen and then the latest time in
     * panelUsed. Background work runs on one supervisor scope, which PairHub shares.
     */
    /**
     * Returns null when the server has no panels, and a panel missing from panelUsed counts as 0,
     * so any timed panel beats it.
     */
    private fun panelOf(serverId: String): TermTab? {
        // First the panel on screen, if it belongs to this server.
        (webPage?.takeIf { it.serverId == serverId && it in panels })?.let { return it }
        // Else the server's most recently used panel.
        return panels.filter { it.serverId == serverId }
            .maxByOrNull { panelUsed[it.id] ?: 0L }
    }

    private fun dropPanels(serverId: String) {
        // filter builds a copy, so removing from panels inside forEach is allowed, and runCatching
        // keeps a failing close from stopping removal.
        panels.filter { it.serverId == serverId }.forEach {
            runCatching { it.session?.close() }
            panels.remove(it)
        }
        dropSpare(serverId)
    }

    private fun leave(t: TermTab?) {
        if (t == null) return
        // A kept panel or page whose session still works stays open in the background.
        if ((t in panels || t in pages) && t.session?.failed == false) return
        runCatching { t.session?.close() }
        panels.remove(t); pages.remove(t)
    }

    /**
     * The tab is added only when absent, so panels holds no duplicates.
     */
    fun showPanel(tab: TermTab) { if (tab !in panels) panels += tab; panelUsed[tab.id] = cNow(); showTab(tab) }

    fun closePanel(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab)
        // Focus falls back to the server's last remaining panel, or to null when it has none.
        if (webPage === tab) webPage = panels.lastOrNull { it.serverId == tab.serverId }
        if (panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    // Closes the oldest pages past the limit, never the one on screen.
    private fun trimPages() {
        while (pages.size > pageMax) {
            // null means every remaining page is the one on screen, so the loop stops rather than
            // closing it. With pageMax 3 and five pages where the second is shown, the first and
            // third are closed.
            val old = pages.firstOrNull { it !== webPage } ?: return
            runCatching { old.session?.close() }
            pages.remove(old)
        }
    }

    private fun cNow(): Long = platform.now().toLong()

    // ===== Tabs =====================================================================================

    // On a wide screen the terminal tabs stand in for the panels and pages.
    fun openTabs(): List<TermTab> =
        (if (wide) terminalTabs + phoneTabs else panels + pages + phoneTabs).sortedBy { it.serverId }

    fun isOpen(tab: TermTab): Boolean = tab in panels || tab in pages || tab in phoneTabs || tab in terminalTabs

    /**
     * A page with a guide never counts as current, and terminal tabs count only on a wide screen.
     */
    fun currentTab(): TermTab? = termPage ?: webPage?.takeIf { it.guide == null }
        ?: if (wide) terminalTabs.firstOrNull { it.id == activeTab } else null

    fun isCurrent(tab: TermTab?): Boolean = currentTab() === tab

    // The one way to show a tab, so the page and terminal slots stay in step. The page being left
    // is let go first.
    fun showTab(tab: TermTab?) {
        // leave runs before the slots change, while the old page is still known.
        webPage?.let { if (it !== tab) leave(it) }
        when {
            tab == null -> { webPage = null; termPage = null; if (wide) activeTab = null }
            tab in terminalTabs -> { webPage = null; termPage = null; activeTab = tab.id }
            // Showing a phone tab marks it seen.
            tab in phoneTabs -> { tab.unseen = false; webPage = null; termPage = tab }
            else -> { termPage = null; webPage = tab; if (tab in panels) panelUsed[tab.id] = cNow() }
        }
    }

    // Closes a tab of any kind together with its session and clears it from the slots that showed it.
    private fun drop(tab: TermTab) {
        runCatching { tab.session?.close() }
        panels.remove(tab); pages.remove(tab); phoneTabs.remove(tab)
        // activeTab is cleared only when it pointed at this tab.
        if (tab in terminalTabs) { terminalTabs.remove(tab); if (activeTab == tab.id) activeTab = null }
        if (webPage === tab) webPage = null
        if (termPage === tab) termPage = null
        // When the tab's server has no panels left, its spare goes too.
        if (tab.serverId.isNotEmpty() && panels.none { it.serverId == tab.serverId }) dropSpare(tab.serverId)
    }

    // Closes any tab; terminal tabs go through closeTab. If the tab was on screen, its opener is shown
    // next when it is still open.
    fun closeAnyTab(tab: TermTab) {
        // Terminal tabs return here, so the rest handles only the other kinds.
        if (tab in terminalTabs) { closeTab(tab.id); return }
        // This is taken before drop because drop clears the slots, after which isCurrent would be
        // false.
        val wasHere = isCurrent(tab)
        // back must be another tab that is still open; otherwise it is null and showTab(null)
        // leaves the screen empty.
        val back = tab.opener?.takeIf { it !== tab && isOpen(it) }
        drop(tab)
        if (wasHere) showTab(back)
    }

    // Drops every tab in among except keep; with no keep, nothing is left on screen.
    fun closeOtherTabs(keep: TermTab?, among: List<TermTab> = openTabs()) {
        // The copy lets among be a live list such as panels while drop removes from it.
        among.toList().forEach { if (it !== keep) drop(it) }
        if (keep == null) showTab(null)
    }

    // A short label for where a page path points.
    internal fun placeOf(path: String): String {
        // For "/users/42?x=1" the words are users and 42, so the result is Person;
        // "/projects/abc12345ef" is named from projects; a lone "42" gives Page.
        val trimmed = path.substringBefore('#').substringBefore('?').trim('/')
        val words = trimmed.split('/').filter { it.isNotBlank() }
        return when {
            words.isEmpty() || words[0] == "dashboard" -> "Dashboard"
            words[0] == "apps" -> "Apps"
            words[0] == "tasks" -> "Tasks"
            // /app/<slug> is named by its slug.
            words[0] == "app" && words.size > 1 -> placeOf(words[1])
            // The last part is an ID, so name the page by the part before it, if there is one.
            idLike(words.last()) -> when {
                // An ID under users/people/person is a person's page.
                words.size > 1 && words[words.size - 2] in setOf("users", "people", "person") -> "Person"
                words.size > 1 -> placeOf(words[words.size - 2])
                else -> "Page"
            }
            else -> placeOf(words.last())
        }
    }

    // True for an ID-shaped word: digits with an optional short prefix, or a long hex run.
    internal fun idLike(w: String): Boolean =
        w.any { it.isDigit() } &&
            (Regex("^([a-z]{1,3}[_-])?\\d+$", RegexOption.IGNORE_CASE).matches(w) ||
                Regex("^[0-9a-f]{8,}$", RegexOption.IGNORE_CASE).matches(w))

    /** The main heading of the tab's page; null when it has none or the page doesn't answer in 3 s. */
    private suspend fun headingOf(t: TermTab): String? = withTimeoutOrNull(3000L) {
        suspendCancellableCoroutine<String?> { k ->
            val asked = t.session?.runForResult("(document.querySelector('h1')||{}).textContent||''") {
                if (k.isActive) k.resume(it.orEmpty().trim().trim('"').trim().ifBlank { null })
            } == true
            if (!asked && k.isActive) k.resume(null)
        }
    }

    /** A link the sign-in page sends outside: it opens in the system browser. */
    private fun onSsoPageText(url: String) {
        openSystem(url, false)
    }

    /** The sign-in page's log line, tagged with its server. */
    private fun onSsoPageMessage(s: Server, m: String) {
        platform.log("sso ${s.name}: $m")
    }

    /**
     * headingOf runs on the background scope, and then is called there only for a non-null
     * heading.
     */
    private fun headingName(t: TermTab, then: (String) -> Unit) {
        scope.launch {
            headingOf(t)?.let(then)
        }
    }

    // Opens the server's sign-in page in a web tab, trusting only the server's own addresses and pins.
    internal fun openSsoPage(s: Server, url: String): SsoPage? {
        // Returns null when web tabs are not available or when open returns no session.
        if (!platform.webTabs.available) return null
        // In the pin map the paired pins come second, so they win on a shared key.
        val o = WebOpen(
            "Sign-in", url, null, "lp_" + s.id,
            WebPolicy.pinsForOwn(
                listOfNotNull(s.webUrl) + (s.paired?.addresses ?: emptyList()) + pair.panelWays(s),
                s.webPins + (s.paired?.pins ?: emptyMap()),
            ),
            null, { onSsoPageText(it) }, { _, _ -> }, {}, null, null, {}, false, null,
            { m -> onSsoPageMessage(s, m) },
        )
        val session = platform.webTabs.open(o) ?: return null
        // The session is wrapped so callers can only read its address, run script in it and close it.
        return object : SsoPage {
            override val address: String? get() = session.address
            override fun eval(js: String, then: (String) -> Unit): Boolean = session.runForResult(js) { then(it.orEmpty()) }
            override fun close() {
                session.close()
            }
        }
    }

    /**
     * For the server id abc this gives lp.resume.abc.
     */
    fun resumeKey(serverId: String): String = "lp.resume.$serverId"

    /*
     * Keeps track of every web page, panel and terminal tab the admin app opens on servers, and
     * decides where each one lives on a wide or narrow screen. openWeb builds an in-app web view with
     * per-server cookies and certificate pins, then files the resulting tab into one of several
     * Compose state collections, so the UI redraws as they change. Phone terminals and tracked remote
     * tasks go into phoneTabs, and task exit codes are reported through job notes that openTaskTab
     * resolves back to a tab. Closing and back navigation use each tab's opener, start flag and
     * session state to choose what is shown next.
     */

    /**
     * panelMax caps how many panels one server may hold on the narrow layout; when a new panel would
     * go over it, the oldest is closed.
     */
    // A web tab on a server: open the site inside the app, or fall back to
    // the system browser. `panel` opens it as a panel, `spare` parks it
    // behind the dashboard, and `show=false` opens it without showing it.
    // Returns true when the page opened in the app.
    fun openWeb(
        s: Server,
        url: String, title: String, script: String? = null,
        panel: Boolean = false, spare: Boolean = false, show: Boolean = true,
        backup: Boolean = false,
    ): Boolean {
        // With no in-app web view, the site goes to the system browser and false tells the caller
        // nothing opened in the app.
        if (!p.webTabs.available) {
            openUrl(url, true)
            return false
        }
        // Set once the tab is built; the callbacks below read it.
        var self: TermTab? = null
        // One cookie jar per server.
        val profile = "lp_${s.id}"
        // Certificates are pinned for the server's web URL, its paired addresses and its panel
        // routes, using the server's own pins plus the paired pins.
        val pins =
            WebPolicy.pinsForOwn(
                listOfNotNull(s.webUrl) + s.paired?.addresses.orEmpty() + pair.panelWays(s),
                s.webPins + s.paired?.pins.orEmpty(),
            )
        // On the wide app, links open in new tabs on the same server.
        val openLinks: ((String) -> Unit)? =
            if (p.webTabs.linksInTabs && wide) ({ u -> openWeb(s, u, u) }) else null
        // A panel on a server paired without membership can sign back in.
        val backHome = if (panel && s.paired?.isMember == false) ({ self?.let { signBackIn(s, it, WebPolicy.origin(url)) } ?: Unit }) else null
        val viewer =
            WebOpen(
                title, url, script,
                profile, pins,
                { t -> p.log("web ${s.name}: $t") },
                { _ -> p.log("web: signed in") },
                { origin, fp -> p.log("web ${s.name}: unpinned certificate at $origin ($fp)"); askCert(s, origin, fp) },
                { u ->
                    self?.let { t ->
                        if (!panel) t.url = u
                        // start is true only while the page is back at the URL it opened with:
                        // opened at A, moved to B gives false, back at A gives true again; webBack
                        // reads it.
                        t.start = u == url
                    }
                },
                backHome, openLinks,
                { t -> if (!panel && !backup) self?.title = t },
                inBrowser = { u -> openUrl(u) },
                onOfficialWindow = { u -> openWeb(s, u, u) },
            )
        // A null view also falls back to the browser, this time without the app flag.
        val v = p.webTabs.open(viewer)
        if (v == null) {
            openUrl(url)
            return false
        }
        // The tab is built only after the view exists, so callbacks that fire before self is set
        // do nothing.
        val tab = TermTab(newId(), s.id, title, kind = TabKind.WEB)
        self = tab
        tab.session = v
        tab.panel = panel
        tab.backup = backup
        // Backup tabs get no site name; other tabs take one from the URL's origin when it has one.
        tab.site = if (backup) null else WebPolicy.origin(url)?.let { u -> WebTabRules.nameFor(u) }
        if (!panel && !backup) {
            // Only ordinary pages get a sign-in gate and a form filler, and the filler stays quiet
            // through that gate.
            val gate = sso.gateFor(s, v, url)
            tab.gate = gate
            tab.filler = fillerFor(v) { n -> gate?.quietOn(n) == true }
        }
        // Panels never record a URL, which is why isDashboardPage can never match one.
        if (!panel) tab.url = url
        // A spare request only parks the tab on a narrow screen; on a wide screen it goes into
        // terminalTabs like any other tab.
        when {
            spare && !wide -> {
                tab.place = "Dashboard"
                dropSpare(s.id)
                spares[s.id] = tab
            }
            wide -> {
                terminalTabs.add(tab)
                if (show) {
                    screen = Screen.Home
                    select(s.id)
                    activeTab = tab.id
                }
            }
            else -> {
                // Pages remember the tab that was current when they opened, so closeWebPage can
                // return to it; panels have no opener.
                tab.opener =
                    if (panel) {
                        null
                    } else {
                        currentTab()
                    }
                // At most panelMax panels per server: the oldest one gives way.
                if (panel) {
                    // With panelMax 2 and two panels already open for this server, the first of
                    // them is closed before the new one is added.
                    val old = panels.filter { it.serverId == s.id }
                    if (old.size >= panelMax) closePanel(old.first())
                    panels.add(tab)
                    warmSpare(s)
                } else {
                    pages.add(tab)
                    trimPages()
                }
                if (show) showTab(tab)
            }
        }
        return true
    }

    // Signs a panel back in to the server's site; one attempt at a time per tab.
    private fun signBackIn(
        s: Server,
        tab: TermTab,
        address: String?,
    ) {
        // The flag keeps a second tap from starting another attempt while one is running; a tab
        // without a session is skipped.
        if (tab.resigning || tab.session == null) return
        tab.resigning = true
        scope.launch {
            try {
                val session = tab.session ?: return@launch
                // The address is the origin of the panel's first URL, else the tab's current URL;
                // if both are null no new gate is made, and finally clears the flag on every path.
                tab.gate = sso.gateFor(s, session, address ?: tab.url ?: return@launch)
            } finally {
                tab.resigning = false
            }
        }
    }

    fun openTab(tab: TermTab) = showTab(tab)

    /**
     * Counts only task tabs whose status is still RUNNING, not bare terminals.
     */
    fun tasksRunning() = phoneTabs.count { it.task && it.status == TabStatus.RUNNING }

    fun tasksUnseen(): List<TermTab> = phoneTabs.filter { it.task && it.unseen }

    // A login shell on the server. An open terminal to it is reused unless
    // `newTab` asks for a fresh one.
    fun phoneTerminal(s: Server, newTab: Boolean = false) {
        val mine = phoneTabs.filter { tt -> tt.serverId == s.id }
        if (!newTab && mine.isNotEmpty()) {
            // Reuses the terminal page already showing for this server, otherwise this server's
            // newest tab.
            openTab(termPage?.takeIf { it.serverId == s.id } ?: mine.last())
            return
        }
        // The tab is titled with the SSH user, or root when that is blank.
        val tab = TermTab(newId(), s.id, s.sshUser.ifBlank { "root" })
        val session =
            ssh.openDriven(
                s.name,
                SshCall(SshTo.OfServer(s), SshWho.Login, // a real login shell
                    "exec \"\${SHELL:-/bin/sh}\" -l", null, 0, true), {}) { code -> tab.code = code }
        // When no session can be opened, the user is told so and the function returns without
        // adding the tab.
        tab.session = session ?: return say("A terminal can't be opened to ${s.name} from here.", true)
        phoneTabs.add(tab)
        showTab(tab)
    }

    // Start a tracked remote command and hand it back as a tab.
    private fun phoneRun(
        s: Server,
        title: String,
        remote: String,
        show: Boolean = true,
        onDone: ((Int) -> Unit)? = null,
    ): Boolean {
        val tab = TermTab(newId(), s.id, title, task = true)
        val session =
            ssh.openDriven(
                title, SshCall(SshTo.OfServer(s), SshWho.Login, remote, null, 0, true),
                {}, { code ->
                tab.code = code
                phoneRunExited(tab, s, title, onDone ?: {}, code)
                p.log("task ${s.name}: " + (if (code == 0) "done" else "failed ($code)") + ": $title")
                // Tap the note to come back to what it printed.
                jobNote(
                    s,
                    "task:${tab.id}", title,
                    if (code == 0) {
                        "${s.name} finished. Tap to read what it printed."
                    } else {
                        "${s.name} stopped working on that ($code). Tap to read what it printed."
                    },
                    true, route = tab.id,
                )
            })
        // No session means nothing was started, so no note is posted and false is returned.
        if (session == null) {
            say("Couldn't reach ${s.name} to run that.", true)
            return false
        }
        tab.session = session
        p.log("task ${s.name}: started $title")
        jobNote(s, "task:${tab.id}", "$title on ${s.name}", "Running. Tap to watch it.", true, route = tab.id)
        phoneTabs.add(tab)
        if (show) showTab(tab)
        return true
    }

    // Opens what a job note points at: a server, a phone tab or a terminal tab.
    fun openTaskTab(tabId: String) {
        // Note ids with the server prefix point at a server, not a tab.
        if (tabId.startsWith("server:")) {
            focus(tabId.removePrefix("server:"))
            return
        }
        // Phone tabs are searched first, then the wide layout's tabs; an id found in neither does
        // nothing.
        val terminal = phoneTabs.firstOrNull { it.id == tabId }
        if (terminal != null) {
            screen = Screen.Home
            select(terminal.serverId)
            openTab(terminal)
            return
        }
        val web = terminalTabs.firstOrNull { it.id == tabId }
        if (web != null) {
            screen = Screen.Home
            select(web.serverId)
            activeTab = web.id
        }
    }

    fun closeTerminalPage() {
        termPage = null
    }

    fun closePhoneTab(tab: TermTab) {
        tab.session?.close()
        phoneTabs.remove(tab)
        // If the closed tab was showing, the page moves to the newest remaining tab on the same
        // server, or to none.
        if (termPage === tab) termPage = phoneTabs.lastOrNull { it.serverId == tab.serverId }
    }

    // A provider's guided admin site, opened from its entry; it isn't tied to a server.
    fun openGuidedPage(info: ProviderInfo): Boolean {
        // A provider without a guided site opens nothing and returns false.
        val g =
            info.guided ?: return false
        if (!p.webTabs.available) {
            openUrl(g.url, app = true)
            return false
        }
        val viewer =
            WebOpen(
                info.name,
                g.url, null, profile = "lp_provider_${info.id}", onSignIn = { _ -> p.log("web: signed in") },
                inBrowser = { u -> openUrl(u) })
        val v = p.webTabs.open(viewer)
        if (v == null) {
            openUrl(g.url)
            return false
        }
        // The empty server id marks a tab that belongs to no server.
        val tab = TermTab(newId(), "", info.name) // no server to tie it to
        tab.session = v
        tab.guide = g.overlay
        showTab(tab)
        return true
    }

    fun closeWebPage() {
        val t = webPage ?: return
        // The opener is returned to only if it is still open and is not the page itself.
        val back = t.opener?.takeIf { it !== t && isOpen(it) }
        webPage = null
        // A panel stays open while its session is alive.
        if (panels.contains(t)) {
            // A panel whose session is null counts as dead and is dropped.
            val dead = t.session?.failed ?: true
            if (dead) drop(t)
        } else {
            drop(t)
        }
        // With no opener to return to, back is null and nothing is shown.
        showTab(back)
    }

    // Close the page and go back to the home screen.
    fun closeWebPageToHome() {
        closeWebPage()
        showTab(null)
        screen = Screen.Home
    }

    // Is this page one of the server dashboards, rather than a site reached
    // from one? A panel is never a dashboard.
    fun isDashboardPage(t: TermTab) =
        !t.panel && t.url?.let { u -> pair.allDashboards().any { it.dash.url == u }
        } ?: false

    // System back inside the open site: page history first, then close the
    // page - except a start page on a narrow screen, where back leaves the
    // overlay and this returns false.
    fun webBack(): Boolean {
        // With no web page open there is nothing to go back from, and true is returned.
        val w = webPage ?: return true
        // Page history wins first, when the session can go back.
        if (w.session?.back() == true) return true
        if (w.start && !wide) return false
        closeWebPage()
        return true
    }

    /*
     * Keeps the app's Compose-observable state (servers, provider accounts, live terminal panels with
     * one warm spare per server, and check results) and acts on it. openPanel decides how a server's
     * panel opens: through an outside address, a backup-server path, a spare, an existing panel, or a
     * fresh session started in the coroutine scope. Provider account keys are stored apart from the
     * accounts in companyKeys, and each successful write or delete bumps secretsRev. The account list
     * is saved only after its keys are stored.
     */
    /** The single way a terminal panel opens: the one already open for this server, else the
     * server's spare for a new tab, else a fresh one. `via` is an address given directly,
     * used before the server's own. Without web tabs the address opens outside the app. */
    fun openPanel(s: Server, path: String? = null, via: String? = null, newTab: Boolean = false, spare: Boolean = false, show: Boolean = true) {
        // A backup server reachable over SSH may open even when it has no web address.
        val bsOnly = backupServers.isBackupServer(s) && hasSsh(s)
        // Address order is the direct via, then the paired panel address, then the server's
        // webUrl. With none of these, a backup-only server continues with an empty address and any
        // other server returns without opening anything.
        val first = via ?: pair.panelAddress(s) ?: s.webUrl ?: if (bsOnly) "" else return
        // Only a short absolute path of plain URL characters, never climbing up.
        val clean = path?.takeIf { p ->
            p.startsWith("/") && p.length < 200 &&
                p.all { ch -> ch.isLetterOrDigit() || ch in "/-_.~?=&#%" } && !p.contains("..")
        } ?: ""
        if (!platform.webTabs.available) {
            if (first.isBlank()) say("Couldn't find ${s.name}'s panel address.", true)
            else openUrl(first.trimEnd('/') + clean, true)
            return
        }
        if (bsOnly) {
            scope.launch { openPanelTarget(s, clean, via) }
            return
        }
        // A new tab takes the server's spare if its session has not failed. When the server
        // already has panelMax panels, its first listed panel closes, and a new spare is warmed to
        // replace the one used.
        if (!wide && newTab && !spare) {
            spares.remove(s.id)?.let { t ->
                if (t.session?.failed == false) {
                    val mine = panels.filter { it.serverId == s.id }
                    if (mine.size >= panelMax) closePanel(mine.first())
                    showPanel(t)
                    // The place is recorded only when the session accepts the navigation.
                    if (clean.isNotEmpty() && t.session?.go(clean) == true) t.place = placeOf(clean)
                    warmSpare(s)
                    return
                }
                // A failed spare is closed, ignoring errors, and the code falls through to the
                // next option.
                runCatching { t.session?.close() }
            }
        }
        // An existing panel is reused only for a plain open: no via address, no new tab and no
        // spare. If that panel's session has failed, it is closed and a fresh one opens.
        if (!wide && via == null && !newTab && !spare) {
            panelOf(s.id)?.let { t ->
                if (t.session?.failed == false) {
                    showPanel(t)
                    if (clean.isNotEmpty() && t.session?.go(clean) == true) t.place = placeOf(clean)
                    return
                }
                closePanel(t)
            }
        }
        scope.launch { openFreshPanel(s, spare, via, first, clean, show) }
    }

    /**
     * Opens a new panel for [s]: asks the server for a panel session at [first] (the direct [via]
     * address when one was given), then opens the panel page in the app with that session, as the
     * server's spare when [spare] is set. [clean] is the page path inside the panel.
     */
    private suspend fun openFreshPanel(s: Server, spare: Boolean, via: String?, first: String, clean: String, show: Boolean) {
        val po = withContext(platform.io) { openPanelOpened(s, via ?: first) }
        val session = (po.result as? AppResult.Ok)?.value
        if (session == null) {
            if (!spare) say(po.problem ?: "Couldn't open ${s.name}'s panel.", true)
            return
        }
        val address = (po.address ?: first).trimEnd('/')
        val opened = openWeb(s, address + clean.ifEmpty { "/" }, s.name, WebPolicy.sessionScript(session.token),
            panel = true, spare = spare, show = show)
        if (opened && clean.isNotEmpty()) {
            (if (spare) spares[s.id] else panels.lastOrNull { it.serverId == s.id })?.place = placeOf(clean)
        }
    }

    /** Asks OVH for the server's console address, then opens it. */
    private suspend fun openOvhConsole(s: Server, inBrowser: Boolean?, acc: ProviderAccount, keys: OvhKeys, pr: Provider) {
        val url = try {
            withContext(platform.io) { Ovh.consoleUrl(platform.crypto, platform.http, acc.endpoint, keys, pr.serviceName!!) }
        } catch (f: Ovh.Failure) {
            say("OVH didn't give a console for ${s.name} (${f.code}).", true); return
        } catch (e: Exception) {
            say("OVH didn't answer, so the console for ${s.name} can't open.", true); return
        }
        openConsoleUrl(s, url, inBrowser)
    }

    fun hasConsole(s: Server): Boolean = when (s.provider.type) {
        ProviderType.OVH -> !s.provider.serviceName.isNullOrBlank()
        ProviderType.NONE -> false
        else -> !(s.provider.consoleUrl ?: s.provider.clientAreaUrl).isNullOrBlank()
    }

    /** A web tab unless the browser is asked for, or set as the default; the system browser otherwise. */
    internal fun openConsoleUrl(s: Server, url: String, inBrowser: Boolean?) {
        // If inBrowser is true, the system browser is used. If it is false, a web tab is used. If
        // it is null, the consoleIn setting decides. When the web tab cannot open, the system
        // browser is used as well.
        if (inBrowser != true && (inBrowser == false || settings.consoleIn != "browser") &&
            openWebTab(url, "${s.name} console", owner = s.id, force = true)
        ) return
        openSystem(url, false)
    }

    fun console(s: Server, inBrowser: Boolean? = null) {
        val pr = s.provider
        if (pr.type != ProviderType.OVH) {
            (pr.consoleUrl?.takeIf { it.isNotBlank() } ?: pr.clientAreaUrl)?.let { openConsoleUrl(s, it, inBrowser) }
            return
        }
        // An OVH console needs both the account and its decoded keys before the coroutine can open
        // it.
        val acc = accounts.firstOrNull { it.id == pr.accountId }
        val keys = acc?.let { keysOf(it) }
        if (acc != null && keys != null) {
            scope.launch { openOvhConsole(s, inBrowser, acc, keys, pr) }
            return
        }
        say("Add your OVH key in Settings first.", true)
    }

    private fun secretGet(key: String): String? = companyKeys.get(key)

    /**
     * Returns false and reports the secrets status when the store refuses the value, so callers
     * can stop before changing anything else.
     */
    private fun secretPut(key: String, label: String, value: String): Boolean {
        if (companyKeys.save(key, value)) {
            secretsRev++
            return true
        }
        say(LibreVaultNeeded.line(secrets.status), true)
        return false
    }

    private fun secretDelete(key: String) {
        companyKeys.remove(key)
        secretsRev++
    }

    /**
     * Returns null when the key is missing or its JSON does not decode.
     */
    fun keysOf(a: ProviderAccount): OvhKeys? = try {
        secretGet(a.secretKey)?.let { appJson.decodeFromString(OvhKeys.serializer(), it) }
    } catch (e: Exception) { null }

    fun keysLocked(a: ProviderAccount): Boolean = secrets.status == SecretsStatus.LOCKED

    /** Save or update a provider account. OVH keys are stored with the endpoint pinned from
     * the account row. */
    fun saveAccount(a: ProviderAccount, keys: OvhKeys?) {
        // The endpoint always comes from the account row, overriding whatever the keys carried.
        val k = if (keys != null && a.type == ProviderType.OVH) keys.copy(endpoint = a.endpoint) else keys
        // If the keys fail to save, the account list and the file stay untouched.
        if (k != null && !secretPut(a.secretKey, "${a.name} API keys", appJson.encodeToString(OvhKeys.serializer(), k))) return
        // Mirror OVH keys to the shared marker too.
        if (k != null && a.type == ProviderType.OVH && a.id != "shared") {
            if (companyKeys.saveShared("ovh:shared", appJson.encodeToString(OvhKeys.serializer(), k))) secretsRev++
        }
        // Inserts or updates by id, so saving twice never duplicates an account.
        val i = accounts.indexOfFirst { it.id == a.id }
        if (i >= 0) accounts[i] = a else accounts.add(a)
        save()
    }

    fun deleteAccount(a: ProviderAccount) {
        secretDelete(a.secretKey)
        // Deleting any OVH account also clears the shared OVH marker.
        if (a.type == ProviderType.OVH) secretDelete("ovh:shared")
        accounts.removeAll { it.id == a.id }
        // A server that used it cannot check live anymore.
        servers.indices.forEach { i -> if (servers[i].provider.accountId == a.id) servers[i] = servers[i].copy(provider = servers[i].provider.copy(accountId = null)) }
        save()
    }

    /** One key check for all servers on the account. */
    fun checkAccount(a: ProviderAccount) {
        val keys = keysOf(a)
        // Old results are cleared before any early return, so a failed check never leaves stale
        // rows behind.
        checkResults.clear()
        if (keys == null) { say("Save the three codes first.", error = true); return }
        // Only OVH servers on this account with a service name can be checked.
        val mine = servers.filter { it.provider.type == ProviderType.OVH && it.provider.accountId == a.id && !it.provider.serviceName.isNullOrBlank() }
        if (mine.isEmpty()) { say("No server uses this account yet."); return }
        // The checking flag is set before the coroutine starts.
        checking = true
        scope.launch {
            checkAccount(mine, a, keys)
        }
    }

    /** Whether the older machine's OVH console keys can be read. */
    fun legacyAvailable(): Boolean {
        // Any exception while reading counts as unavailable.
        return try { platform.legacy.ovhConsoleKeys() != null } catch (e: Exception) { false }
    }

    /** Everything this machine can already log into, from its SSH config. */
    fun sshCandidates(): List<SshCandidate> = SshConfig.candidates(hosts)

    /** Already known as a server, by alias or by a login name. */
    fun alreadyAdded(c: SshCandidate): Boolean =
        servers.any { s -> s.sshAlias == c.alias || s.sshNames.any { it.name == c.alias } }

    /** Turns an SSH alias into a readable name: its parts, split on '-' and '_', joined by spaces. */
    fun prettyName(alias: String): String =
        alias.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }

    /**
     * The actions on the server library and the settings. Reads go straight to
     * [library]/[settings]; async work runs on the scope this class was built with.
     */
    /**
     * Turns each chosen SSH candidate into a new server and appends it to the list. Naming, icon
     * and provider come from a preset matched by the candidate's alias when one exists. The user
     * defaults to "root". After the loop it marks onboarding done, saves, returns to the home
     * screen, reports the count and refreshes.
     */
    fun importCandidates(chosen: List<SshCandidate>, withLegacyKey: Boolean) {
        // Starts as the first existing OVH account. It is replaced by the new account when legacy
        // console keys load and are saved, so every OVH server imported in this call links to it.
        var ovhId: String? = accounts.firstOrNull { it.type == ProviderType.OVH }?.id
        if (withLegacyKey) {
            // Any failure reading legacy keys counts as having none, so no account is created and
            // import continues.
            val keys = try { platform.legacy.ovhConsoleKeys() } catch (e: Exception) { null }
            if (keys != null) {
                val acct = ProviderAccount(newId(), "OVH", ProviderType.OVH, "eu")
                saveAccount(acct, keys).also {
                    if (accounts.any { it.id == acct.id }) ovhId = acct.id
                }
            }
        }
        chosen.forEach { cand ->
            val p = Seed.preset(cand.alias)
            val provider = (p?.provider ?: Provider()).let {
                // OVH servers link to the OVH account, if there is one.
                if (it.type == ProviderType.OVH) it.copy(accountId = ovhId) else it
            }
            servers.add(Server(
                id = newId(),
                name = p?.name ?: prettyName(cand.alias),
                icon = p?.icon ?: "server",
                host = cand.host.address, sshUser = cand.host.user ?: "root", sshPort = cand.host.sshPort,
                sshAlias = cand.alias,
                // The candidate's unlock host, if it has one.
                unlock = cand.unlock?.let {
                    Unlock(
                        alias = it.primary, host = it.address,
                        port = it.sshPort, user = it.user ?: "root",
                    )
                },
                provider = provider,
            ))
        }
        // Settings change before save() so that the firstRunDone flag is part of what is persisted.
        settings = settings.copy(firstRunDone = true)
        save()
        screen = Screen.Home
        // One server gives "Added 1 server."; three give "Added 3 servers."; an empty choice gives
        // "Added 0 servers."
        say(if (chosen.size == 1) "Added 1 server." else "Added ${chosen.size} servers.")
        refresh()
    }

    /**
     * Marks onboarding done and persists it without adding any servers.
     */
    fun skipWelcome() { settings = settings.copy(firstRunDone = true); save() }

    /**
     * Replace the user's settings wholesale with [s] and persist it.
     */
    fun updateSettings(s: Settings) { settings = s; save() }

    /** Apply [f] to the current settings under the settings lock, and persist the result. */
    fun editSettings(f: (Settings) -> Settings) {
        // Only callers going through editSettings share this lock, which keeps their
        // read-modify-write steps from interleaving; direct updateSettings calls do not take it.
        synchronized(settingsLock) {
            updateSettings(f(settings))
        }
    }

    /**
     * Open or close one server's details section, by id.
     */
    fun setDetailsOpen(serverId: String, open: Boolean) {
        val s = settings
        val base = settings.detailsOpen.filter { it != serverId }
        updateSettings(s.copy(detailsOpen = base + if (open) listOf(serverId) else emptyList()))
    }

    /** Set the display scale to [z], clamped to 0.8..2 and rounded to a 0.05 step. */
    fun setZoom(z: Float) {
        // Clamp, scale by 20, round, divide by 20. For example 1.23 gives 24.6, rounds to 25, and
        // ends as 1.25. An input of 3 clamps to 2, and 0.5 clamps to 0.8.
        val v = kotlin.math.round(z.coerceIn(0.8f, 2f) * 20) / 20f
        // Persist only a real change.
        if (v != settings.uiScale) updateSettings(settings.copy(uiScale = v))
    }

    /** Change the display scale relative to the current one. */
    fun zoom(delta: Float) = setZoom(settings.uiScale + delta)

    // Portability. The library rides in the file; the providers' saved keys ride only when the
    // user asked for them.
    fun exportTo(path: String, withSecrets: Boolean, passphrase: String) {
        try {
            // Maps each account's secretKey to its stored secret, dropping accounts with nothing
            // stored. When secrets were not requested the map is null, so the export carries no
            // keys.
            val keys = if (withSecrets) accounts.mapNotNull { a -> secretGet(a.secretKey)?.let { a.secretKey to it } }.toMap() else null
            platform.files.write(path, Transfer.export(platform.crypto, library, keys, passphrase))
            say("Saved to " + platform.files.label(path))
        } catch (e: Exception) { say("Couldn't export: ${e.message}", true) }
    }

    /**
     * Reports the error and returns null, so callers must treat null as nothing to import.
     */
    fun readExport(path: String): Transfer.Parsed? = try {
        Transfer.parse(platform.files.read(path))
    } catch (e: Exception) {
        say(e.message ?: "Couldn't read that file", true); null
    }

    fun importFrom(parsed: Transfer.Parsed, passphrase: String?) {
        try {
            // Secrets are opened only when the file has them and a non-empty passphrase was given;
            // otherwise the import goes ahead with no keys.
            val keys = if (parsed.hasSecrets && !passphrase.isNullOrEmpty())
                Transfer.openSecrets(platform.crypto, parsed, passphrase)
            else emptyMap()
            // Both lists are cleared and refilled from the merge of the current library with the
            // file, so their contents follow whatever the merge returns.
            val merged = Transfer.merge(library, parsed.file)
            servers.clear(); servers.addAll(merged.servers)
            accounts.clear(); accounts.addAll(merged.accounts)
            // Each secret is stored under the id it carried in the file's secret map.
            for ((id, secret) in keys) secretPut(id, "Provider API keys", secret)
            settings = settings.copy(firstRunDone = true)
            save(); refresh()
            // The count shown is the number of servers in the file, not the size of the merged
            // list.
            say("Imported ${parsed.file.servers.size} servers" + if (keys.isNotEmpty()) " and the saved keys." else ".")
        } catch (e: Exception) { say(e.message ?: "Couldn't import", true) }
    }

    private class Redo(
        var tries: Int = 0,
        var at: Long = 0L,
        var running: Boolean = false,
        var netUp: Boolean = false,
    )

    class Spot(
        val screen: Screen,
        val opened: String?,
        val selected: String?,
        val section: ServerSection,
        // The server-detail tab open when you left, or null for the default.
        val extTab: String? = null,
    ) {
        /**
         * Compares all five fields, including extTab, one by one; this check is needed because
         * Spot is a plain class, where == would only test whether two values are the same
         * instance.
         */
        fun same(o: Spot) =
            screen == o.screen && opened == o.opened && selected == o.selected &&
                section == o.section && extTab == o.extTab
    }

    // A certificate the web view met: asks the user, marking it as changed when
    // the origin already has a pinned fingerprint.
    private fun askCert(s: Server, origin: String, fp: String) {
        // When both maps pin the same origin, the entry from paired wins because the right-hand
        // map overwrites. For example, {a→x} plus {a→y} gives {a→y}.
        val pins = s.webPins + (s.paired?.pins ?: emptyMap())
        // Changed is true whenever the origin has any pin, even one equal to fp.
        certAsk = CertAsk(s.id, origin, fp, pins[origin] != null)
    }

    // A panel page navigated: name the tab after the page and remember its path.
    private fun webPageChanged(tab: TermTab?, panel: Boolean, url: String, u: String) {
        // Null tabs and non-panel tabs return with nothing updated.
        val t = tab?.takeIf { panel } ?: return
        val pth = ("/" + u.substringAfter("://").substringAfter('/', ""))
            .takeIf { !it.contains("/lp/app/v1/") }
        if (pth != null) {
            val named = placeOf(pth)
            t.place = named
            // The last segment, stripped of query, fragment and trailing slashes, is tested:
            // "/x/42/?a" yields "42".
            if (idLike(pth.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/'))) {
                // The late result replaces the name only if no later navigation has changed place
                // since.
                headingName(t) { n -> if (t.place == named) t.place = n }
            }
        }
        // Runs even for skipped paths, but only when panelPath returns non-null.
        WebPolicy.panelPath(url, u)?.let { t.lastPath = it }
    }

    // Plain web tabs take the page title, cut to 80 characters.
    private fun webTitleChanged(panel: Boolean, backup: Boolean, tab: TermTab?, t: String) {
        if (!panel && !backup) {
            val h = tab ?: return
            // A blank title keeps the previous one.
            if (t.isNotBlank()) h.title = t.take(80)
        }
    }

    // A phone run ended: mark the tab, flag it unseen if it isn't the one shown.
    private fun phoneRunExited(tab: TermTab, s: Server, title: String, onDone: (Int) -> Unit, code: Int) {
        tab.ended = true
        tab.status = if (code == 0) TabStatus.OK else TabStatus.FAILED
        val away = termPage !== tab
        if (away) tab.unseen = true
        // onDone runs in a new coroutine on scope, after the tab's fields are already set.
        scope.launch { onDone(code) }
    }

    /**
     * Uses the root locale so the result does not depend on the device language; only the first
     * character changes.
     */
    private fun titleWord(it: String): CharSequence = it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
}
