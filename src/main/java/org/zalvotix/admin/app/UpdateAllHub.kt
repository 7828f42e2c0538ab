package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * The "update everything" dialog. Every machine with something pending gets
 * its updates applied, one machine at a time, with a line of progress per
 * machine.
 */
class UpdateAllHub(private val c: Controller) {

    var open by mutableStateOf(false)
    val rows = mutableStateListOf<UpdateRow>()
        get

    /** True while a run is in flight; [close] leaves the window open meanwhile. */
    var running by mutableStateOf(false)
        get

    /** The machine behind the single-machine confirm. Null when that window is closed. */
    var one by mutableStateOf<Server?>(null)
        get

    fun waitingOf(d: HealthDoc): List<String> = buildList {
        if (d.coreUpdate) {
            add("ZalvoTix" + (d.coreLatest?.let { " $it" } ?: ""))
        }
        d.appUpdates.forEach { add(HealthView.pretty(it.app) + updateWords(it.current, it.available)) }
    }

    /** "" when there's no target version, " (new build)" when it matches the current one, else " <version>". */
    fun updateWords(current: String?, available: String?): String {
        val now = current?.substringBefore(" · ")
        // Only the part before " · " is compared. Example: current "1.4.2" and available "1.4.2 ·
        // b7" give " (new build)"; available "1.5.0 · b1" gives " 1.5.0".
        val next = available?.substringBefore(" · ")?.trim().orEmpty()
        return when {
            next.isBlank() -> ""
            now != null && next == now.trim() -> " (new build)"
            else -> " $next"
        }
    }

    /** Live, non-member, non-basic machines reachable over SSH whose cached health reports a core or app update waiting. */
    fun waiting(): List<Pair<Server, HealthDoc>> = c.liveServers().filter { it.paired?.isMember != true && c.hasSsh(it) }.mapNotNull { s ->
        val d = c.health.doc(s)
        if (d == null || d.updatesWaiting <= 0 || d.basic || (!d.coreUpdate && d.appUpdates.isEmpty())) null else s to d
    }

    /** How many machines have something to apply. */
    fun count(): Int = waiting().size

    /** Fill the dialog with every machine that has something pending and open it. While a run is in flight, just reopen it. */
    fun show() {
        if (running) {
            open = true
            return
        }
        rows.clear()
        waiting().forEach { (s, d) -> rows.add(UpdateRow(s, waitingOf(d))) }
        open = true
    }

    /**
     * Like [show], but for a single machine. Stays closed when that machine
     * has nothing pending.
     */
    fun showFor(s: Server) {
        if (running) {
            open = true
            return
        }
        rows.clear()
        val d = c.health.doc(s)
        if (d != null && d.updatesWaiting > 0) rows.add(UpdateRow(s, waitingOf(d)))
        // Opens only when the machine actually produced a row.
        open = rows.isNotEmpty()
    }

    fun close() {
        if (!running) open = false
    }

    /**
     * Open the confirm window for one machine, refreshing its health first.
     */
    fun ask(s: Server) {
        c.health.refresh(s)
        one = s
    }

    /** Close the single-row confirm without updating. */
    fun closeOne() {
        one = null
    }

    /** [pendingItems] for [s]'s currently cached read and its paired flag. */
    fun pendingOf(s: Server): List<PendingItem> = pendingItems(c.health.doc(s), s.paired?.updateAvailable == true)

    /**
     * Run one machine's confirmed update through this window. Basic machines,
     * or ones with no core or app update cached, go to [Controller.updateNow]
     * instead; otherwise [start] runs the single row.
     */
    fun confirmOne(s: Server) {
        val d = c.health.doc(s)
        // Cleared first so the confirm closes whichever path follows.
        one = null
        // Basic machines, a missing health read, or nothing but OS updates pending go to
        // [Controller.updateNow] instead of this window.
        if (d == null || (!d.coreUpdate && d.appUpdates.isEmpty()) || d.basic) {
            c.updateNow(s)
            return
        }
        rows.clear()
        rows.add(UpdateRow(s, waitingOf(d)))
        open = true
        start()
    }

    /**
     * Apply every pending item across all machines, strictly one machine at a
     * time, reporting each line as it lands.
     */
    fun start() {
        // Ignores a second start while a run is going and a start with no rows.
        if (running || rows.isEmpty()) return
        running = true
        c.scope.launch {
            try {
                // Iterates a copy of the rows so the run covers exactly the rows present when it
                // started, even if the list changes while it suspends.
                rows.toList().forEach { update(it) }
            } finally {
                // Cleared in finally so a failing or cancelled run doesn't leave the window
                // unclosable and [show] stuck reopening it.
                running = false
            }
        }
    }

    /** Apply one row's updates and record the outcome on the row. */
    private suspend fun update(r: UpdateRow) {
        val s = r.server
        val d = c.health.doc(s)
        // An offline machine, or one with no cached health, fails straight away without running
        // anything.
        if (c.reach[s.id] != Reach.ONLINE || d == null) {
            r.state = UpdateRow.State.FAILED
            r.note = "${s.name} isn't answering."
            return
        }
        r.state = UpdateRow.State.WORKING
        val steps = mutableListOf<Array<String>>()
        if (d.coreUpdate) steps.add(arrayOf("update", "apply"))
        // Only apps that pass LpCli.plain become steps; the others are left out of the run and its
        // counts.
        d.appUpdates.forEach { if (LpCli.plain(it.app)) steps.add(arrayOf("app", "update", it.app)) }
        var rootDone = 0
        if (d.coreUpdate && d.footprintUpdate) {
            // The core update also touches system parts: apply it first, and
            // when lp says it has to be finished as root, let the server tools
            // do the root parts. Then carry on with whatever else is pending.
            val res = c.health.lp(s, "update", "apply", timeoutSec = 1800)
            val said = plainText(res.out)
            val err = when {
                res.exit == 0 -> null
                // Whatever the server tools return becomes the error, so a null result counts as
                // success and the run carries on.
                said.contains("system components") || said.contains("as root") || said.contains("Finish it as root") -> c.tools.updateRootParts(s)
                said.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                res.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
                else -> {
                    val last =
                        said.lineSequence()
                            .map { it.trim() }
                            .lastOrNull { it.isNotBlank() }
                    // Last non-blank output line, capped at 140 characters.
                    last?.take(140)
                        ?: "${s.name} refused."
                }
            }
            if (err != null) {
                r.state = UpdateRow.State.FAILED
                r.note = err
                c.health.refresh(s)
                return
            }
            // The core step has already been applied above, so it is dropped here but still
            // counted through rootDone. Example: core plus two apps leaves 2 steps, and success
            // reads "3 updates done".
            steps.removeAll { it[0] == "update" }
            rootDone = 1
            if (steps.isEmpty()) {
                r.state = UpdateRow.State.DONE
                r.note = "Updated, system parts included"
                c.health.refresh(s)
                return
            }
        }
        // Run the remaining steps as one task and wait for its exit code; if
        // the task doesn't start, run them one by one below.
        if (steps.isNotEmpty()) {
            val finished = CompletableDeferred<Int>()
            val s2 = "Update: ${s.name}"
            val list = steps.map { args -> args.toList() }
            // The callback hands over the task's exit code. A false return means the task never
            // started, and the steps then run one by one below.
            if (c.startTask(s, s2, Commands.zalvotixSteps(list), false, false) { finished.complete(it) }) {
                val code = finished.await()
                if (code == 0) {
                    r.state = UpdateRow.State.DONE
                    r.note = if (steps.size + rootDone == 1) "Updated" else "${steps.size + rootDone} updates done"
                } else {
                    r.state = UpdateRow.State.FAILED
                    r.note = if (code == 255) "Lost the connection to ${s.name}. It may be restarting." else "Didn't finish. Open the Update tab on ${s.name} to see why."
                }
                c.health.refresh(s)
                return
            }
        }
        var done = rootDone
        steps.forEach { step ->
            val res = c.health.lp(s, *step, timeoutSec = 1800)
            val err = when {
                res.out.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                res.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
                // Exit 124 gets the same message as a reported timeout.
                res.timedOut || res.exit == 124 -> "It took too long. Look at ${s.name}."
                // A last line mentioning "Unknown" or "Usage" (any case) is shown as a version
                // requirement instead of the raw text.
                res.exit != 0 -> res.out.lineSequence().map { it.trim() }.lastOrNull({ it.isNotBlank() })?.take(140)?.let { if (it.contains("Unknown", true) || it.contains("Usage", true)) "Needs ZalvoTix 0.10.58." else it } ?: "${s.name} refused."
                else -> null
            }
            if (err != null) {
                r.state = UpdateRow.State.FAILED
                // Reports partial progress before the error, e.g. "1 of 3 done. " when the second
                // of three fails.
                r.note = (if (done > 0) "$done of ${steps.size + rootDone} done. " else "") + err
                c.health.refresh(s)
                return
            }
            done++
        }
        r.state = UpdateRow.State.DONE
        r.note = if (done == 1) "Updated" else "$done updates done"
        c.health.refresh(s)
    }

    companion object {
        /**
         * The update confirm's friendly lines: ZalvoTix itself and each app
         * update, or for a basic machine just its count of system updates.
         */
        fun pendingItems(
            d: HealthDoc?,
            flag: Boolean,
        ): List<PendingItem> {
            // With no health read, the paired flag alone yields a bare ZalvoTix line with no
            // versions.
            if (d == null) return if (flag) listOf(PendingItem("ZalvoTix", null, null)) else emptyList()
            if (d.basic) {
                val n = d.osUpdates ?: 0
                return if (n > 0) listOf(PendingItem(plural(n, "system update"), null, null)) else emptyList()
            }
            return buildList {
                if (d.coreUpdate) add(PendingItem("ZalvoTix", null, d.coreLatest))
                d.appUpdates.forEach { u -> add(PendingItem(HealthView.pretty(u.app), u.current?.substringBefore(" · "), u.available?.substringBefore(" · "))) }
            }
        }
    }

    /**
     * One finding, already friendly. [from]/[to] drive a "from → to" line when we
     * know both and they differ, and a single "to" tag when we only know the
     * target. No target collapses to just the name.
     */
    class PendingItem(val name: String, val from: String?, val to: String?) {
        /** The plain line: "name from → to", "name to", or just the name. */
        val line: String
            get() {
                val t = to?.takeIf { it.isNotBlank() } ?: return name
                // The "from" part is dropped when it equals the target, ignoring surrounding
                // spaces.
                val f = from?.takeIf { it.isNotBlank() && it.trim() != t.trim() }
                return if (f != null) "$name $f → $t" else "$name $t"
            }
    }
}
