package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * Rent path: reinstall the rental to Debian. Destructive, so gated by typing
 * the name, and by a confirmation when the server looks to be in use.
 */
object ReinstallStep : Step() {
    override val id = "reinstall"
    override val title = "Reinstall"
    override fun applies(x: StepCtx) = x.path == PathId.RENT

    override fun look(x: StepCtx) =
        if (x.c.wizard.reinstallPhase == Phase.DONE) StepStatus.Done("Debian is installed")
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        question    = "Reinstalling erases all data",
        body     = "Everything on the server is deleted.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val w = x.c.wizard
        // A missing typed value is matched as an empty string.
        if (!w.nameMatches(choice.values["typed"] ?: "")) return ActResult.Failed("Type the server's name to confirm.")
        if (w.key == null) return ActResult.Failed("Choose the SSH key first.")
        // Only the exact string "true" lifts the in-use guard.
        if (w.inUse() && choice.values["override"] != "true") return ActResult.Failed("The server looks to be in use. Confirm that you want to erase it anyway.")
        w.reinstall()
        // Ok means the reinstall has started. Look and verify report done only once the phase
        // reaches DONE.
        return ActResult.Ok("Started.")
    }

    override suspend fun verify(x: StepCtx) = Verified(x.c.wizard.reinstallPhase == Phase.DONE, x.c.wizard.reinstallMessage)
}
