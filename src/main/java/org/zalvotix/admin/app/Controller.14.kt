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
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.Alert
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.Alerts
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockPanel

/**
 * ovh is asked whether a server can be powered through its API and powers it on; ext, costs and
 * domains are only queried for pages and unlinked rows.
 */
class Controller(
    private val platform: Platform,
    private val scope: CoroutineScope,
    private val ovh: OvhHub,
    private val ext: ExtHub,
    private val costs: CostsHub,
    private val domains: DomainsHub,
) {

    /**
     * settle ignores a reading for a server no longer in this list, and pageServer looks servers
     * up here by id.
     */
    val servers = mutableStateListOf<Server>()

    /**
     * canWake refuses a server whose entry here is ONLINE, so a server with no entry counts as
     * wakeable.
     */
    val reach = mutableStateMapOf<String, Reach>()

    // Servers that are being unlocked automatically with the saved disk password.
    internal val autoUnlocking = HashSet<String>()

    // Servers the user switched off on purpose, so going offline is not reported as a fault.
    internal val expectedOffline = HashSet<String>()

    /**
     * Folded into each Snap by settle; a missing entry becomes null there.
     */
    private val status = mutableStateMapOf<String, ServerStatus>()

    /**
     * A missing entry counts as NOT_TRIED when settle builds a Snap.
     */
    private val sshMode = mutableStateMapOf<String, SshMode>()

    /**
     * settle checks these samples for sustained load and records the last sample's top only when
     * busy.
     */
    private val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()

    /** The last reading of each server, compared with the next one to find what changed. */
    private val snaps = HashMap<String, Snap>()

    /**
     * Throttles notifications per server and alert kind, keyed as server id, colon, kind key.
     */
    private val limiter = RateLimit()

    /**
     * Raises the window when set; focus and the Unlock now action call it.
     */
    private var bringToFront: (() -> Unit)? = null

    /**
     * turnOn sets a server's entry to true once a power-on or wake was sent.
     */
    val starting = mutableStateMapOf<String, Boolean>()

    var wakeCheckMs = 0L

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
                    action = if (retained) { { focus(s.id) } } else null)
            } else {
                jobNote(s, "restart", a.title, a.body, waiting = a.kind == AlertKind.WAITING_UNLOCK,
                    actionLabel = if (retained) "Open" else null,
                    action = if (retained) { { focus(s.id) } } else null)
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
            jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", waiting = true)
            platform.log("restart ${s.name}: unlock with the saved disk password")
            oneTapUnlock(s)
        } else {
            unlock(s)
            unlockPanel?.takeIf { it.serverId == s.id }?.remember = secretsAvailable
        }
    }

    private fun watchUnlock(s: Server, panel: UnlockPanel) {
        scope.launch {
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
                "It restarted and asked for its disk password.", waiting = true)
            // Added before unlocking starts, so a later settle sees the id in autoUnlocking and
            // does not start a second automatic unlock.
            autoUnlocking.add(s.id)
            oneTapUnlock(s, false)
        } else if (saved && mode == StepMode.CHECK) {
            jobNote(s, "restart", a.title,
                "It restarted and needs its disk password. Unlock now uses the one kept in LibreVault.", waiting = true,
                actionLabel = "Unlock now",
                action = {
                    oneTapUnlock(s)
                    bringToFront?.invoke()
                })
        } else {
            // MANUAL gets an Open label and its own body; without a saved password the label is
            // Unlock and the alert's body is kept.
            jobNote(s, "restart", a.title,
                if (mode == StepMode.MANUAL) "It restarted and needs its disk password. Unlock it from its page when you are ready."
                else a.body,
                waiting = true,
                actionLabel = if (mode == StepMode.MANUAL) "Open" else "Unlock",
                action = {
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
        scope.launch {
        }
    }

    /**
     * Always switches to the Home screen before selecting, so the server's page shows whichever
     * screen was open.
     */
    fun focus(id: String) {
        setScreen(Screen.Home)
        select(id)
        bringToFront?.invoke()
    }

    fun openSection(s: Server, sec: ServerSection) {
        // The place is captured before moving; a return entry is pushed only when the place
        // changed, so reopening the current section adds none.
        val from = here()
        setScreen(Screen.Home)
        select(s.id)
        setSection(sec)
        if (!from.same(here())) pushReturn(from)
    }

    fun openExtTab(s: Server, id: String) {
        val from = here()
        setScreen(Screen.Home)
        select(s.id)
        setSection(ServerSection.OVERVIEW)
        setExtTabState(id)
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
}
