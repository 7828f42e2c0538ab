package org.zalvotix.admin.health

import org.zalvotix.admin.status.CpuSample
import java.util.HashSet

/**
 * The calm decisions for one poll. Stateless except the [CalmMemory] the
 * caller keeps across polls.
 */
object Calm {
    /** A down app gets this long to recover before it gets an alarm. */
    const val GRACE_MS = 180_000L
    /** CPU this near flat-out counts as pegged. */
    const val CPU_PCT = 90

    /** The window over which CPU saturation is judged. */
    const val CPU_MS = 300_000L

    /**
     * An update running this long is reported as taking longer than usual.
     */
    const val UPDATE_LONG_MS = 1_800_000L

    /**
     * Decides which down apps are held back from alarming and which status line to show; updates
     * mem in place, so call it once per poll in time order.
     */
    fun compute(
        d: HealthDoc,
        now: Long,
        mem: CalmMemory,
    ): Quiet {
        val act = d.activity
        val running = act?.now?.isNotEmpty() == true
        val updating = act?.updating ?: false
        if (updating) {
            // Set once per update and kept across polls; the server's start time is used when
            // given, else the first poll that saw the update.
            if (mem.updateSeen == 0L) mem.updateSeen = act?.updateStarted ?: now
            mem.wasUpdating = true
        } else {
            // Cleared when not updating, so the next update starts its own clock.
            mem.updateSeen = 0L
        }
        val updateLong = updating && now - mem.updateSeen >= UPDATE_LONG_MS

        val finished = act?.recent?.mapNotNull { it.finishedAt }?.maxOrNull() ?: 0L
        if (!running && !updating) {
            // Only moves forward while idle; during work it tracks now, so the grace period counts
            // from when work stopped.
            if (finished > mem.lastActivity) mem.lastActivity = finished
        } else {
            mem.lastActivity = now
        }

        val nowList = act?.now ?: emptyList()
        val recent = act?.recent ?: emptyList()
        // Tasks that finished within GRACE_MS still count, so their apps stay held while they
        // restart.
        val taskItems = nowList + recent.filter { (it.finishedAt ?: 0L) > now - GRACE_MS }
        val taskApps = taskItems.flatMap { it.apps }.toSet()

        val downNow = d.apps.filter { it.down }
        // Forget apps that are back up, so a later outage starts a fresh clock.
        mem.downSince.keys.retainAll(downNow.map { it.id }.toSet())
        val held = HashSet<String>()
        for (a in downNow) {
            val since = a.since ?: mem.downSince.getOrPut(a.id) { now }
            // A lastActivity of 0 means no activity has been seen, so there is no settling.
            val settling = mem.lastActivity > 0 && now - mem.lastActivity < GRACE_MS
            if (running || updating || settling || a.id in taskApps || now - since < GRACE_MS) {
                held.add(a.id)
            }
        }

        val s: String? =
            when {
                updating ->
                    if (updateLong) {
                        "The update is taking longer than usual"
                    } else {
                        "Updating ZalvoTix${act?.updateTo?.let { " to $it" } ?: ""}" +
                            (if (held.isNotEmpty()) " · apps restarting" else "…")
                    }
                // running is only true when act.now is non-empty, so act is non-null and lineOf
                // has a first item.
                running -> lineOf(act!!.now, held.isNotEmpty())
                held.isNotEmpty() && mem.lastActivity > 0 && now - mem.lastActivity < GRACE_MS ->
                    "Apps starting up"
                else -> null
            }

        return Quiet(held, s, running, updating, updateLong, act?.updateTo)
    }

    /**
     * now must be non-empty; first() throws otherwise.
     */
    fun lineOf(now: List<ActivityItem>, appsDown: Boolean): String {
        val first = now.first()
        val base =
            first.label.ifBlank {
                when (first.kind.lowercase()) {
                    "backup" -> "Backing up"
                    "update" -> "Updating"
                    "restore" -> "Restoring"
                    "updating" -> "Updating"
                    "install" -> "Installing"
                    else -> "Working"
                }
            }
        val restarting =
            appsDown &&
                now.any {
                    val k = it.kind.lowercase()
                    k.startsWith("update") || k.startsWith("install")
                }
        return if (restarting) "$base · apps restarting" else base
    }

    /**
     * Genuine CPU saturation from the retained history, or false. Never while
     * a task is running. A box stays quiet unless its CPU was measured across
     * the whole window and is near flat-out for all of it. [slackMs] is how
     * much of the window's start may be missing from the samples.
     */
    fun cpuAlarm(
        history: List<CpuSample>,
        now: Long,
        running: Boolean,
        slackMs: Long = 90_000,
    ): Boolean {
        if (running) return false
        val inWindow = history.filter { now - it.at <= CPU_MS }
        // Fewer than two samples cannot show saturation across the window.
        if (inWindow.size < 2) return false
        // With the defaults the oldest kept sample must be at least 210_000 ms old (300_000 -
        // 90_000).
        if (now - inWindow.minOf { it.at } < CPU_MS - slackMs) return false
        // A sample with no pct counts as not pegged.
        return inWindow.all { (it.pct ?: -1) >= CPU_PCT }
    }
}
