package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.concurrent.Volatile

/**
 * One restart — its labeled steps and where it is in them.
 */
class RestartPanel(
    val serverId: String,
    val hasUnlock: Boolean,
    private val clock: () -> Long = { 0 },
    // True when the disk password is already stored.
    savedPassword: Boolean = false,
) {
    var phase by mutableStateOf(RestartPhase.CHECKING)
    var message by mutableStateOf("")
    var busy by mutableStateOf<List<String>>(emptyList())

    // Volatile so a close from another thread is seen without snapshot state.
    @Volatile var closed = false
    var vaultLocked by mutableStateOf(false)
    var waitingKey by mutableStateOf(false)

    /** A disk-key server with no stored password. */
    var needsDiskPassword by mutableStateOf(false)

    /** Skip opening the vault. */
    @Volatile var skipVault = false

    /** Every step, in order. */
    val steps: SnapshotStateList<TaskStep> = mutableStateListOf(
        TaskStep("Checking it is safe"),
        TaskStep("Restarting"),
        TaskStep("Going down"),
        TaskStep("Coming back"),
    )

    // The disk-password step appears only when hasUnlock is set.
    init {
        // Inserted at index 4, which unlockStep assumes; "Back online" is then appended after it.
        if (hasUnlock) steps.add(
            TaskStep(if (savedPassword) "Unlocking with your saved disk password"
            else "Waiting for its disk password")
        )
        steps.add(TaskStep("Back online"))
    }

    // BUSY, ONLINE and FAILED do not count as working.
    val working get() = phase == RestartPhase.CHECKING ||
            phase == RestartPhase.WAITING_VAULT || phase == RestartPhase.SENDING ||
            phase == RestartPhase.GOING_DOWN || phase == RestartPhase.WAITING_UNLOCK ||
            phase == RestartPhase.STARTING

    /** Index of the step that asks for the disk password, when there is one. */
    val unlockStep get() = if (hasUnlock) 4 else -1

    /** Index of the final step. */
    val lastStep get() = steps.lastIndex

    /** Start step [i], finishing everything before it. Never steps backwards. */
    fun go(i: Int) {
        val now = clock()
        // A lower index changes nothing already done, and only starts a PENDING step.
        for ((j, s) in steps.withIndex()) when {
            // Everything below i is done.
            j < i && s.state != JobStep.DONE -> {
                // A step that was skipped gets the same start and end time, so it lasts zero.
                if (s.startedAt == 0L) s.startedAt = now
                s.endedAt = now; s.state = JobStep.DONE
            }
            // Step i starts, unless it already has.
            j == i && s.state == JobStep.PENDING -> { s.state = JobStep.ACTIVE; s.startedAt = now }
            else -> {}
        }
    }

    /** The restart came all the way back — close off whatever is still running. */
    fun finish() {
        val now = clock()
        // Failed steps are also turned DONE here.
        for (s in steps) if (s.state != JobStep.DONE) {
            if (s.startedAt == 0L) s.startedAt = now
            s.endedAt = now; s.state = JobStep.DONE
        }
    }

    /** The step now running failed — mark it failed. */
    fun failCurrent() {
        // Only the first ACTIVE step is failed; with none active, nothing changes.
        steps.firstOrNull { it.state == JobStep.ACTIVE }?.let {
            it.state = JobStep.FAILED; it.endedAt = clock()
        }
    }

    /** Relabel the disk-password step, when there is one. */
    fun relabelUnlock(text: String) { steps.getOrNull(unlockStep)?.label = text }
}
