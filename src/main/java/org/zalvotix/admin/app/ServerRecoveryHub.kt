package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

/**
 * The open rescue runs, kept per server id.
 *
 * A run stays in this hub until [close] is called, so the operator gets the same run back
 * the next time [open] is called for that server.
 */
class ServerRecoveryHub(private val c: Controller) {

    /**
     * A snapshot map lets Compose readers recompose when runs open or close.
     */
    val runs: SnapshotStateMap<String, RecoveryRun> = mutableStateMapOf()

    /** Builds the recovery world for a server; replaceable within the module. */
    internal var worldFor: (Server) -> RecoveryWorld =
        { ControllerRecoveryWorld(c, it) }

    /**
     * Whether Recover is offered for this server: this device must be able to run SSH,
     * the server must not be paired as a member, and it must have a non-blank host.
     */
    fun possible(s: Server): Boolean {
        if (!c.p.device.canRunSsh) return false
        // A server with no pairing counts as not a member.
        return s.paired?.isMember != true && s.host.isNotBlank()
    }

    fun isOpen(s: Server): Boolean = runs[s.id] != null

    /**
     * Pick the operator's recovery session up again if they have one open, otherwise open
     * a fresh one.
     */
    fun open(s: Server) {
        // An existing run is never replaced, and nothing opens when possible is false.
        if (runs[s.id] == null && possible(s)) runs[s.id] = RecoveryRun(worldFor(s))
    }

    /** Wipe and forget the run. */
    fun close(s: Server) {
        // Closing a server with no open run does nothing, since remove returns null.
        runs.remove(s.id)?.wipe()
    }

    /** Serialise one mutating move against the run. Already-running work is a no-op. */
    private fun go(s: Server, title: String, work: suspend RecoveryRun.() -> Unit) {
        val r = runs[s.id] ?: return
        if (r.running) return
        // Off the main thread: the run reads and keeps passwords in LibreVault, which answers
        // nothing there.
        c.scope.launch(c.p.io) {
            val hold = c.p.keepAlive.hold("Recovering ${s.name}", title)
            try {
                work(r)
            } finally {
                // Closing the hold in finally releases it even when the work throws or the
                // coroutine is cancelled.
                hold.close()
            }
        }
    }

    fun begin(s: Server) = go(s, "Getting back into ${s.name}") { start() }
    fun resume(s: Server) = go(s, "Getting back into ${s.name}") { resume() }
    fun retry(s: Server) = go(s, "Trying the step again") { retry() }
    fun switchBack(s: Server) = go(s, "Switching rescue mode off") { switchBack() }
}
