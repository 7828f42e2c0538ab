package org.zalvotix.admin.app

import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.status.Fmt

/**
 * The backup line of the Your Backup Server screen, derived from a [HealthDoc]:
 * the most common schedule of the active jobs, then how the last run went:
 * OK, failed, or none yet.
 */
class BackupLine(
    val schedule: String?,   // most common schedule, or null
    val state: State,
    val newestMs: Long? = null,
    val now: Long? = null,
) {
    enum class State { OK, FAILED, NONE_YET }

    /** The last-run clause: "last one …", "last one failed", "no backup yet". */
    val tail: String
        get() = when (state) {
            State.FAILED -> "last one failed"
            State.NONE_YET -> "no backup yet"
            State.OK -> if (newestMs != null && now != null)
                "last one " + Fmt.ago(newestMs, now) else "last one OK"
        }

    /** The whole line, first letter upper-cased, parts joined by " · ". */
    val text: String
        get() = listOfNotNull(schedule, tail).joinToString(" · ")
            .replaceFirstChar { it.uppercase() }

    val failed: Boolean get() = state == State.FAILED

    companion object {
        /**
         * The line for this server, or null when there's nothing to say
         * (no doc, basic-only doc, no backups, or every job switched off).
         */
        fun of(d: HealthDoc?, now: Long? = null): BackupLine? {
            if (d == null || d.basic || !d.backupsAvailable) return null
            // Jobs with no schedule stay in, so they still count toward the state.
            val jobs = d.backups.filter { it.schedule != "off" }
            if (jobs.isEmpty()) return null
            // Blank schedules are skipped, and a tie goes to the schedule seen first: daily,
            // weekly, weekly, daily gives "Daily". If none remain, the line is just the tail.
            val plain = jobs.mapNotNull { it.schedule?.trim()?.takeIf(String::isNotEmpty) }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                ?.replaceFirstChar { it.uppercase() }
            val state = when {
                // One failed verify outranks any successful run on another job.
                jobs.any { it.verify == "failed" } -> State.FAILED
                jobs.any { Iso.parse(it.newest) != null } -> State.OK
                else -> State.NONE_YET
            }
            // Worked out even when FAILED; tail uses it only for OK.
            val newest = jobs.mapNotNull { Iso.parse(it.newest) }.maxOrNull()
            return BackupLine(plain, state, newest, now)
        }
    }
}
