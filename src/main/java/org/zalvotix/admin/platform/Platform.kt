package org.zalvotix.admin.platform

import kotlinx.coroutines.CoroutineDispatcher
import org.zalvotix.admin.domains.DnsNet
import org.zalvotix.admin.hetzner.HetznerSignIn
import org.zalvotix.admin.ovh.OvhSignIn

/**
 * Everything the shared code needs from the host, bundled behind one instance.
 *
 * * [io] — coroutine dispatcher for blocking IO.
 * * Optional services default to no-op implementations.
 */
class Platform(
    val crypto: Crypto,
    val http: Http,
    val net: Net,
    val secrets: SecretStore,
    val storage: Storage,
    val sshConfig: SshConfigReader,
    val launcher: Launcher,
    val files: Files,
    val legacy: LegacyKeys,
    val io: CoroutineDispatcher,
    val local: Local,
    val notifier: Notifier,
    val now: () -> Long = { 0L },
    val terminals: Terminals = NoTerminals,
    val serverSecrets: ServerSecrets = NoServerSecrets,
    /** Cache; in-memory by default. */
    val cache: Cache = MemoryCache(),
    /** Device locale tag (e.g. `en_GB`). */
    val locale: String = "en_GB",
    /** Blocks the calling thread for the given number of milliseconds; no-op by default. */
    val sleep: (Long) -> Unit = {},
    /** DNS-provider network access. */
    val dns: DnsNet = org.zalvotix.admin.domains.NoDns,
    /** Opens a URL in an in-app browser tab. */
    val webTabs: WebTabs = NoWebTabs,
    /** OVH sign-in. */
    val ovhSignIn: OvhSignIn = org.zalvotix.admin.ovh.NoOvhSignIn,
    /** Hetzner sign-in. */
    val hetznerSignIn: HetznerSignIn = org.zalvotix.admin.hetzner.NoHetznerSignIn,
    /** AlphaVPS sign-in windows. */
    val alphaVpsWindows: org.zalvotix.admin.alphavps.AlphaVpsWindows = org.zalvotix.admin.alphavps.NoAlphaVpsWindows,
    val device: Device = Device(),
    /** SSH access; null when the host provides none. */
    val ssh: SshAccess? = null,
    /** Keeps SSH usable in the background; no-op by default. */
    val keepAlive: KeepAlive = NoKeepAlive,
    /** Push registration and pending requests; no-op by default. */
    val push: PushControl = NoPush,
    /** App-logins control; no-op by default. */
    val appLogins: AppLoginControl = NoAppLogins,
    /** In-app updates; no-op by default. */
    val updates: AppUpdates = NoUpdates,
    /** Runtime permissions (see [PermissionsControl]); no-op by default. */
    val permissions: PermissionsControl = NoPermissions,
    /**
     * Text-entry helpers: [QrScanner] scans text from the camera and [TextPicker] picks text.
     * Both can be replaced after construction.
     */
    var qr: QrScanner = NoQr,
    var textPicker: TextPicker = NoTextPicker,
    /** Schedules a wake-up at [epochMillis]; no-op by default. */
    val wakeAt: (epochMillis: Long) -> Unit = {},
    /** Network engine; [NoNetEngine] by default. */
    val networks: NetEngine = NoNetEngine,
    /** App installer; [NoAppInstaller] by default. */
    val installer: AppInstaller = NoAppInstaller,
    /** Sink for diagnostic event lines; no-op by default. */
    val log: (String) -> Unit = {},
    /** Main/UI dispatcher. Null = [uiDispatcher] falls back to [io]. */
    val ui: CoroutineDispatcher? = null,
    /** Background self-update watcher; null when the host provides none. */
    val selfUpdate: org.zalvotix.admin.update.UpdateWatcher? = null,
) {
    /** [ui], falling back to [io] when the host leaves it null. */
    val uiDispatcher: CoroutineDispatcher get() = ui ?: io
}
