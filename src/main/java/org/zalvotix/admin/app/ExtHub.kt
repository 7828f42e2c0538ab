package org.zalvotix.admin.app

import org.zalvotix.admin.api.EditionVault
import org.zalvotix.admin.api.EditionVaultReason
import org.zalvotix.admin.api.EditionVaultStatus
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.api.EditionColors
import org.zalvotix.admin.api.EditionContext
import org.zalvotix.admin.api.EditionSecretKind
import org.zalvotix.admin.api.EditionSecrets
import org.zalvotix.admin.api.EditionServer
import org.zalvotix.admin.api.ExtAction
import org.zalvotix.admin.api.ExtCard
import org.zalvotix.admin.api.ExtChip
import org.zalvotix.admin.api.ExtPage
import org.zalvotix.admin.api.ExtProbe
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.api.ExtSettingsSection
import org.zalvotix.admin.api.ExtWhere
import org.zalvotix.admin.api.Extensions
import org.zalvotix.admin.api.ProbeReading
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.Lp

/** Maps what the vault reports to the edition's vault status. */
fun vaultStatusOf(
    v: LibreVaultSecrets,
    brand: String,
): EditionVaultStatus {
    val reason =
        when (v.status) {
            SecretsStatus.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
            SecretsStatus.AVAILABLE -> EditionVaultReason.READY
            else ->
                when {
                    v.allowState == AllowState.REFUSED -> EditionVaultReason.REFUSED
                    v.allowState == AllowState.WAITING -> EditionVaultReason.WAITING_FOR_ALLOW
                    v.allowState == AllowState.DECLINED -> EditionVaultReason.DECLINED
                    v.notAllowed -> EditionVaultReason.NOT_ALLOWED
                    v.notRunning -> EditionVaultReason.NOT_RUNNING
                    // Only an explicit false means not set up; null falls through to LOCKED.
                    v.vaultSetUp == false -> EditionVaultReason.NOT_SET_UP
                    else -> EditionVaultReason.LOCKED
                }
        }
    // Only the reason varies here; the vault value passed is fixed.
    return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brand, reason)
}

/**
 * Sits between the core and an edition's extensions: [view] and [context] (below) hand an
 * extension a picture of the app, never the app itself.
 */

class ExtHub(private val c: Controller) {

    // The newest reading per server and probe, what every surface shows.
    val readings = mutableStateMapOf<String, ProbeReading>()

    /**
     * Poll count per server id. It is bumped once per poll pass.
     */
    private val epoch = HashMap<String, Int>()
    /**
     * Epoch at which each "serverId|probeId" last ran.
     */
    private val ran = HashMap<String, Int>()
    // Notices already told per server and probe, so each is announced once.
    private val told = HashMap<String, Set<String>>()
    /**
     * Probe commands actually sent.
     */
    var sent = 0; private set
    /**
     * Precheck commands actually sent. Cached verdicts are not counted.
     */
    var sentPre = 0; private set
    /**
     * Precheck verdict per "serverId|probeId", with the time from c.p.now() in ms.
     */
    private val pre = HashMap<String, Pair<Boolean, Long>>()

    /** An action waiting on a tap: shown in a sheet, nothing sent. */
    class Ask(val server: Server, val action: ExtAction)
    /**
     * Only one action waits at a time. A new ask replaces the old one.
     */
    var asking: Ask? by mutableStateOf(null); private set

    val active: Boolean
        get() = Extensions.actions.isNotEmpty() || Extensions.probes.isNotEmpty() ||
            Extensions.serverTabs.isNotEmpty() || Extensions.cards.isNotEmpty() ||
            Extensions.pages.isNotEmpty() || Extensions.settingsSections.isNotEmpty()

    /** What an extension sees of a server, in place of the [Server] itself. */
    fun view(s: Server): EditionServer {
        val st = c.status[s.id]
        return EditionServer(
            s.id,
            s.name,
            s.host,
            s.sshUser,
            c.reach[s.id] == Reach.ONLINE,
            st?.apps ?: s.apps.orEmpty(),
            Extensions.probes.mapNotNull { p ->
                readings["${s.id}|${p.id}"]?.let { p.id to it }
            }.toMap(),
        )
    }

    private fun shown(id: String) = !Extensions.isExtHidden(id)

    /** Pages outside the settings group, in order. */
    fun topPages(): List<ExtPage> =
        Extensions.ordered(Extensions.pages.filter { it.group != "settings" && shown(it.id) }.sortedBy { it.order }) { "ext:${it.id}" }

    fun page(id: String): ExtPage? = Extensions.pages.firstOrNull { it.id == id && shown(it.id) }

    /** The edition's tabs for [s], after the member gate and the hide list. */
    fun tabsFor(s: Server): List<ExtServerTab> {
        // Member servers never get edition tabs.
        if (Extensions.serverTabs.isEmpty() || s.paired?.isMember == true) return emptyList()
        val v = view(s)
        return Extensions.ordered(Extensions.serverTabs
            .filter { shown(it.id) && runCatching { it.visibleFor(v) }.getOrDefault(false) }
            .sortedBy { it.order }) { "ext:${it.id}" }
    }

    /**
     * groupBy keeps the order in which groups first appear, so groups follow the tab order.
     */
    fun tabGroups(s: Server): List<Pair<String, List<ExtServerTab>>> =
        tabsFor(s).groupBy { it.group }.toList()

    /** The edition tab open in this section, if [Controller.extTab] names one. */
    fun openTab(s: Server): ExtServerTab? {
        val id = c.extTab ?: return null
        return tabsFor(s).firstOrNull { it.id == id }
    }

    fun cardsFor(where: ExtWhere, s: Server?): List<ExtCard> {
        val v = s?.let { view(it) }
        return Extensions.ordered(Extensions.cards.filter {
            // A throwing visibleFor hides the card instead of breaking the screen. v is null for
            // cards not tied to a server.
            it.where == where && shown(it.id) &&
                runCatching { it.visibleFor(v) }.getOrDefault(false)
        }.sortedBy { it.order }) { "ext:${it.id}" }
    }

    fun settingsSectionsList(): List<ExtSettingsSection> =
        Extensions.settingsSections.filter { shown(it.id) }.sortedBy { it.order }

    fun settingsSection(id: String): ExtSettingsSection? =
        settingsSectionsList().firstOrNull { it.id == id }

    /**
     * What can run on [s]: the ids it asks for, narrowed by the member gate, the hide list,
     * `appliesTo` and `visibleFor`.
     */
    fun actionsFor(s: Server, ids: List<String>): List<ExtAction> {
        if (ids.isEmpty() || s.paired?.isMember == true) return emptyList()
        val v = view(s)
        // Duplicate ids are kept once, and ids with no registered action are dropped.
        return ids.distinct().mapNotNull { Extensions.action(it) }.filter {
            shown(it.id) && runCatching { it.appliesTo(v) && it.visibleFor(v) }.getOrDefault(false)
        }
    }

    /** Open the sheet for a tap. Returns false when nothing may run, so there is nothing to ask. */
    fun ask(s: Server, a: ExtAction): Boolean {
        if (actionsFor(s, listOf(a.id)).isEmpty()) return false
        asking = Ask(s, a); return true
    }

    fun cancelAsk() { asking = null }

    /** Confirmed: re-checks the gates, then starts the action as a task. */
    fun confirmAsk() {
        val a = asking ?: return
        asking = null
        // The server is looked up again because it may have been removed or changed while the
        // sheet was open. The checks below use the current copy.
        val s = c.servers.firstOrNull { it.id == a.server.id } ?: return
        // The gates are checked again at confirm time because the hide list or visibility may have
        // changed since the tap.
        if (actionsFor(s, listOf(a.action.id)).isEmpty()) return
        if (c.demo || !c.hasSsh(s) || s.readOnlyKey || c.reach[s.id] != Reach.ONLINE ||
            c.sshMode[s.id] != SshMode.OK
        ) { c.say("Couldn't reach ${s.name} to run that.", true); return }
        c.startTask(s, a.action.label, a.action.command, a.action.showsOutput)
    }

    /** Chips for one section tab, from every probe that filed one there. */
    fun chipsFor(s: Server, tabId: String): List<ExtChip> =
        view(s).probes.values.flatMap { it.chips }.filter { it.tab == tabId }

    /**
     * One monitor pass on [s]: each probe once, under the reach gates. Demo never runs probes.
     */
    suspend fun poll(s: Server) {
        if (Extensions.probes.isEmpty() || c.demo) return
        if (!c.hasSsh(s) || s.readOnlyKey || c.reach[s.id] != Reach.ONLINE ||
            c.sshMode[s.id] != SshMode.OK
        ) return
        // A new epoch lets every probe run again. A server that was never polled sits at epoch 0,
        // where each probe runs once and then stays cached.
        epoch[s.id] = (epoch[s.id] ?: 0) + 1
        // This loops over a snapshot, and each probe runs under its own runCatching, so one
        // throwing probe doesn't stop the rest.
        for (p in Extensions.probes.toList()) runCatching { runOnce(s, p) }
    }

    /**
     * One probe pass against one server, at most once per epoch. Returns the new reading, the
     * cached one when nothing new came back, or `null` when the probe doesn't apply or can't run.
     */
    suspend fun runOnce(s: Server, p: ExtProbe): ProbeReading? {
        val key = "${s.id}|${p.id}"
        val e = epoch[s.id] ?: 0
        // Each probe runs at most once per server per epoch. A second call in the same pass, such
        // as an extension's runProbe, gets the cached reading and sends nothing.
        if (ran[key] == e) return readings[key]
        // Marked before the first suspension point, so a pass that fails, times out or finds the
        // probe not applying still counts for this epoch and is not retried until the next poll.
        ran[key] = e
        // A throwing appliesTo counts as not applying.
        if (!runCatching { p.appliesTo(view(s)) }.getOrDefault(false)) return null
        if (withContext(c.p.io) { c.ssh.signIn(s, false) } != SignIn.OK) return null
        if (p.precheck != null) when (precheck(s, p)) {
            // A failed check removes the reading, so surfaces stop showing a result that no longer
            // applies.
            false -> { readings.remove(key); return null }
            null -> return readings[key]
            else -> Unit
        }
        sent++
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), p.command, null,
                p.limitSec * 1000))
        }
        // A failed or timed-out command keeps the previous reading rather than clearing it.
        if (r.exit != 0 || r.timedOut) return readings[key]
        val reading = runCatching { p.parse(r.out) }.getOrNull() ?: return readings[key]
        readings[key] = reading
        val known = told[key].orEmpty()
        val fresh = reading.notices.filter { it !in known }
        // This set is replaced, not merged, so a notice that clears and later returns is announced
        // again.
        told[key] = reading.notices.toSet()
        for (n in fresh) runCatching { c.notices.tell(s.name, n, false) }
        return reading
    }

    /**
     * The cheap check in front of a probe. True means the probe command is sent, false drops the
     * reading, and null means the check timed out or couldn't connect, so the cached reading
     * holds. Verdicts are kept for the probe's `precheckKeepSec`.
     */
    private suspend fun precheck(s: Server, p: ExtProbe): Boolean? {
        val key = "${s.id}|${p.id}"
        val now = c.p.now()
        // For example, with precheckKeepSec 60, a verdict taken at now=1_000_000 ms is reused
        // while now is below 1_060_000.
        pre[key]?.let { (ok, at) -> if (now - at < p.precheckKeepSec * 1000L) return ok }
        sentPre++
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s),
                p.precheck!!, null, p.precheckLimitSec * 1000))
        }
        // A timeout or exit 255 (ssh's own failure code) is not stored, so the next pass checks
        // again instead of reusing it.
        if (r.timedOut || r.exit == 255) return null
        val ok = r.exit == 0
        pre[key] = ok to now
        return ok
    }

    /** Forget a server's precheck when it drops, so recovery looks at once instead of keeping
     * a verdict drawn from the blackout. */
    fun noteReach(serverId: String, r: Reach) {
        // The key prefix includes the "|" separator, so dropping server "a" leaves "ab|…" entries
        // alone.
        if (r != Reach.ONLINE) pre.keys.removeAll { it.startsWith("$serverId|") }
    }

    /** The context an edition gets for one invocation, on the given [server]. */
    fun context(server: Server?, arg: String? = null): EditionContext = Ctx(server, arg)

    private inner class Ctx(private val sv: Server?, override val arg: String?) : EditionContext {
        override val brandName get() = Brand.name
        // Fresh views are built on each read, so they reflect current status and readings.
        override val servers get() = c.servers.map { view(it) }
        override val server get() = sv?.let { view(it) }

        // The app's palette, for editions to draw with.
        override val colors: EditionColors get() = EditionColors(
            Lp.Cyan, Lp.Ink, Lp.Muted, Lp.Faint,
            Lp.Green, Lp.Amber, Lp.Red, Lp.card,
            Lp.cardBorder,
        )

        private fun serverOf(e: EditionServer) = c.servers.firstOrNull { it.id == e.id }

        override fun probeResult(probeId: String, server: EditionServer): ProbeReading? =
            readings["${server.id}|$probeId"]

        override suspend fun runProbe(probeId: String, server: EditionServer): ProbeReading? {
            val p = Extensions.probes.firstOrNull { it.id == probeId } ?: return null
            val s = serverOf(server) ?: return null
            // When the gates fail, the cached reading is returned instead of null.
            return if (c.hasSsh(s) && !s.readOnlyKey && c.reach[s.id] == Reach.ONLINE &&
                c.sshMode[s.id] == SshMode.OK) runOnce(s, p)
            else readings["${s.id}|$probeId"]
        }

        /** Gate first, ask second. */
        override fun runAction(actionId: String, server: EditionServer) {
            val a = Extensions.action(actionId) ?: return
            val s = serverOf(server) ?: return
            // A gated-out action is dropped without any message.
            ask(s, a)
        }

        override val vaultStatus: EditionVaultStatus get() {
            val v = c.p.serverSecrets as? LibreVaultSecrets
                ?: return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brandName)
            v.changes // read so callers redraw when the vault changes
            return vaultStatusOf(v, brandName)
        }

        override val vault: EditionVault get() = vaultStatus.state

        override val secrets: EditionSecrets get() {
            val v = c.p.serverSecrets
                as? LibreVaultSecrets ?: return EditionSecrets.None
            return object : EditionSecrets {
                override fun get(kind: EditionSecretKind, id: String) =
                    if (secretAllowed(kind, id)) v.get(secretKindOf(kind), id) else null
                /**
                 * Empty values are refused before reaching the store.
                 */
                override fun save(kind: EditionSecretKind, id: String, value: String) =
                    secretAllowed(kind, id) && value.isNotEmpty() && v.save(secretKindOf(kind), id, value)
            }
        }

        override fun connectVault() {
            c.personActed() // a person asked for this
            if (vault == EditionVault.NOT_INSTALLED) LibreVaultNeeded.install(c) else LibreVaultNeeded.unlock(c)
        }

        override fun say(text: String, error: Boolean) = c.say(text, error)

        override fun notify(title: String, body: String) =
            c.notices.tell(title, body, false)

        /** Web links only. */
        override fun openUrl(url: String) {
            // The scheme check ignores case. Any other scheme is ignored.
            if (url.startsWith("https://", true) || url.startsWith("http://", true)) c.openUrl(url)
        }

        override fun openServer(serverId: String, tab: String?) {
            val s = c.servers.firstOrNull { it.id == serverId } ?: return
            if (tab == null) { c.openSection(s, ServerSection.OVERVIEW); return }
            // Without the "ext:" prefix, the tab is matched to a ServerSection by name, ignoring
            // case. Unknown names do nothing.
            if (!tab.startsWith("ext:")) {
                ServerSection.entries.firstOrNull { it.name.equals(tab, true) }
                    ?.let { c.openSection(s, it) }
                return
            }
            c.openExtTab(s, tab.removePrefix("ext:"))
        }

        override fun openSettings(page: String?) = c.openSettings(page)
        override fun openPage(id: String, arg: String?) { c.openExt(id, arg) }
        override fun goHome() { c.screen = Screen.Home; c.select(null) }

        // An extension may only reach a secret of a server in this fleet, or the company key,
        // under an id the store accepts.
        private fun secretKindOf(k: EditionSecretKind) = when (k) {
            EditionSecretKind.DISK_PASSWORD -> SecretKind.DISK_PASSWORD
            EditionSecretKind.ROOT_PASSWORD -> SecretKind.ROOT_PASSWORD
            EditionSecretKind.SSH_KEY -> SecretKind.SSH_KEY
            EditionSecretKind.COMPANY_KEY -> SecretKind.COMPANY_KEY
        }
        private fun secretAllowed(k: EditionSecretKind, id: String): Boolean {
            // Blank ids and ids longer than 200 characters are refused for every kind.
            if (id.isBlank() || id.length > 200) return false
            if (k == EditionSecretKind.COMPANY_KEY) return true
            // Every kind except the company key needs the id of a server in the current list.
            return c.servers.any { it.id == id }
        }
    }

}
