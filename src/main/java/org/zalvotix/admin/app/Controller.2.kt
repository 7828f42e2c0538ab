/*
 * Holds the admin app's observable state (servers, accounts, settings, intro stage) and decides
 * whether the LibreVPN and LibreVault gates block the app or a single step. Install and allowed
 * checks read the `resumed` counter, so views that call them see fresh answers after each resume.
 * The LibreVPN allowed probe is cached per `resumed` value. A step that calls `afterVpnGate` while
 * blocked is parked. `finishVpnGate`, reached by `skipLibreVpn` or `openWithoutVault`, then runs
 * it once with the step check bypassed.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.PortalPrefs

class Controller(
    val p: Platform,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + p.io + CoroutineExceptionHandler { _, e -> p.logs.add("async", e) }),
) {
    val servers = mutableStateListOf<Server>()
    val accounts = mutableStateListOf<ProviderAccount>()

    private var settingsState by mutableStateOf(Settings())
    var settings: Settings
        get() = settingsState
        set(v) {
            // Every assignment reapplies the look, even when the new settings equal the old ones.
            settingsState = v
            Look.setPortalChosen(v.portalChosen)
            Look.apply(v.themePreset, v.themeAccent, v.startupAnimation, PortalPrefs(
                v.portalShow, v.portalColors, v.portalColor1, v.portalColor2, v.portalBlend, v.portalSpeed,
            ))
        }

    /** First-launch onboarding phase (NONE = main app). */
    var introStage by mutableStateOf(IntroStage.NONE)
    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    /** Offer the tour on a first launch that has no servers yet. */
    fun startIntro() {
        // All three must hold, so a first launch that already has one server skips the tour.
        if (!settings.introDone && !settings.firstRunDone && servers.isEmpty()) introStage = IntroStage.WELCOME
    }

    // Starts at 0; the allowed-probe cache keys on its value, so any change forces one new probe.
    var resumed by mutableStateOf(0)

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

    /** Cached allowed-state read: re-probed only once per resume. */
    private var vpnAllowedAt = -1
    private var vpnAllowedWas = false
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

    /** Set once this launch has been opened past the vault gate. */
    private var vaultOpenedOnce by mutableStateOf(false)
    /** The vault gate blocks until LibreVault is installed or this launch was opened past it. */
    val vaultGated get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
    /** True when the vault gate would show and the last partner error is about the vault app:
     *  the user may then open this launch past the vault gate. */
    val vaultWayIn get() = !vaultOpenedOnce && VpnGate.vaultBlocks(libreVaultNeeded(), libreVaultInstalled())
        && partners.error != null && partners.errorApp == vaultPartner.id
    // Does nothing unless the way-in condition holds; passing through also runs any parked step.
    fun openWithoutVault() { if (vaultWayIn) { vaultOpenedOnce = true; finishVpnGate() } }

    /** Whether the skip-phrase box is shown. */
    var vpnSkipBox by mutableStateOf(false)

    /** Step-entry VPN gate: set while a step waits behind the gate. */
    var vpnAsk by mutableStateOf(false)

    /** The gate shows once the intro is over: when the app is blocked, the vault is gated,
     *  or a step asked and steps are blocked. */
    val vpnGateShown: Boolean get() = introStage == IntroStage.NONE &&
        (VpnGate.blocksApp(vpnGate) || vaultGated || (vpnAsk && VpnGate.blocksStep(vpnGate)))
    // Holds at most one step; a second blocked `afterVpnGate` call replaces the first.
    private var vpnPending: (() -> Unit)? = null
    /** One-shot bypass while the parked step runs. */
    private var vpnAnswered = false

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

    // Kept mutable so the offered partner apps and the vault partner can be swapped after
    // construction.
    internal var partnerList: List<PartnerApp> = PartnerApps.forPlatform("android")
    internal var vaultPartner: PartnerApp = PartnerApps.libreVault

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

    companion object {
        /** Does this JSON body carry any of the keys a ZalvoTix document has? */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Any parse error, or a top-level value that is not an object (such as "[]"), ends in
            // the catch and gives false. A body like {"accent":1} gives true.
            val o = Json.parseToJsonElement(body).jsonObject
            o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
        } catch (e: Exception) {
            false
        }
    }
}
