/*
 * Holds the admin app's screen state as Compose snapshot state and coordinates permission prompts,
 * the first-run intro and access to server secrets kept in LibreVault. Permission requests are
 * chained through callbacks, so each prompt starts only after the previous one answers. vaultTick
 * polls the vault status and, on a change, bumps the resumed and secretsRev counters. The secrets
 * getter compares resumed with its own copy, so a status change triggers a vault refresh on the
 * next read. An action waiting in retryAfterUnlock is cleared before it is invoked by either path,
 * so it runs at most once.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.ServerSecrets
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.ssh.SshHost
import org.zalvotix.admin.vpn.EditionAsk

class Controller(
    private val p: Platform,
) {
    /** Stages of the first-run intro. */
    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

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

    fun scanQr(then: (String) -> Unit) {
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

    var screen by mutableStateOf<Screen>(Screen.Main)

    var opened by mutableStateOf<String?>(null)
    private var sectionState by mutableStateOf(ServerSection.OVERVIEW)
    /** The open extension tab, or null when none is open. */
    private var extTabState by mutableStateOf<String?>(null)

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
    var sectionSheet by mutableStateOf(false)
    var selected by mutableStateOf<String?>(null)
    var search by mutableStateOf("")
    var searchOpen by mutableStateOf(false)

    var notice by mutableStateOf<Notice?>(null)
    var refreshing by mutableStateOf(false)

    val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()
    /** id -> time it was first seen unreachable. */
    internal val unreachableSince = hashMapOf<String, Long>()

    /** True when [id] has no recorded unreachable time, or has been unreachable
     *  for at least [ms]. */
    fun goneFor(id: String, ms: Long): Boolean =
        unreachableSince[id]?.let { p.now() - it >= ms } ?: true

    var hosts by mutableStateOf<List<SshHost>>(emptyList())
    val checkResults: SnapshotStateMap<String, String> = mutableStateMapOf()
    var checking by mutableStateOf(false)

    val ssh: SshAccess = p.ssh

    var demo = false

    /**
     * Compared with resumed, so the refresh below runs once for each value of resumed.
     */
    private var secretsSeenResume = 0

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

    /** Resolved once, on first use. */
    val namecheapVia: NamecheapVia by lazy {
        // The UnlockedSecrets binding exists only when the server secrets are LibreVault-backed.
        // Otherwise null is passed to resolve.
        val binding = (p.serverSecrets as? LibreVaultSecrets)
            ?.let { org.zalvotix.admin.server.UnlockedSecrets(it, secrets.connectionOf("namecheap")) }
        org.zalvotix.admin.registrar.Namecheap.resolve(
            p.secrets, binding,
            p.companyKeys,
        )
    }

    /** Status seen at the last reading, or null before the first. */
    private var vaultSeen: SecretsStatus? = null
    /** Last time [vaultTick] took a reading, or -1 before the first. */
    private var vaultLookedAt = -1L
    /** Whether the previous reading found the vault holding an opening. */
    private var vaultWasOpening = false
    val companyKeys = CompanyKeys(p)

    /**
     * Set only by vaultTick here. The volatile mark makes the write visible to other threads.
     */
    @kotlin.concurrent.Volatile
    private var wakeChecks = false

    /** An action to replay once the vault reads back available. */
    internal var retryAfterUnlock: (() -> Unit)? = null

    /** When above zero, the time from which [retryAfterUnlock] is replayed. */
    private var retryAfterUnlockAt = 0L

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
}
