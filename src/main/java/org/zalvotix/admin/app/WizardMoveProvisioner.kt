/*
 * Carries a server move through buying and setup by driving the controller's wizard engine and
 * installer, both shared, mutable state. make either reuses a known server id or buys one. To buy,
 * it fetches the catalogue, picks plan and place, waits for a quote, checks it against the shown
 * price, then orders and polls until the purchase phase ends. It then prepares the disk key and
 * password and polls the install run until it stops. Every failure is raised as a MoveFailure
 * message, and the finally block clears the installer's run and path either way.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.ovh.Money

/**
 * A [MoveProvisioner] that orders the new server through the wizard and
 * sets it up through the installer.
 */
class WizardMoveProvisioner(private val controller: Controller) : MoveProvisioner {

    override suspend fun make(m: ServerMove, hooks: MoveHooks): String? {
        val pick = m.pick ?: throw MoveFailure("No size was picked.")
        val install = controller.installer
        val engine = controller.wizard
        val order = install.safety
        install.path = PathId.BUY
        install.provider = pick.provider
        try {
            engine.buying = true
            // A server that is already known is reused, so a retry never orders twice.
            var serverId = m.bId?.also { engine.serverId = it } ?: run {
                // Purchased with no bId means an order went through but no id came back, so it
                // stops rather than order a second server.
                if (m.purchased) {
                    throw MoveFailure(
                        "The order was placed but the new server has not shown up. " +
                            "Find it in your company's account, choose it under \"One of your servers\", and try again. " +
                            "It will not be ordered twice.",
                    )
                }
                val hub = engine.hub
                if (hub.connected.not()) throw MoveFailure("The hosting company is not linked any more.")
                hooks.say("Asking for the price")
                val catalogue = withContext(controller.p.io) { hub.provider.plans(engine.subsidiary) }
                val plan = catalogue.plans.firstOrNull { it.code == pick.planCode }
                    ?: throw MoveFailure("That size is not on sale any more. Pick another.")
                // Falls back to the plan's first place when the picked one is gone; only a plan
                // with no places fails.
                val place = plan.places.firstOrNull { it.code == pick.placeCode } ?: plan.places.firstOrNull()
                    ?: throw MoveFailure("That size is out of stock. Pick another.")
                engine.catalogue = catalogue
                engine.loadKeys()
                engine.pickPlan(plan, place)
                // pickPlan starts the quote; this polls every 200 ms until it settles.
                while (engine.quoteBusy) delay(200)
                val priced = engine.quote
                    ?: throw MoveFailure(engine.quoteError ?: "The company would not price that. Nothing was bought.")
                // Refuse an exact quote that is more than 2% above the price shown.
                val headline = if (catalogue.listPrice) plan.monthly else plan.monthlyWithVat
                // Example: a headline of 10.00 allows up to 10.21, so an exact quote of 10.22 is
                // refused; a quote that is not exact is never checked.
                if (priced.exact && priced.withTax > headline * 1.02 + 0.01) {
                    throw MoveFailure(
                        "The price changed to ${Money.format(priced.withTax, priced.currency)} a month. Nothing was bought.",
                    )
                }
                hooks.purchasing()
                hooks.say("Ordering the server")
                engine.buyNow()
                // Any phase other than DONE after RUNNING counts as failure, using the engine's
                // message when it has one.
                while (engine.buyPhase == Phase.RUNNING) delay(1_000)
                if (engine.buyPhase != Phase.DONE) {
                    throw MoveFailure(engine.buyMessage.ifBlank { "The order did not finish." })
                }
                val id = engine.serverId ?: throw MoveFailure("The new server was not found.")
                // The id is reported as soon as it exists, before setup starts.
                hooks.adopted(id)
                id
            }
            hooks.say("Making the key and the disk password")
            order.disk = DiskChoice.SAVED
            order.prepare()
            if (order.ready().not()) {
                throw MoveFailure(order.error.ifBlank { "The new server's key or disk password could not be made." })
            }
            // Clears any previous run's state before starting.
            install.run.reset()
            hooks.say("Encrypting the disk and installing ZalvoTix")
            install.run.start()
            // This loop has no time limit; it ends only when the run stops or a rescue password is
            // wanted.
            while (install.run.running) {
                // A rescue password cannot be asked for here.
                if (engine.wantsRescuePassword) {
                    throw MoveFailure(
                        "The company needs a password from you for this step. " +
                            "Use Add a server for it, then choose it under \"One of your servers\".",
                    )
                }
                delay(1_000)
            }
            if (install.run.finished.not()) {
                throw MoveFailure(install.run.error.ifBlank { "The new server could not be set up." })
            }
            return serverId
        } finally {
            // Runs on success and on every failure, undoing the path set at the top.
            install.run.reset()
            install.path = null
        }
    }
}
