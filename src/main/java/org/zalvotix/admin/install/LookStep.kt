package org.zalvotix.admin.install

import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.status.SshMode

// ── Look at the server ───────────────────────────────────────────────
//
// Automatic. Detection is itself the answer: the server either yields an
// inventory (held in AdoptHub) or it yields a reason. Only applies on the
// plain path.

object LookStep : Step() {
    override val id = "look"
    override val title = "Read-only look"

    override fun applies(x: StepCtx) = x.path == PathId.PLAIN

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        val inv = x.c.adopt.inventory[s.id]
        if (inv != null) return StepStatus.Done("Looked at")
        // An unsupported server gives no inventory, yet it counts as looked at so the step doesn't
        // stay open.
        if (x.c.adopt.scan[s.id]?.phase == ScanPhase.UNSUPPORTED) return StepStatus.Done("Looked at")
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Look at the server",
        body = "Reads its SSH, disk unlock and security setup. Nothing is changed.")

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")

        // The look runs over SSH, so refuse until the server answers and its
        // SSH login is accepted.
        if (!(x.c.reach[s.id] == Reach.ONLINE && x.c.sshMode[s.id] == SshMode.OK))
            return ActResult.Failed("The server doesn't answer, or its SSH login isn't accepted yet.")

        // The outcome is read back from AdoptHub afterwards, not taken from this call.
        x.c.adopt.scanNow(s)
        val scan = x.c.adopt.scan[s.id]
        // This is the same test look() uses, so act and detection agree.
        return if (x.c.adopt.inventory[s.id] != null || scan?.phase == ScanPhase.UNSUPPORTED)
            // When there is no message, the result text is an empty string.
            ActResult.Ok(scan?.message.orEmpty())
        else
            // No inventory and not a known unsupported case: say what happened.
            ActResult.Failed(scan?.message?.takeIf { it.isNotBlank() } ?: "No answer.")
    }

    /**
     * This reruns detection instead of relying on what act returned.
     */
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)
}
