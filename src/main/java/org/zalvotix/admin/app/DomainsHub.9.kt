package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup

class DomainsHub(private val controller: Controller) {

    private val live: SnapshotStateMap<String, LiveFacts> = mutableStateMapOf()

    private val changeLog: SnapshotStateList<ChangeLog> = mutableStateListOf()

    /** Why the open plan is being made. */
    private var planReason: String = ""

    /** A mail switch waiting to land with a record change rather than ahead of it. */
    private var pendingMail: Triple<String, Boolean, String?>? = null

    fun previewRestore(b: ZoneBackup) {
        val d = current ?: return
        val e = engine(d) ?: return
        // Clears the outcome of any earlier apply so it is not shown beside the new preview.
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
        controller.scope.launch {
            try {
                val made: Plan = withContext(controller.p.io) { e.restorePlan(d, b) }
                // The operator may have moved to another domain while the plan was drawn up.
                if (current != d) return@launch
                plan = made
                planTitle = "Put back the backup from " + Fmt2.stamp(b.at)
                planReason = "Restore the backup from " + Fmt2.stamp(b.at)
                planNotes = emptyList()
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            }
        }
    }

    fun cancelPlan() {
        plan = null
        // Clearing the waiting mail switch here keeps a later, unrelated apply from recording it.
        pendingMail = null
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
    }

    fun apply() {
        val d = current ?: return
        val p = plan ?: return
        val e = engine(d) ?: return
        // Blocks a second apply while one is still running, and plans marked as not applicable.
        if (applyPhase == ApplyPhase.WORKING || !p.canApply) return
        // A preview drawn for another domain is dropped, not applied, so a stale plan can never
        // change records of the domain now shown.
        if (p.domain != d) {
            plan = null
            applyPhase = ApplyPhase.FAILED
            applyMessage = "That preview was for ${p.domain}, not $d, so nothing was changed. Preview it again."
            return
        }
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Saving a backup, then ${e.host.name}"
        controller.scope.launch {
            try {
                val r: Applied = withContext(controller.p.io) { e.change(d, p, planReason) }
                verification = r.verification
                // A mail switch for this domain is only recorded once its records have changed.
                pendingMail?.takeIf { it.first == d }?.let {
                    setMail(d, true)
                    setMailServer(d, it.third)
                }
                // Cleared even when it belonged to another domain, so it cannot land with a later
                // change.
                pendingMail = null
                applyPhase = ApplyPhase.DONE
                applyMessage = "Done. A backup of the old records is kept on this device."
                plan = null
                finishChange(d)
            } catch (x: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = (x.message ?: "The change failed.") +
                    " If anything was half-written, the backup on this device can put it right."
                // The backup is saved before the host is written, so the list is refreshed to show
                // it for putting things right.
                refreshBackups(d)
            } catch (x: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach ${e.host.name}. Nothing is known to have changed; look at the records again."
            }
        }
    }

    private fun finishChange(d: String) {
        loadZone()
        refreshBackups(d)
        // Drops the facts gathered before the change so the refresh does not reuse them.
        live.remove(d)
        refreshLive(true)
    }

    fun undo() {
        val d = current ?: return
        val e = engine(d) ?: return
        if (applyPhase == ApplyPhase.WORKING) return
        applyPhase = ApplyPhase.WORKING
        applyMessage = "Undoing the last change"
        // The open plan was drawn from records the undo replaces, so it is dropped.
        plan = null
        controller.scope.launch {
            try {
                val r: Applied = withContext(controller.p.io) { e.undo(d) }
                verification = r.verification
                applyPhase = ApplyPhase.DONE
                applyMessage = "Undone. The records before the undo are in your backups."
                finishChange(d)
            } catch (x: DnsException) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = x.message ?: "Couldn't undo."
            } catch (x: Exception) {
                applyPhase = ApplyPhase.FAILED
                applyMessage = "Couldn't reach the DNS host."
            }
        }
    }

    /** The newest change that has not been undone and is not itself an undo. */
    fun lastChange(): ChangeLog? = changeLog.lastOrNull { !it.undone && !it.wasUndo }

    fun recheck() {
        val d = current ?: return
        val e = engine(d) ?: return
        // Nothing is checked when there is no change left to verify against.
        val last = lastChange() ?: return
        controller.scope.launch {
            verification = withContext(controller.p.io) { e.verify(d, last) }
        }
    }

    fun newRecord() {
        // New records start as type A with a TTL of 3600 seconds, one hour.
        form = RecordForm(null, "", "A", "3600", "")
        formError = ""
    }

    fun editRecord(s: RRset) {
        // Values are shown one per line for editing.
        form = RecordForm(s, s.name, s.type, s.ttl.toString(), s.values.joinToString("\n"))
        formError = ""
    }

    fun closeForm() {
        form = null
        formError = ""
    }
}
