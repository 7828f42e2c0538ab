package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.zalvotix.admin.model.Server

/**
 * Shared state for vault moves: at most one move runs at a time, and a move
 * is confirmed through [asking] before it starts.
 */
class VaultMoveHub(private val c: Controller) {
    /** The move in flight or finished, awaiting dismissal — null when idle. */
    var run by mutableStateOf<VaultMoveRun?>(null)

    /** The move awaiting the user's confirmation. */
    var asking by mutableStateOf<Pair<Server, String>?>(null)

    /** Factory for the engine that runs a move. */
    var opsFor: () -> VaultMoveOps = { RealVaultMoveOps(c) }

    val busy: Boolean get() = run?.running == true

    /** Whether a move can be offered for [app] on [s]. */
    fun canMove(s: Server, app: String): Boolean =
        VaultMoveCli.directionOf(app) != null && c.hasSsh(s) && s.paired?.isMember != true

    /** Ask for confirmation before anything touches the box. */
    fun ask(s: Server, app: String) {
        if (!busy && canMove(s, app)) asking = s to app
    }

    fun dismiss() { asking = null }

    /** Run a confirmed move, streaming its output into the run, and open its screen. */
    fun start(s: Server, app: String) {
        // The confirmation is cleared first, so it closes even when no move starts.
        asking = null
        val d = VaultMoveCli.directionOf(app) ?: return
        // Checked again because a move may have started after the confirmation was asked.
        if (busy) return
        val r = VaultMoveRun(s.id, s.name, d)
        // Marked running before it is published, so busy is already true and a second start is
        // refused before the coroutine runs.
        r.running = true
        run = r
        c.apps.close()
        c.go(Screen.VaultMove(s.id))
        c.scope.launch {
            val (step, out, failed) = try {
                c.deliberately(s) { opsFor().run(s, d) { r.feed(it) } }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of recording a failed
                // move.
                throw e
            } catch (e: Exception) {
                // Any other error counts as a failure at step 1 with no output.
                Triple(1, "", true)
            }
            r.finish(out, step, failed)
            // Only DONE and ALREADY count as success.
            c.activity.appTaskEnded(
                s, "Move to ${d.toName}",
                r.outcome == VaultMoveRun.Outcome.DONE || r.outcome == VaultMoveRun.Outcome.ALREADY,
            )
        }
    }

    /** Clear a finished run; a no-op while the move is running. */
    fun leave() {
        // A running move stays set, so busy stays true.
        if (run?.running != true) run = null
    }
}
