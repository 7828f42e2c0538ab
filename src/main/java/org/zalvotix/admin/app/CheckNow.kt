package org.zalvotix.admin.app

import java.util.concurrent.CancellationException

import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.ServerMove

/**
 * Verifies the current step on the real servers and records the result. A step
 * that passes its check but is not yet marked done is marked done here.
 */
internal suspend fun ServerMoveHub.checkNow(st: MoveStep, m: ServerMove, id: String) {
    try {
        val v = st.check(m)
        // Re-read the move, since the check may have changed it; falls back to m if it is gone.
        var now = get(id) ?: m
        if (!v.ok) {
            record(now, st.id, if (modeOf(now, st) == StepMode.MANUAL) "byhand" else "waiting",
                v.message.ifBlank { "Not done yet" })
        } else {
            record(now, st.id, "done", st.resultLine(now))
            // The result line is recorded again after marking, so it reflects the marked state.
            if (!st.done(now)) {
                now = st.markDone(now)
                record(now, st.id, "done", st.resultLine(now))
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw e
    } catch (e: ServerMoveHub.Stop) {
        message = e.text
    } catch (e: Exception) {
        message = "Something went wrong (${e::class.simpleName})."
    } finally {
        // Cleared on every exit, including errors.
        running = false
    }
    if (get(id)?.state == "running") {
        val save = save(id)
        if (save?.paused != true && !running) {
        }
    }
}
