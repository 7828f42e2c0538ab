/*
 * Handles the back action, remote command runs and the disk unlock card for the admin app, keeping
 * its results in Compose state so the UI follows each change. goBack closes the topmost open
 * provider flow first, then steps screens back, usually reopening the server a sub-screen was
 * about. startTask picks one of three ways to run an SSH command: directly on a phone, in a
 * terminal tab, or in an outside terminal. The secret checks read secretsRev so readers recompute
 * when it changes. An unlock must be opened with openUnlock before submitUnlock, because a submit
 * is ignored unless the open card belongs to that server.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

/**
 * Holds the platform, the server list and the hubs for each provider and flow. Every action below
 * works through these objects rather than keeping copies.
 */
class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val vaultFacts: VaultFacts,
    private val ovh: OvhHub,
    private val hetznerKey: HetznerKeyHub,
    private val alphavps: AlphaVpsHub,
    private val installer: Installer,
    private val keyHealth: KeyHealthHub,
    private val ext: ExtHub,
    private val keys: ManagedKeys,
) {
    /**
     * A tab is added here only after its terminal session has opened, so every listed tab has a
     * live session.
     */
    private val terminalTabs: SnapshotStateList<TermTab> = mutableStateListOf()

    /** @see submitUnlock */
    internal var pendingSecret: CharArray? = null
        get() = field
        /**
         * Only this class assigns the secret; wipePending zeroes its characters before dropping
         * the reference.
         */
        private set(value) { field = value }

    /**
     * The screen that Back returns to from the domain guide; it is Screen.Doors until changed.
     */
    private var guideReturn: Screen = Screen.Doors

    /** Id of the server whose unlock password is entered by hand, or null. */
    var unlockManualFor: String? by mutableStateOf<String?>(null)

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
                val key = managed.unlock(s, this)
                // After the suspending lookup, the result is dropped if this card was closed or
                // replaced in the meantime.
                if (panel.closed || unlockPanel !== panel) return@launch
                if (key.isNotEmpty()) submitWith(s, panel, typed, key)
                else {
                    // With no saved password the card moves to SUBMITTING and waits for the user
                    // to type one.
                    panel.phase = UnlockPhase.SUBMITTING
                    panel.message = "LibreVault had no saved password for this server. Type the disk password below."
                }
            }
        } else submitWith(s, panel, typed, null)
    }
}
