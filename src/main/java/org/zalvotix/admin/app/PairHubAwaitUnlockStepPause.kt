package org.zalvotix.admin.app

// Wait one polling step.
internal class PairHubAwaitUnlockStepPause(private val hub: PairHub, private val step: Long) {
    /**
     * Pause length is the step set at construction; nothing here checks it.
     */
    suspend operator fun invoke() { hub.c.p.sleep(step) }
}
