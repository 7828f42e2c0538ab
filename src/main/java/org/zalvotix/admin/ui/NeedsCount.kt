package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SettingsMap
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** How many things are waiting on one server, per area and in total,
 *  read from the Needs-you rows and the areas' own state. */
object NeedsCount {
    /** Setup steps about access; left out of [setupOwn]. */
    val accessSteps: Set<String> = setOf("key", "unlock", "unlocksaved")

    /** Safety checks that only count once the vault is sure. */
    private val vaultChecks: Set<String> =
        setOf("unlocksaved", "devicekey", "keyhygiene")

    /** "access:" rows that are really sign-in items. */
    private val loginKeys: Set<String> =
        setOf("access:root", "access:unlockkey", "access:diskpw")

    /** False for servers paired as a member. */
    private fun mine(s: Server): Boolean =
        s.paired?.isMember != true

    /** One of your servers whose setup facts are known. */
    private fun setupKnown(c: Controller, s: Server): Boolean =
        mine(s) && Engine.known(c.installer.ctxFor(s))

    /**
     * Counts every setup row, access steps included. Gives 0 while facts are unknown or setup is
     * settling, so totals don't jump mid-run.
     */
    fun setup(c: Controller, s: Server): Int =
        if (!setupKnown(c, s) || c.autoSetup.settling(s)) 0
        else setupItems(c, s).needs.size

    /** Setup rows other than access steps, checks and updates, on
     *  inventory-adopted servers only. */
    fun setupOwn(c: Controller, s: Server): Int {
        if (!setupKnown(c, s) || c.autoSetup.settling(s)) return 0
        // Servers not in the adopt inventory give 0 here even when setup rows exist.
        if (c.adopt.inventory[s.id] == null) return 0
        val own = setupItems(c, s).needs
            .filter {
                it.key !in accessSteps && !it.key.startsWith("check:") &&
                    it.key != "updates"
            }
        return own.size
    }

    /** Whether the setup rows include the "hostco" item. False while
     *  setup isn't known. */
    fun hostingUnlinked(c: Controller, s: Server): Boolean =
        setupKnown(c, s) &&
            setupItems(c, s).needs.any { it.key == "hostco" }

    /** Safety checks that are wrong, or to do and counted, once their
     *  step has settled. Only on your servers reached over SSH. */
    fun safety(c: Controller, s: Server): Int {
        if (!setupKnown(c, s) || !c.hasSsh(s)) return 0
        val x = c.installer.ctxFor(s)
        // Vault checks only count once the vault is sure and joining has settled.
        val sure = c.vaultSure() && !c.joinSettling(s)
        return ServerChecks.listFor(x).count { (st, status) ->
            when {
                // Wrong always counts; To do counts only when the step says it counts here. Either
                // way it waits until Engine reports the step settled, and vault checks also wait
                // for sure.
                status is StepStatus.Wrong || ((status is StepStatus.ToDo) && st.counts(x)) ->
                    Engine.settled(x, st.id) && !(st.id in vaultChecks && !sure)
                else -> false
            }
        }
    }

    /** Neither paused nor waiting for approval. */
    private fun live(x: BsSource): Boolean = !x.paused && !x.pendingApproval

    /** Stale, without a failed drill. */
    private fun late(x: BsSource): Boolean = live(x) && !x.ok &&
        x.state == "STALE" && x.drill?.result != "failed"

    /** Not ok and not stale, or the drill failed. */
    private fun failed(x: BsSource): Boolean = live(x) &&
        ((!x.ok && x.state != "STALE") || x.drill?.result == "failed")

    /** This server's own backup line reports a failure. */
    fun ownBackupFailed(c: Controller, s: Server): Boolean =
        BackupLine.of(c.health.doc(s))?.failed == true

    /** The backup server's source for this server, when it failed or
     *  is late. */
    fun externalState(c: Controller, s: Server): Pair<Server, BsSource>? =
        c.backupServers.sourceFor(s)?.takeIf { (_, x) -> failed(x) || late(x) }

    /**
     * externalState also returns late sources; this is true only for the failed ones, so a late
     * source lands in backupsLate instead.
     */
    fun externalFailed(c: Controller, s: Server): Boolean =
        externalState(c, s)?.let { failed(it.second) } == true

    /** Failed sources on this server, when it is a backup server. */
    fun sourcesFailed(c: Controller, s: Server): Int =
        c.backupServers.doc(s)?.takeIf { c.backupServers.isBackupServer(s) }
            ?.sources?.count(::failed) ?: 0

    /** Late sources on this server, when it is a backup server. */
    fun sourcesLate(c: Controller, s: Server): Int =
        c.backupServers.doc(s)?.takeIf { c.backupServers.isBackupServer(s) }
            ?.sources?.count(::late) ?: 0

    /** Own, external and source failures together. */
    fun backupsFailed(c: Controller, s: Server): Int =
        (if (ownBackupFailed(c, s)) 1 else 0) +
            (if (externalFailed(c, s)) 1 else 0) +
            sourcesFailed(c, s)

    /**
     * A source is never both late and failed: late needs state STALE and no failed drill, while
     * failed covers any other not-ok state or a failed drill. So backupsLate and backupsFailed
     * never count the same source.
     */
    fun backupsLate(c: Controller, s: Server): Int =
        (if (externalState(c, s)?.let { late(it.second) } == true) 1 else 0) +
            sourcesLate(c, s)

    /** Unknown SSH keys, once the key lists are loaded. */
    fun keysUnknown(c: Controller, s: Server): Int =
        if (!keysListsLoaded(c, s)) 0 else c.keyRec.unknownCount(s)

    /** Key facts are present, nothing is settling, the vault is sure,
     *  and for a server paired but not as a member its devices are
     *  known. */
    fun keysListsLoaded(c: Controller, s: Server): Boolean =
        c.settings.keyFacts[s.id] != null && !c.autoSetup.settling(s) &&
            !c.joinSettling(s) && c.vaultSure() &&
            (s.paired == null || s.paired.isMember || c.pair.devices[s.id] != null)

    /** Sign-in access rows, plus a failed root login. */
    fun logins(c: Controller, s: Server): Int {
        // Servers paired as a member show no sign-in items.
        if (!mine(s)) return 0
        val rows = NeedsYou.accessRows(c, s)
        // The root login failure adds one on top of the rows, even when no login row is present.
        return rows.count { it.key in loginKeys } +
            if (c.patrol.rootLoginFailure(s) != null) 1 else 0
    }

    /** Access rows minus the sign-in ones, plus unknown SSH keys. */
    fun keys(c: Controller, s: Server): Int {
        if (!mine(s)) return 0
        val rows = NeedsYou.accessRows(c, s)
        // Same access rows as logins, split by loginKeys, so each row is counted in exactly one of
        // the two.
        return rows.count { it.key !in loginKeys } + keysUnknown(c, s)
    }

    /** DNS rows marked To do or Wrong; without rows for this server,
     *  the zone's missing lines that belong to it. */
    fun dns(c: Controller, s: Server): Int =
        c.dnsWanted.rows[s.id]
            ?.count { it.status == "To do" || it.status == "Wrong" }
            ?: c.dnsZone.missingLines().count { c.dnsZone.serverOf(it.first)?.id == s.id }

    /** Sum of this server's Needs-you row counts. */
    fun total(c: Controller, s: Server): Int =
        NeedsYou.rowsFor(c, s).sumOf { it.count }

    /** Sum of this server's red Needs-you row counts. */
    fun failures(c: Controller, s: Server): Int =
        NeedsYou.rowsFor(c, s).filter { it.tint == Lp.red }.sumOf { it.count }

    /**
     * Sums the rows of all servers, so each server's items are counted once in the total.
     */
    fun totalAll(c: Controller): Int = NeedsYou.rows(c).sumOf { it.count }
    fun failuresAll(c: Controller): Int =
        NeedsYou.rows(c).filter { it.tint == Lp.red }.sumOf { it.count }

    fun settings(c: Controller): Int = SettingsMap.needs(c).size

    fun noticesUnread(c: Controller): Int = c.notices.unread()

    /** Any unread high-priority notice shown for a live server. */
    fun noticesFailing(c: Controller): Boolean =
        c.liveServers().any { s -> c.notices.shown(s).any { !it.read && it.high } }

    /** Updates waiting per the health doc, or 1 when the pairing
     *  reports an update. */
    fun pendingUpdates(c: Controller, s: Server): Int {
        // A count from the health doc wins. The pairing flag carries no number, so it stands for a
        // single update only when the doc reports none or is absent.
        val pending = c.health.doc(s)?.updatesWaiting ?: 0
        if (pending > 0) return pending
        if (s.paired?.updateAvailable == true) return 1
        return 0
    }

    /** Pending updates on your servers that aren't updated automatically. */
    fun updatesWaiting(c: Controller, s: Server): Int {
        if (!mine(s)) return 0
        // Automatic mode hides every pending update, whatever the count.
        return if (automaticUpdates(c, s)) 0 else pendingUpdates(c, s)
    }

    fun automaticUpdates(c: Controller, s: Server): Boolean =
        isAutomaticMode(c.status[s.id]?.lp?.osUpdateMode)

    /**
     * Only these two modes are automatic; null or any other mode leaves updates counted.
     */
    fun isAutomaticMode(mode: String?): Boolean =
        mode == "all" || mode == "security"

    /**
     * Zero falls to the plural form, "0 things to do".
     */
    fun needWords(n: Int): String = if (n == 1) "1 thing to do" else "$n things to do"
}
