package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.TimeZone
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.health.WeekRow
import org.zalvotix.admin.health.Weekly
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.UptimeDay
import org.zalvotix.admin.model.WeeklyState
import org.zalvotix.admin.model.appJson

/**
 * The weekly summary: counts what happened during the week (apps down, restarts, new keys and
 * ports), samples each server's reach into a daily uptime rollup, and once a week, on Monday
 * morning, sends the plain-English digest [Weekly.compose] writes.
 */
class WeeklyHub(private val c: Controller) {
    /** serverId -> daily uptime rollup, the last [Weekly.KEEP_DAYS] days. */
    private val rollup = mutableStateMapOf<String, List<UptimeDay>>()
    private var state = WeeklyState()
    private var loaded = false

    private val rollupSer = MapSerializer(String.serializer(), ListSerializer(UptimeDay.serializer()))

    private fun offsetMs(): Long = TimeZone.getDefault().getOffset(c.p.now()).toLong()

    private fun load() {
        if (loaded) return
        loaded = true
        runCatching { c.p.cache.read(STATE_FILE)?.let { state = appJson.decodeFromString(WeeklyState.serializer(), it) } }
        runCatching { c.p.cache.read(UPTIME_FILE)?.let { rollup.putAll(appJson.decodeFromString(rollupSer, it)) } }
        // A first run starts the week now, so the first digest covers a whole week.
        if (state.lastSent == 0L) { state = state.copy(lastSent = c.p.now()); saveState() }
    }

    private fun saveState() { runCatching { c.p.cache.write(STATE_FILE, appJson.encodeToString(WeeklyState.serializer(), state)) } }
    private fun saveRollup() { runCatching { c.p.cache.write(UPTIME_FILE, appJson.encodeToString(rollupSer, rollup.toMap())) } }

    /** Count [n] events of [kind] (down, restarted, keys, ports) into this week. */
    fun record(kind: String, n: Int = 1) {
        if (n <= 0) return
        load()
        state = state.copy(counts = state.counts + (kind to (state.counts[kind] ?: 0) + n))
        saveState()
    }

    /**
     * One reach reading of a server into today's rollup. Readings that say nothing (unknown or
     * still checking) and a server switched off on purpose are not counted.
     */
    fun sample(serverId: String, reach: Reach, expectedOffline: Boolean) {
        if (expectedOffline || reach == Reach.UNKNOWN || reach == Reach.CHECKING) return
        load()
        val up = reach == Reach.ONLINE || reach == Reach.WAITING_UNLOCK
        rollup[serverId] = Weekly.add(rollup[serverId].orEmpty(), today(), up)
        saveRollup()
    }

    /** Today as a day number in local time. */
    fun today(): Int = Weekly.dayOf(c.p.now(), offsetMs())

    /** The server's daily rollup, oldest first. */
    fun days(serverId: String): List<UptimeDay> { load(); return rollup[serverId].orEmpty() }

    /** Uptime in percent over the last [days] days, or null when nothing was measured. */
    fun uptime(serverId: String, days: Int): Double? = Weekly.uptime(days(serverId), today(), days)

    /** Drops a removed server's rollup. */
    fun forget(id: String) {
        load()
        if (rollup.remove(id) != null) saveRollup()
    }

    /** Sends the digest once it is due, then starts a new week. */
    fun tick() {
        load()
        val now = c.p.now()
        if (now < Weekly.nextDue(state.lastSent, offsetMs())) return
        val rows = c.servers.map { s ->
            val doc = c.health.doc(s)
            val newest = doc?.backups?.mapNotNull { it.newestMs }?.maxOrNull()
            WeekRow(
                s.name,
                Weekly.uptime(rollup[s.id].orEmpty(), today(), 7),
                doc?.updatesWaiting ?: 0,
                doc != null && doc.backupsAvailable && (newest == null || now - newest > BACKUP_LATE_MS),
                doc?.down()?.size ?: 0,
            )
        }
        if (rows.isNotEmpty()) {
            val (title, body) = Weekly.compose(rows, state.counts)
            c.notices.tell(title, body)
        }
        state = WeeklyState(lastSent = now)
        saveState()
    }

    private companion object {
        const val STATE_FILE = "weekly.json"
        const val UPTIME_FILE = "uptime.json"
        /** A backup older than two days counts as late. */
        const val BACKUP_LATE_MS = 2 * Weekly.DAY
    }
}
