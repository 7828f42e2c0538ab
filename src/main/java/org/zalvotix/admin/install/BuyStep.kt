/*
 * Runs the paid purchase step of the install wizard on paths that buy a server, using the shared
 * wizard state. look reports it done once the buy phase is DONE or a purchase is already recorded.
 * act needs a quote plus "agreed" and "confirmed" values of exactly "true", then calls buyNow and
 * maps the resulting phase to the step result.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * The paying confirmation: nothing is bought before the terms are agreed and the order is confirmed.
 */
object BuyStep : Step() {
    override val id = "buy"
    override val title = "Choose and buy"
    override fun applies(x: StepCtx) = x.path.buys
    /**
     * A stored purchase counts as done even when the phase is not DONE.
     */
    override fun look(x: StepCtx): StepStatus =
        if (x.c.wizard.buyPhase == Phase.DONE || x.c.wizard.purchase != null) StepStatus.Done("Ordered")
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        "Confirm the order",
        "Real money is spent when you confirm.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val w = x.c.wizard
        if (w.quote == null) return ActResult.Failed("There is no price yet. Choose a plan first.")
        if (choice.values["agreed"] != "true") {
            return ActResult.Failed("Tick the box to agree to the company's terms first.")
        }
        if (choice.values["confirmed"] != "true") {
            return ActResult.Failed("Confirm the order first: nothing is bought before you say yes.")
        }

        w.buyNow()
        // Only FAILED is a failure, so any other phase right after buyNow is reported as Ok.
        return when (w.buyPhase) {
            Phase.FAILED -> ActResult.Failed(w.buyMessage)
            else -> ActResult.Ok(w.buyMessage)
        }
    }

    /**
     * Stricter than look: it passes only on DONE, not on a recorded purchase.
     */
    override suspend fun verify(x: StepCtx) = Verified(
        x.c.wizard.buyPhase == Phase.DONE,
        x.c.wizard.buyMessage,
    )
}
