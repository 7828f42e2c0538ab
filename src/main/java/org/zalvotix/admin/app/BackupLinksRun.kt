package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException
import org.zalvotix.admin.model.Server

/**
 * Links every source server in [rows] to one backup server ([target]), one after another, and keeps each
 * row's state and note for the screen to show.
 */
class BackupLinksRun(private val c: Controller) {

    val rows = mutableStateListOf<KindRow>()
    var running by mutableStateOf(false)
    var target by mutableStateOf<Server?>(null)

    /**
     * False while rows is empty; SKIPPED and FAILED rows count as finished.
     */
    val finished: Boolean get() = rows.isNotEmpty() && !running &&
            rows.none { it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }

    val failed: Int get() = rows.count { it.state == LinkStep.State.FAILED }

    /**
     * Open the run for [bs], replacing the rows with one row per server in [sources].
     */
    fun open(bs: Server, sources: List<Server>) {
        target = bs
        rows.clear()
        for (s in sources) {
            rows.add(KindRow(s.id, s.name))
        }
    }

    /**
     * Link every row, in order. Skips DONE rows; every other row is attempted. Does nothing when no target is
     * set or a run is already going. Refreshes the backup server when done.
     */
    suspend fun run() {
        // Captured once, so changing target mid-run does not redirect the remaining rows.
        val bs = target ?: return
        if (running) return
        running = true

        try {
            // Iterates a copy, so if open() replaces the rows while a pair call is suspended, this
            // run keeps working through the rows it started with.
            for (row in rows.toList()) {
                if (row.state == LinkStep.State.DONE) continue
                // Looked up again by id because the server list may have changed since open().
                val src = c.servers.firstOrNull { it.id == row.id }
                if (src == null) {
                    row.state = LinkStep.State.SKIPPED
                    row.note = "It is no longer in your list."
                    continue
                }
                row.state = LinkStep.State.WORKING
                row.note = "Pairing and asking for the first backup"
                // pair returns null on success, otherwise a message for the admin
                val err = try {
                    c.offsite.pair(src, bs)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    "Something went wrong (${e::class.simpleName})."
                }
                if (err == null) {
                    row.state = LinkStep.State.DONE
                    row.note = "Linked. Its first backup starts within two minutes."
                } else {
                    row.state = LinkStep.State.FAILED
                    row.note = err
                }
            }
        } finally {
            running = false
            // Runs even when the loop throws, so the backup server is always refreshed.
            c.backupServers.refresh(bs)
        }
    }
}
