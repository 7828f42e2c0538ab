/*
 * Tracks whether the server's unlock address identity is trusted, and offers to pin it or to add
 * the brand's key. The step applies only when no path is set and an unlock is present. look
 * returns Done when a real unlock or an encryption done here proved the identity. Otherwise it
 * weighs the pin state against reachability, then checks which key the disk unlocks with.
 */
package org.zalvotix.admin.install

import kotlin.collections.listOf
import org.zalvotix.admin.app.proposeUnlockKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach

object UnlockStep : Step() {
    override val id = "unlock"
    override val title = "Unlock address"

    override fun applies(x: StepCtx): Boolean = x.path == null && x.server?.unlock != null

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (s.unlockKeyVerified || s.madeHere.contains("encrypt"))
            return StepStatus.Done("Proved by a real unlock")
        // not pinned yet: still to do unless the server is online, where it waits for the next locked restart
        if (x.c.setup.unlockPinned(s) == false && x.c.reach[s.id] != Reach.ONLINE) return StepStatus.ToDo
        if (x.c.setup.unlockPinned(s) == false) return StepStatus.Done("Can be checked the next time the server is locked after a restart")
        // This is reached when the pin state is true or null. A server that has its own key
        // fingerprint but none recorded for the unlock key gets the Found status.
        if (s.unlockKeyFp == null && s.keyFp != null)
            return StepStatus.Found(
                "The disk unlocks with your own key. ${Brand.name}'s key isn't added to it.",
                listOf(KEEP, StepChoice("addkey", "Add ${Brand.name}'s key", "Shown as a preview first."))
            )
        return StepStatus.Done("Its identity is trusted")
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Trust the unlock address",
        body = "${Brand.name} learns the unlock address's identity once and warns if it ever changes.",
        choices = listOf(StepChoice("pin", "Check its identity", "While the server waits at its lock screen.", default = true)),
        info = "You are shown the fingerprint and say yes once. Compare it with your provider's console."
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // Any choice id other than keep and addkey, including pin, starts reading the identity.
        return when (choice.id) {
            "keep" -> { x.choose(id, "keep"); ActResult.Ok("Left as it is.") }
            "addkey" -> { x.c.adopt.proposeUnlockKey(s); ActResult.Ok("Preview shown.") }
            else -> { x.c.setup.startPin(s); ActResult.Ok("Reading its identity.") }
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false)
        // A null pin state passes as well as true; only an explicit false fails.
        return Verified(x.c.setup.unlockPinned(s) != false, "")
    }
}
