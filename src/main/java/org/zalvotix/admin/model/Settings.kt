package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.health.PlainBaseline
import org.zalvotix.admin.vpn.VpnDevice

/**
 * The app's persisted settings, stored in the [Library] next to the servers.
 * Immutable: change it with copy(...) and Controller.updateSettings.
 * Every field has a default, so missing keys decode to these values.
 * Ids of servers, devices and domains are kept in lists of strings; keys made of
 * several parts are written "serverId:stepId".
 */
@Serializable
data class Settings(
    // ── onboarding ──────────────────────────────────────────────────────────────
    val firstRunDone: Boolean = false,
    val introDone: Boolean = false,
    /** 1 once the current terms were accepted; 0 never accepted. */
    val termsAccepted: Int = 0,
    val libreVpnSkipped: Boolean = false,
    val vaultAutoSetup: Boolean = true,
    val lpCliBring: Boolean = false,

    // ── checks and notifications ────────────────────────────────────────────────
    val statusChecks: Boolean = true,
    /** Seconds between status checks (read clamped to 10..3600). */
    val statusInterval: Int = 60,
    val notifications: Boolean = true,
    /** "host:port" the get-back-in look tries to tell whether the internet answers. */
    val internetCheck: List<String> = listOf("1.1.1.1:443", "9.9.9.9:443"),
    /** AlertKind keys the user turned off. */
    val notifyOff: List<String> = emptyList(),
    /** Server ids whose alerts are off. */
    val alertsOff: List<String> = emptyList(),
    /** Checks paused until this time (ms), 0 = not paused. */
    val pauseUntil: Long = 0,
    val pauseHeld: Int = 0,
    val pauseServer: String? = null,
    /** Per server: notice ids already cleared. */
    val noticeClears: Map<String, List<String>> = emptyMap(),
    val localNotices: List<LocalNotice> = emptyList(),
    /** Per server: encoded health episodes ("id=time"). */
    val healthEpisodes: Map<String, List<String>> = emptyMap(),
    /** Per server: what was down at the last look. */
    val healthDown: Map<String, List<String>> = emptyMap(),
    /** Per server: the security alerts already seen, sorted. */
    val securitySeen: Map<String, List<String>> = emptyMap(),
    /** "serverId:appId" to the time the app was first seen. */
    val appFirstSeen: Map<String, Long> = emptyMap(),
    val plainBaselines: Map<String, PlainBaseline> = emptyMap(),
    val manualBlocks: List<ManualBlock> = emptyList(),
    /** Server ids whose health / security card is open. */
    val healthOpen: List<String> = emptyList(),
    val securityOpen: List<String> = emptyList(),
    /** Offer key to the time it stays snoozed until. */
    val offerSnoozed: Map<String, Long> = emptyMap(),
    /** Server id to the time the disk-password prompt was put off. */
    val diskPromptLater: Map<String, Long> = emptyMap(),
    /** "serverId:itemId" of disk items already noted as switched by itself. */
    val diskAutoNoted: List<String> = emptyList(),

    // ── setup steps ─────────────────────────────────────────────────────────────
    /** Step-mode key to a StepMode name. */
    val stepModes: Map<String, String> = emptyMap(),
    /** Choices made in setup steps, by key. */
    val stepChoices: Map<String, String> = emptyMap(),
    /** "serverId:stepId" of skipped setup steps. */
    val setupSkipped: List<String> = emptyList(),
    val setupDraft: SetupDraft? = null,
    val wizardResume: WizardResume? = null,
    val processes: List<ProcessSave> = emptyList(),
    val serverMoves: List<ServerMove> = emptyList(),
    val resizeOrders: List<ResizeOrder> = emptyList(),
    /** Things the user chose to leave alone ("domain:x", "device:id", "cost:key"). */
    val leftAlone: List<String> = emptyList(),
    /** Server ids no longer linked to their hosting company. */
    val hostingUnlinked: List<String> = emptyList(),
    /** Server ids last reached over the private network. */
    val sshPrivateLast: List<String> = emptyList(),
    val vaultForgetPending: List<String> = emptyList(),
    /** Server ids whose link banner was closed. */
    val linkBannerOff: List<String> = emptyList(),

    // ── keys and devices ────────────────────────────────────────────────────────
    val keys: List<KeyRecord> = emptyList(),
    val keyFacts: Map<String, ServerKeyFacts> = emptyMap(),
    val keyHistory: List<KeyHistory> = emptyList(),
    /** Key age in days after which a refresh is due. */
    val keyRefreshDays: Int = 90,
    val enrolled: List<EnrolledDevice> = emptyList(),
    val pendingCleanups: List<PendingCleanup> = emptyList(),
    val vpnDevices: List<VpnDevice> = emptyList(),
    val vpnPeers: Map<String, List<VpnPeer>> = emptyMap(),
    val vpnLog: List<String> = emptyList(),
    val accountLog: List<String> = emptyList(),
    val sshAgent: String = "system",

    // ── companies and domains ───────────────────────────────────────────────────
    val providerIds: List<String> = emptyList(),
    val providerLabels: Map<String, String> = emptyMap(),
    /** Company ids with two-step sign-in ticked on. */
    val companyTwoStep: List<String> = emptyList(),
    val namecheapSandbox: Boolean = false,
    /** Id of the server that carries Namecheap API calls, if one is picked. */
    val namecheapVia: String? = null,
    val previewProviders: Boolean = false,
    val domains: List<ManagedDomain> = emptyList(),
    /** Domain to server id. */
    val domainServers: Map<String, String> = emptyMap(),
    /** Domains whose server link was only guessed. */
    val domainGuessed: List<String> = emptyList(),
    val domainPurpose: Map<String, String> = emptyMap(),
    val domainOrders: List<DomainOrder> = emptyList(),
    val domainPlans: List<DomainPlan> = emptyList(),
    /** Our own records per domain. */
    val dnsOwn: Map<String, List<RRset>> = emptyMap(),
    /** "domain|group" items accepted as they are. */
    val acceptedItems: List<String> = emptyList(),
    /** "homeId:relayId" mail links. */
    val mailLinks: List<String> = emptyList(),
    val costs: List<CostEntry> = emptyList(),
    /** Cost ids already reminded. */
    val costReminded: List<String> = emptyList(),
    /** Version of the ServerScope migration last run. */
    val scopeVersion: Int = 0,

    // ── where things open ───────────────────────────────────────────────────────
    val terminal: String = "auto",
    val browser: String = "auto",
    val terminalIn: String = "tabs",
    val consoleIn: String = "tabs",
    val webIn: String = "tabs",
    val helpIn: String = "tabs",
    val webStrip: Boolean = true,
    val inspectPages: Boolean = false,

    // ── screens ─────────────────────────────────────────────────────────────────
    val lastServer: String? = null,
    val recent: List<RecentOpen> = emptyList(),
    val detailsOpen: List<String> = emptyList(),
    val groupBy: String = "role",
    val startDashboard: String? = null,
    val dashboardAtStart: Boolean = false,
    val dashboardStartAsked: Boolean = false,
    val dashOrder: List<String> = emptyList(),
    val dashCols: Map<String, Int> = emptyMap(),

    // ── look ────────────────────────────────────────────────────────────────────
    val uiScale: Float = 1f,
    val themePreset: String = "night-glass",
    val themeAccent: String? = null,
    /** Whose colours a server wears: "server" or "app". */
    val serverColours: String = "server",
    /** "none", "still" or "animated". */
    val background: String = "none",
    val calmBackground: Boolean = false,
    val startupAnimation: Boolean = true,
    val startupAnimationSet: Boolean = false,
    val portalChosen: Boolean = false,
    val portalShow: Boolean = true,
    val portalColors: String = "theme",
    val portalColor1: String? = null,
    val portalColor2: String? = null,
    val portalBlend: String = "",
    val portalSpeed: Float = 3f,
)
