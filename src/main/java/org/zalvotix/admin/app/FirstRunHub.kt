package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.AppVisibility

/**
 * First-run progress for every server.
 */
class FirstRunHub(private val c: Controller) {
    /**
     * (start time, whether a private network is expected), per server id.
     */
    val started = mutableStateMapOf<String, Pair<Long, Boolean>>()

    /** When each server was first seen ready. */
    private val readyAt = mutableStateMapOf<String, Long>()

    /** One-off nudges already given: the server id, "vault:" and "stuck:" keys. */
    private val nudged = HashSet<String>()

    var rev by mutableIntStateOf(0)

    /** How long the screen stays up once a server is ready. */
    internal var readyMs: Long = READY_MS

    /**
     * Passed to the plan through the facts. 240_000 ms is four minutes.
     */
    internal var graceMs: Long = 240_000L

    // Whether the app is on screen, so the opening moment waits for it.
    // Injected, so a test can say which.
    internal var foreground: () -> Boolean = { AppVisibility.visible }

    fun begin(id: String, expectNetwork: Boolean) {
        started[id] = c.p.now() to expectNetwork
        readyAt.remove(id)
        // Clearing the ready time and the one-off keys lets a restarted run show its ready window
        // again and nudge again.
        nudged.removeAll(setOf(id, "vault:$id", "stuck:$id"))
        c.p.log("first run ${c.servers.firstOrNull { it.id == id }?.name ?: id}: started network=$expectNetwork")
    }

    /** Everything the plan reads, gathered once. */
    fun facts(s: Server, now: Long = c.p.now()): FirstRunFacts? {
        // Servers that were never begun have no facts, so they never show and are never ticked.
        val (at, net) = started[s.id] ?: return null
        val r = c.reach[s.id]
        val mode = c.sshMode[s.id]
        val member = s.paired?.isMember ?: false
        val netRow = runCatching { c.networks.forServer(s.id) }.getOrNull()
        val netState = netRow?.let { runCatching { c.networks.state(it) }.getOrNull() }
        // A networks failure counts as not reached, but an answer over the VPN still counts.
        val reached = runCatching { c.networks.confirmedUpFor(s.id) }.getOrDefault(false)
            || c.pair.answeredOnVpn(s.id)
        // A Blocked state's own text comes first, then the global notice. Blank text is passed on
        // as no problem.
        val problem = (netState as? NetState.Blocked)?.what
            ?: c.networks.blockedBy?.let { c.networks.blockedNotice() }
        // The network is only expected when networks are available. Reach counts as settled only
        // after at least one fact run and once it is neither null nor CHECKING.
        return FirstRunFacts(
            at,
            now,
            net && c.networks.available,
            reached,
            problem?.takeIf { it.isNotBlank() },
            r == Reach.ONLINE,
            c.factRunsOf(s.id) >= 1 && r != null && r != Reach.CHECKING,
            !member && c.hasSsh(s),
            mode == SshMode.OK,
            c.p.device.perServerKeys && c.backIn.expectedRefusal(s),
            // A non-blank SSH note wins; otherwise the mode in words.
            c.sshNote[s.id]?.takeIf { it.isNotBlank() } ?: mode?.let { signInWords(it) },
            vaultHere(),
            s.paired?.let { !it.isMember && it.keyringKept } ?: false,
            s.paired?.let { it.isMember && it.ownKeyring && it.keyringChecked && !it.keyringKept } ?: false,
            if (c.p.device.kind == "android") "phone" else "computer",
            s.name,
            graceMs,
        )
    }

    /**
     * The plan for [s], derived from its [facts].
     */
    fun plan(s: Server, now: Long = c.p.now()): FirstRunPlan? =
        facts(s, now)?.let { FirstRunPlan.of(it) }

    /**
     * Whether the connect screen should still be up.
     */
    fun showing(s: Server, now: Long = c.p.now()): Boolean {
        if (!c.gating || c.demo) return false
        // Once a server is seen ready it stays ready for [readyMs], whatever the plan says.
        readyAt[s.id]?.let { return started.containsKey(s.id) && now - it < readyMs }
        val plan = plan(s, now) ?: return false
        return when (plan.phase) {
            FirstPhase.WORKING -> true
            FirstPhase.STUCK -> false
            // With readyMs at 0 a ready server is never held on screen.
            FirstPhase.READY -> readyMs > 0
        }
    }

    /**
     * Showing, and the connect step is not done yet.
     */
    fun beforeConnection(s: Server): Boolean {
        if (!showing(s)) return false
        // With no plan or no CONNECT row, the connect step counts as not done.
        val connected = plan(s)?.rows?.firstOrNull { it.step == FirstStep.CONNECT }?.mark == FirstMark.DONE
        return !connected
    }

    fun holding(s: Server): Boolean = showing(s)

    fun holding(id: String): Boolean =
        c.servers.firstOrNull { it.id == id }?.let { holding(it) } ?: false

    /**
     * Whether a server's card should say it is stuck connecting.
     */
    fun connectStuck(s: Server, now: Long = c.p.now()): Boolean {
        if (!started.containsKey(s.id)) return false
        // Stuck wording only appears within 30 minutes of the start. After that, or with gating
        // off, the card never says stuck.
        if (!c.gating || now - (started[s.id]?.first ?: return false) > STUCK_WORDS_MS) return false
        // A server settled ready is not reported stuck.
        if (readyAt[s.id] != null) return false
        return plan(s, now)?.connectStuck == true
    }

    fun tick(s: Server, now: Long = c.p.now()) {
        if (!c.gating || c.demo) return
        val plan = plan(s, now) ?: return
        if (plan.phase == FirstPhase.READY && readyAt[s.id] == null) {
            readyAt[s.id] = now
            // Whole seconds, e.g. 65,400 ms logs 65s. Without a start time this logs 0s.
            c.p.log("first run ${s.name}: ready after ${(now - (started[s.id]?.first ?: now)) / 1000}s")
            // The private-network note has nothing left to say once the server is ready.
            c.pair.finishing[s.id]?.takeIf { it != "Finishing setup" }
                ?.takeIf { it.startsWith("The private network is on") }
                ?.let { c.pair.finishing.remove(s.id) }
        }
        // Logged once per server.
        if (plan.phase == FirstPhase.STUCK && readyAt[s.id] == null && nudged.add("stuck:${s.id}")) {
            // This is not logged once the server has been seen ready.
            c.p.log("first run ${s.name}: stopped, ${plan.line}")
        }
        // Connected but not signed in yet: look again once.
        val connected = plan.rows.firstOrNull { it.step == FirstStep.CONNECT }?.mark == FirstMark.DONE
        val signIn = plan.rows.firstOrNull { it.step == FirstStep.SIGN_IN }
        // add() returns false once the id is present, so the reroute and re-check happen only once
        // per run, until begin or forget clears the key.
        if (connected && signIn != null && signIn.mark != FirstMark.DONE && nudged.add(s.id)) {
            c.p.log("first run ${s.name}: connected, looking again now")
            runCatching { c.pair.reroute() }
            c.gates.remove(s.id)
            c.checkOne(c.servers.firstOrNull { it.id == s.id } ?: s)
            return
        }
    }

    /**
     * tick() for the server on screen, plus opening LibreVault when the Keyring is due.
     */
    fun tickOnScreen(s: Server, now: Long = c.p.now()) {
        tick(s, now)
        openVaultForKeyring(s, now)
    }

    /**
     * Opens LibreVault for the Keyring for every started server, while the app
     * is in the foreground and no intro, VPN or terms gate is up.
     */
    fun tickAnywhere(now: Long = c.p.now()) {
        if (!c.gating || c.demo || started.isEmpty() || !foreground()) return
        if (c.introStage != Controller.IntroStage.NONE || c.vpnGateShown || c.termsGate) return
        // This loops over a copy of the keys, so changes to started during the loop don't disturb
        // it.
        for (id in started.keys.toList()) {
            val server = c.servers.firstOrNull { it.id == id } ?: continue
            openVaultForKeyring(server, now)
        }
    }

    private fun openVaultForKeyring(s: Server, now: Long) {
        if (!c.gating || c.demo) return
        val plan = plan(s, now) ?: return
        val row = plan.rows?.firstOrNull { it.step == FirstStep.VAULT } ?: return
        // The "vault:" key means LibreVault is opened at most once per server per run, whether the
        // call comes from the shown server or from tickAnywhere.
        if ((row.action == "Get my Keyring" || row.action == "Set up my Keyring")
            && nudged.add("vault:${s.id}")
        ) {
            c.p.log("first run ${s.name}: opening LibreVault for the Keyring")
            LibreVaultNeeded.setUp(c)
        }
    }

    /** Drops everything kept for this server. */
    fun forget(id: String) {
        started.remove(id)
        readyAt.remove(id)
        nudged.removeAll(setOf(id, "vault:$id", "stuck:$id"))
    }

    /**
     * LibreVault on this device, read for a keyring.
     *
     * Reads `secretsRev` so the rows follow the current status.
     */
    private fun vaultHere(): VaultHere {
        val p = c.p.serverSecrets
        val signer = p as? LibreVaultSecrets ?: return VaultHere.NONE
        c.secretsRev
        // A failing status read counts as LOCKED, so it falls through to the set-up checks rather
        // than reporting NOT_INSTALLED or OPEN.
        val status = runCatching { signer.status }.getOrDefault(SecretsStatus.LOCKED)
        return when {
            status == SecretsStatus.NOT_INSTALLED -> VaultHere.NOT_INSTALLED
            status == SecretsStatus.AVAILABLE -> VaultHere.OPEN
            // Unknown set-up state leaves the row asking.
            signer.vaultSetUp == false -> VaultHere.NOT_SET_UP
            signer.vaultSetUp == true -> VaultHere.LOCKED
            else -> VaultHere.ASKING
        }
    }

    companion object {
        /**
         * 5 seconds.
         */
        const val READY_MS: Long = 5_000L

        /**
         * 30 × 60 × 1000 = 1,800,000 ms.
         */
        const val STUCK_WORDS_MS: Long = 30L * 60L * 1000L

        /** The SSH state in words a stranger would understand. */
        fun signInWords(m: SshMode): String? = when (m) {
            SshMode.AUTH_FAILED -> "The server didn't accept this device's key"
            SshMode.HOSTKEY -> "The server's identity isn't confirmed yet"
            SshMode.KEY_LOCKED -> "The key is locked"
            SshMode.ERROR -> "No answer over SSH yet"
            else -> null
        }
    }
}
