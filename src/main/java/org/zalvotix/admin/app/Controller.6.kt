/*
 * Holds the server list and builds every hub, passing itself in, so the hubs reach the platform,
 * the servers and each other through this one object. Some hubs are built eagerly during
 * construction, and others are built lazily on first read. Dialogs, layout, terminal tabs and
 * per-server status live in Compose snapshot state, so any write here triggers recomposition of
 * the screens that read it. Opened links enter through openLink, which picks an installer path.
 * The host lookups map a provider id or server to the hub that drives it.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.Incoming
import org.zalvotix.admin.oneapp.IncomingLink
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockPanel

/**
 * Shared coordinator for the action surfaces: the servers, the hubs that act on them and the
 * dialog state.
 */
class Controller(
    private val p: Platform,
    val servers: SnapshotStateList<Server>,
) {
    /**
     * Eager hubs are built in declaration order while the Controller is still being initialised,
     * so a hub's constructor cannot yet see properties declared below it, such as devices or
     * status.
     */
    val selfHeal: SelfHealHub = SelfHealHub(this)

    val ovh: OvhHub = OvhHub(this)

    val hetznerKey: HetznerKeyHub = HetznerKeyHub(this)

    val contabo: ContaboHub = ContaboHub(this)

    val njalla: NjallaHub = NjallaHub(this)

    val hetzner: HetznerHub = HetznerHub(this)

    val upcloud: UpCloudHub = UpCloudHub(this)

    val alphavps: AlphaVpsHub = AlphaVpsHub(this)

    val wizard: Wizard = Wizard(this)

    val installer: Installer = Installer(this)

    val providers: ProviderHub = ProviderHub(this)

    val checklist: Checklist = Checklist(this)

    val pair: PairHub = PairHub(this)

    /**
     * AccessHub is built on the first read of access, not during construction; Kotlin's default
     * lazy is synchronized, so it is built only once.
     */
    private val accessLazy = lazy { AccessHub(this) }
    val access: AccessHub get() = accessLazy.value

    private val dnsZoneLazy = lazy { DnsZoneHub(this) }
    val dnsZone: DnsZoneHub get() = dnsZoneLazy.value

    val diskUnlock: DiskUnlockHub = DiskUnlockHub(this)

    val keyHealth: KeyHealthHub = KeyHealthHub(this)

    private val vaultCopyLazy = lazy { VaultCopyHub(this) }
    val vaultCopy: VaultCopyHub get() = vaultCopyLazy.value

    private val appLoginDoorLazy = lazy { AppLoginDoor(this) }
    val appLoginDoor: AppLoginDoor get() = appLoginDoorLazy.value

    private val removalLazy = lazy { ServerRemovalHub(this) }
    val removal: ServerRemovalHub get() = removalLazy.value

    /** The last opened link, held as state until it's resolved. */
    private val incomingState = mutableStateOf<Incoming?>(null); var incoming: Incoming?
        get() = incomingState.value
        set(v) { incomingState.value = v }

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

    val devices: DevicesHub = DevicesHub(this)

    val ext: ExtHub = ExtHub(this)

    val safety: SafetyHub = SafetyHub(this)

    val costs: CostsHub = CostsHub(this)

    val setup: ServerSetup = ServerSetup(this)

    val keys: ManagedKeys = ManagedKeys(this)

    val recover: RecoveryHub = RecoveryHub(this)

    val recovery: ServerRecoveryHub = ServerRecoveryHub(this)

    val backIn: GetBackInHub = GetBackInHub(this)

    val appsGaveUp: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    val adopt: AdoptHub = AdoptHub(this)

    val domains: DomainsHub = DomainsHub(this)

    /** The open quick dialog, held as editable state. */
    private val quickDialogState = mutableStateOf<QuickDialog?>(null); var quickDialog: QuickDialog?
        get() = quickDialogState.value
        set(v) { quickDialogState.value = v }

    /** The restart dialog, held as editable state. */
    private val restartPanelState = mutableStateOf<RestartPanel?>(null); var restartPanel: RestartPanel?
        get() = restartPanelState.value
        set(v) { restartPanelState.value = v }

    // Restart timings, in milliseconds.
    var restartPollMs: Long = 180_000L
    /**
     * Restart timings: polls come every 3 minutes within a 10 minute wait, so three full polls fit
     * (600000 / 180000 ≈ 3.3). The vault patience is one hour and the grace is 30 seconds. All are
     * var, so they can be changed at runtime.
     */
    var restartWaitMs: Long = 600_000L
    var vaultPatienceMs: Long = 3_600_000L
    var restartGraceMs: Long = 30_000L

    /** Wide layout flag, held as editable state. */
    private val wideState = mutableStateOf(false); var wide: Boolean
        get() = wideState.value
        set(v) { wideState.value = v }

    /** The open terminal tabs. */
    val terminalTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    /**
     * This is the raw backing for activeTab. Writing it directly skips the setter's step that
     * clears the terminal page.
     */
    private val activeTabStateState = mutableStateOf<String?>(null); private var activeTabState: String?
        get() = activeTabStateState.value
        set(v) { activeTabStateState.value = v }
    /** The shown terminal tab. Showing one closes any open terminal page, since both share the
     *  same canvas. */
    var activeTab: String?
        get() = activeTabState
        set(v) { activeTabState = v; if (v != null) setTermPage(null) }

    /** The open unlock panel, held as editable state. */
    private val unlockPanelState = mutableStateOf<UnlockPanel?>(null); var unlockPanel: UnlockPanel?
        get() = unlockPanelState.value
        set(v) { unlockPanelState.value = v }

    // Unlock timings, in milliseconds.
    var unlockPollMs: Long = 180_000L
    /**
     * Unlock timings: a 3 minute poll inside a 10 minute wait, with 12 seconds before moving on to
     * the next disk.
     */
    var unlockWaitMs: Long = 600_000L
    var unlockNextDiskMs: Long = 12_000L

    // ── Per-server status ─────────────────────────────────────────────────────

    /** Each server's live status. */
    val status: SnapshotStateMap<String, ServerStatus> = mutableStateMapOf()

    /** Each server's login mode. */
    val sshMode: SnapshotStateMap<String, SshMode> = mutableStateMapOf()

    /** Servers whose host key didn't match the trusted one. */
    val hostKeyChanged: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** CPU samples per server, for the sparkline. */
    val cpuHistory: SnapshotStateMap<String, List<org.zalvotix.admin.status.CpuSample>> =
        mutableStateMapOf()

    /** Per server: the latest warning text for its card. */
    val sshNote: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** A filler that types vault secrets from this terminal session into a web page. Null
     *  unless the server secrets are held in LibreVault. */
    internal fun fillerFor(
        session: TerminalSession,
        quiet: (String) -> Boolean = { true },
    ): org.zalvotix.admin.web.WebFiller? {
        // Only the LibreVault store gets a filler, and every other secret store returns null here.
        if (p.serverSecrets !is LibreVaultSecrets) return null
        // The page the filler types into is this terminal session.
        val page = object : org.zalvotix.admin.web.FillPage {
            // Typed text goes straight to the session as terminal input.
            override fun type(text: String) = session.write(text)
        }
        // The lambdas are evaluated each time they are called. issuedTo and dependents recompute
        // the host set, so a later pairing counts. vault re-reads the store and yields null if it
        // is no longer LibreVault. The wall runs each piece of work inside quietly.
        return org.zalvotix.admin.web.WebFiller(
            vault = org.zalvotix.admin.web.SecretsFillVault(
                issuedTo = { ownServerHosts() },
                vault = { p.serverSecrets as? LibreVaultSecrets },
            ),
            page = page,
            wall = { work -> quietly { work() } },
            dependents = { ownServerHosts() },
            sent = { m -> p.log("web fill: $m") },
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

    /** Revision counter that Compose observes for secrets state. */
    private val secretsRevState = mutableStateOf(0); var secretsRev: Int
        get() = secretsRevState.value
        set(value) { secretsRevState.value = value }

    val vaultFacts: VaultFacts = VaultFacts()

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
    val privateNet: PrivateNet
        get() = privateNetLazy.value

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
}
