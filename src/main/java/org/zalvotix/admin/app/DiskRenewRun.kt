package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Runs a disk-password renewal over the given disks and keeps a live list of
 * its steps.
 *
 * If adding, checking or keeping the new password fails, the new password is
 * taken back off every disk that was touched and the old one is checked to
 * still open each of them (ROLLED_BACK, or ROLLBACK_FAILED where that didn't
 * work).
 *
 * DONE_OLD_REMAINS: the new password is in place and kept, but the old one
 * couldn't be removed from every disk, so it still opens those disks.
 */
class DiskRenewRun(
    val server: String,
    private val ops: DiskRenewOps,
    private val disks: List<LuksDisk>,
) {
    enum class State { WAITING, NOW, DONE, FAILED }
    class Step(val label: String) { var state by mutableStateOf(State.WAITING) }

    private val many = disks.size > 1
    /**
     * With no disks this falls back to "the disk"; with one, the title's first letter is
     * lowercased to fit mid-sentence.
     */
    private val names = if (many) "${disks.size} disks"
                        else disks.firstOrNull()?.title?.replaceFirstChar { it.lowercase() } ?: "the disk"
    val steps = mutableStateListOf(
        Step("New 32-character password made"),
        Step("Added to $names (the old one still works)"),
        Step("New one opens ${if (many) "each disk" else "the disk"}"),
        Step("Kept in LibreVault"),
        Step("Old password removed"),
    )
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var outcome by mutableStateOf(RenewOutcome.NONE)
    val done get() = outcome == RenewOutcome.DONE || outcome == RenewOutcome.DONE_OLD_REMAINS
    /** The renewal run has ended, for whatever reason; true for success and for
     *  every way this can stop. */
    val finished get() = !running && outcome != RenewOutcome.NONE

    /** Takes the new password back off every disk we touched and makes sure the
     *  old one still opens each of them. Returns the disks where the disk is
     *  still NOT as it was. */
    private suspend fun rollback(old: String, s: String, touched: List<LuksDisk>): List<LuksDisk> {
        val stuck = mutableListOf<LuksDisk>()
        for (d in touched) {
            // Take the new one off. The old one is never touched.
            runCatching { ops.removeKey(d.dev, s, old) }
            // A disk counts as back only when the new password no longer opens it and the old one
            // does.
            val back = !ops.opens(d.dev, s) && ops.opens(d.dev, old)
            if (!back) stuck += d
        }
        return stuck
    }

    /** The run stopped. Clean up, and say exactly where the disk is now. */
    private suspend fun stop(step: Int, why: String, old: String, s: String,
                             touched: List<LuksDisk>): Boolean {
        // The index is into steps: 1 for adding, 2 for checking, 3 for keeping.
        steps[step].state = State.FAILED
        val stuck = rollback(old, s, touched)
        if (stuck.isEmpty()) {
            outcome = RenewOutcome.ROLLED_BACK
            message = "$why Nothing was changed: the old password still works."
        } else {
            outcome = RenewOutcome.ROLLBACK_FAILED
            // The new one is still on the disk: keep it in LibreVault as an
            // unfinished one so it isn't lost.
            val kept = ops.saveVault(s, "generated", true)
            val where = stuck.joinToString(" and ") { it.title.replaceFirstChar { c -> c.lowercase() } }
            message = "$why The new password is still on $where and couldn't be taken off " +
                "again, or the old password no longer opens it. " +
                (if (kept) "The new password is kept in LibreVault as an unfinished one, so " +
                             "nothing is lost."
                 else "The new password couldn't be kept in LibreVault either, so it is lost. " +
                             "Press Look again to find and remove the extra password.")
        }
        running = false
        // Always false, so go can end a failed step with "return stop(...)".
        return false
    }

    /** Returns true when the new password is in place and is what the disk opens. */
    suspend fun go(old: String, s: String): Boolean {
        // Clears state from any earlier run so that finished and done start false.
        running = true; message = ""; outcome = RenewOutcome.NONE
        // The new password arrives already made in s, so the first step is done at once.
        steps[0].state = State.DONE
        steps[1].state = State.NOW
        val touched = mutableListOf<LuksDisk>()

        for (d in disks) {
            // Added before addKey is called, so a disk where adding failed partway is still rolled
            // back.
            touched += d
            if (!ops.addKey(d.dev, old, s))
                return stop(1, "The new password couldn't be added to ${d.title.replaceFirstChar { c -> c.lowercase() }}.",
                            old, s, touched)
        }
        steps[1].state = State.DONE
        steps[2].state = State.NOW
        for (d in disks) {
            // If the new one will not open or the old one stopped working, the
            // keys are in a bad state: roll back rather than leave it there.
            if (!ops.opens(d.dev, s))
                return stop(2, "The new password didn't open ${d.title.replaceFirstChar { c -> c.lowercase() }}.",
                            old, s, touched)
            if (!ops.opens(d.dev, old))
                return stop(2, "The old password stopped opening ${d.title.replaceFirstChar { c -> c.lowercase() }}.",
                            old, s, touched)
        }
        steps[2].state = State.DONE
        steps[3].state = State.NOW
        if (!ops.saveVault(s, "generated", false))
            return stop(3, "The new password couldn't be kept in LibreVault.", old, s, touched)
        steps[3].state = State.DONE
        steps[4].state = State.NOW
        // Only once the new password is saved and working, the old one may go.
        // If it cannot be removed, the new password is in place but the old
        // lives on, and that is said rather than passed off as a finished job.
        val failed = disks.filterNot { ops.removeKey(it.dev, old, s) }
        if (failed.isNotEmpty()) {
            steps[4].state = State.FAILED
            message = "The new password is saved and works. The old one is still on " +
                failed.joinToString(" and ") { it.title.replaceFirstChar { c -> c.lowercase() } } +
                " too: remove it later."
            outcome = RenewOutcome.DONE_OLD_REMAINS
            running = false
            // Still true: the new password opens every disk and is saved, even though the old one
            // was not removed everywhere.
            return true
        }
        steps[4].state = State.DONE
        outcome = RenewOutcome.DONE
        running = false
        return true
    }
}
