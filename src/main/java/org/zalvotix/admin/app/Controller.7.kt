/*
 * Keeps the admin app's shared state in one place: the server and account lists, per-server SSH
 * mode and notes, key-wait and busy flags, and poll gates. All of them are snapshot collections or
 * Compose state, so the UI recomposes when they change. Flags such as the welcome and terms gates
 * are worked out from settings and the server list each time they are read. Settings changes go
 * through copy-and-replace followed by a save. Each feature hub gets the same list and map
 * instances, and most hubs are built only when first touched, so every hub sees the same edits.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.api.EditionDefaults
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.PublicDns
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.PollGate
import org.zalvotix.admin.status.SshMode

/**
 * Holds the model + a snapshot of persistence.
 */
class Controller(
    private val platform: Platform,
    val pair: PairHub,
    private val servers: SnapshotStateList<Server>,
    private val accounts: SnapshotStateList<ProviderAccount>,
    private val sshMode: SnapshotStateMap<String, SshMode>, // per-server SSH mode
    private val sshNote: SnapshotStateMap<String, String>,  // per-server status note
    /** Per server: whether its locked key waits for the vault to open before signing in. */
    val keyWaitsVault: SnapshotStateMap<String, Boolean>,
    /** Per server: whether a key operation is running. */
    val keyBusy: SnapshotStateMap<String, Boolean>,
    /** Per-server poll gates. */
    internal val gates: HashMap<String, PollGate>,
    /** The live retry wait, in milliseconds. */
    var retryDelayMs: Long = org.zalvotix.admin.status.SshRun.RETRY_DELAY_MS,
    /** Brings the window to the front. */
    var bringToFront: (() -> Unit)? = null,
) {
    /**
     * A server with no entry in either map counts as not waiting, because a missing keyWaitsVault
     * entry is null and null is not true.
     */
    fun signInWaitsVault(id: String): Boolean =
        sshMode[id] == SshMode.KEY_LOCKED && keyWaitsVault[id] == true

    /** Whether the server's SSH note reports it as unreachable. */
    fun sshNoteIsReach(id: String): Boolean =
        sshNote[id]?.startsWith("Can't reach") ?: false

    /** Last address logged per server, so its source line only repeats when that changes. */
    private val sshAddressLogged = HashMap<String, String>()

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

    // Feature sub-domains, each created on first use.
    val enroll: EnrollHub by lazy { EnrollHub(platform) }
    val bank: BankHub by lazy { BankHub(platform) }
    /**
     * Lazy hubs take their dependencies when first read, so a hub that reads another during
     * construction also builds that one.
     */
    val appKeys: AppKeysHub by lazy { AppKeysHub(servers, platform, accounts, library) }
    val keyRec: KeyReconcile by lazy { KeyReconcile(servers, platform, accounts, library) }
    val vaultChanges: VaultChangesHub by lazy { VaultChangesHub(platform, library) }
    val inviteWizard: InviteWizard by lazy { InviteWizard(platform, library, pair) }
    var reconcileOnOpen: Boolean = false
    val patrol: Patrol by lazy { Patrol(platform, library, accounts, pair) }
    /** The first-run auto-set-up hub. */
    val autoSetup: AutoSetupHub = AutoSetupHub(platform)
    val firstRun: FirstRunHub by lazy { FirstRunHub(platform, pair) }
    val firstPassword: FirstPasswordHub = FirstPasswordHub(platform)

    /** The member sign-in. */
    val sso: MemberSso = MemberSso(::library, platform, { memberVault })

    /** The member's vault. */
    val memberVault: MemberVaultHub = MemberVaultHub(platform, library, sso::variableName, sso::account)

    val checkSince: HashMap<String, Long> = HashMap()

    val dnsWanted: DnsWantedHub by lazy { DnsWantedHub(servers, platform, settings, accounts) }

    /** A fresh DNS lookup backed by the platform resolver and public DNS. */
    val worldDns: DnsLookup
        get() = DnsLookup(platform.dns, publicDns = PublicDns(platform.http))

    val notices: NoticesHub by lazy { NoticesHub(servers, platform, pair) }
    /** Background tasks on the servers. */
    val activity: TasksHub by lazy { TasksHub(servers, platform, settings, patrol) }
    /**
     * vaultJoin is declared further down; this works because both are lazy and resolve only after
     * the controller is fully built.
     */
    val serverMove: ServerMoveHub by lazy { ServerMoveHub(servers, platform, vaultJoin, library, settings) }
    val disk: DiskSpaceHub by lazy { DiskSpaceHub(servers, accounts, platform, pair, notices) }
    val tidy: TidyHub by lazy { TidyHub(servers, platform, pair, disk) }
    val diskGrow: DiskGrowHub by lazy { DiskGrowHub(platform, pair, servers, accounts, disk) }
    val hostCheck: HostCheckHub by lazy { HostCheckHub(servers, platform, pair) }
    val vaultMove: VaultMoveHub by lazy { VaultMoveHub(servers, platform, pair, library) }
    val vaultJoin: VaultJoinHub by lazy { VaultJoinHub(servers, platform) }
    val companies: CompanyDetect by lazy { CompanyDetect(servers, platform, settings, accounts) }
    val netOwners: NetOwners by lazy { NetOwners(servers, platform, pair, settings) }
    /** The server whose image-versions panel is open. */
    var versionsFor: String? by mutableStateOf(null)
    /** Whether key names are revealed. */
    var keysReveal: Boolean by mutableStateOf(false)
    val networks: NetworksHub by lazy { NetworksHub(servers, platform) }
    val partners: PartnersHub by lazy { PartnersHub(servers, settings, companies, NetOwners(servers, platform, pair, settings), accounts, dnsWanted) }
    val pcImport: PcImportHub by lazy { PcImportHub(servers, pair, partners, library) }
    val sshNames: SshNamesHub by lazy { SshNamesHub(servers, settings, library) }
    val users: UsersHub by lazy { UsersHub(username, servers, pair) }
    val sudo: SudoHub by lazy { SudoHub(servers, pair) }
    val caps: CapsHub by lazy { CapsHub(servers, library) }
    /**
     * Takes caps as a property reference, so caps is only built when health actually asks for it.
     */
    val health: HealthHub by lazy { HealthHub(servers, settings, ::caps) }

    /** The dashboard item being edited. */
    var dashEditing: String? by mutableStateOf(null)
    val peopleHub: PeopleHub by lazy { PeopleHub(username, identity, accounts, dnsWanted, ::pcImport) }
    val sshRefresh: SshRefreshHub by lazy { SshRefreshHub(servers, pair, settings, sshMode) }
    /**
     * Receives appKeys both as a value, which builds it at once, and as a reference that is read
     * later.
     */
    val keyRefresh: KeyRefreshHub by lazy { KeyRefreshHub(servers, pair, appKeys, settings, notices, ::appKeys) }
    val blocks: BlocksHub by lazy { BlocksHub(settings, servers) }
    val updateAll: UpdateAllHub by lazy { UpdateAllHub() }
    val weekly: WeeklyHub by lazy { WeeklyHub(servers, pair, notices, activity, Patrol(platform, library, accounts, pair)) }
    /** Per-server app changelogs. */
    val apps: AppHub by lazy { AppHub(servers, platform, ::appKeys, library) }
    val security: SecurityHub by lazy { SecurityHub(servers, platform, ::caps, ::appKeys, pair, notices) }
    val revoke: RevokeHub by lazy { RevokeHub(servers, platform, sudo, users, ::appKeys) }
    val backupServers: BackupServerHub by lazy { BackupServerHub(servers, platform, vaultJoin, library, keyRec) }
    /** Device keys. */
    val deviceKeys: DeviceKeyHub = DeviceKeyHub(platform)
    val backupPanel: BackupPanel by lazy { BackupPanel(servers, platform, notices, AutoSetupHub(platform)) }
    val storageBoxes: StorageBoxHub by lazy { StorageBoxHub(servers, platform, library) }
    val hzBackups: LibreBackupHetznerHub by lazy { LibreBackupHetznerHub(servers, platform, storageBoxes, accounts, ::appKeys, backupServers, library) }
    /**
     * Several dependencies are passed as references (::patrol, ::appKeys), which delays building
     * them until this hub uses them.
     */
    val backupLink: BackupLinkHub by lazy { BackupLinkHub(servers, platform, library, keyRec, ::patrol, notices, accounts, ::appKeys, activity) }
    val mailRelay: MailRelayHub by lazy { MailRelayHub(servers, partners, platform, library, ::patrol, notices) }
    val backupSetup: BackupSetupHub by lazy { BackupSetupHub(servers, platform, backupServers, storageBoxes, ::hzBackups, keyRec, library, ::patrol) }
    val backupKeys: BackupKeysHub by lazy { BackupKeysHub(username, servers, platform, library) }
    val serverRestore: ServerRestoreHub by lazy { ServerRestoreHub(servers, vaultMove, ::hzBackups, storageBoxes, platform, library, activity) }
    /**
     * backupAccess is passed as a reference even though it is declared later, so it is resolved
     * only when first called.
     */
    val backupLinks: BackupLinksRun by lazy { BackupLinksRun(servers, platform, ::patrol, ::backupAccess, notices, activity) }
    val tools: ServerToolsHub by lazy { ServerToolsHub(servers, platform, backupServers, sudo, disk, revoke, health, updateAll, library, activity, ::apps) }
    val backupAccess: BackupAccessHub by lazy { BackupAccessHub(servers, platform, keyRec) }
    val relay: RelayHub by lazy { RelayHub(servers, partners, notices, netOwners, identity, ::patrol) }
    val offsite: OffsiteHub by lazy { OffsiteHub(servers, platform, storageBoxes, offsiteSets, backupServers, library) }
    /**
     * Gets the appKeys value directly, so building connect also builds appKeys.
     */
    val connect: ConnectHub by lazy { ConnectHub(servers, accounts, platform, appKeys, library, settings, disk) }
}
