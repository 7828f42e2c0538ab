package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.Wg
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairHub internal constructor(private val controller: Controller) {

    /**
     * passwordTick skips ids in this set, so it asks each server at most once. askPassword itself
     * does not check the set, so a join can ask again.
     */
    internal val passwordAsked = HashSet<String>()

    fun join(password: String) {
        val invite = pendingJoin ?: return
        // Ignores a second join while one is running, so two requests never race on the same
        // invite.
        if (phase == PairPhase.WORKING) return
        if (password.length < 12) {
            phase = PairPhase.FAILED; message = "Choose a password of at least twelve characters."; return
        }
        phase = PairPhase.WORKING; message = "Joining"
        target = invite.name; pairedId = null
        beginSteps(controller.networks.available)
        controller.scope.launch(controller.p.uiDispatcher) {
            val reachable = reachable(invite.addresses)
            if (reachable.isEmpty()) {
                phase = PairPhase.FAILED; steps.fail()
                message = cantReach("")
                return@launch
            }
            steps.sent(controller.p.now())
            val address = reachable.first()

            // WireGuard keys are made only when a network is available; without
            // them the join still goes ahead and the VPN offer is skipped.
            val keys = if (controller.networks.available) Wg.generate(controller.p.crypto) else null

            val response = withContext(controller.p.io) {
                controller.setupServer.join(address, invite.serverId, invite.pin, invite.pins, password, keys?.publicKey)
            }
            // The full redeemed response is kept for the VPN offer, while finish only gets the
            // redeemed part.
            val redeemed = (response as? AppResult.Ok)?.value
            if (response is AppResult.Ok) steps.accepted(controller.p.now())
            val result = if (response is AppResult.Ok) AppResult.Ok(response.value.redeemed) else response as AppResult.Err

            // pendingJoin is cleared only after finish succeeds. On any failure, including an
            // unreachable server, the invite stays and join can be retried.
            if (!finish(result, invite.serverId, invite.addresses, invite.pins, address, false, openInternet = true)) {
                steps.fail(); return@launch
            }
            pendingJoin = null

            // Apply the VPN offer when server, keys and offer are all there; a failure
            // the server reported is explained instead, if it can be.
            val server = redeemed?.let { r -> controller.servers.firstOrNull { it.paired?.serverId == r.redeemed.serverId } }
            val offer = redeemed?.vpn
            // A null note leaves the "Joining" message as it was, so only a VPN outcome replaces
            // it.
            val vpnNote: String? = when {
                server == null || keys == null || offer == null -> null
                else -> offer.failed?.let { vpnWhy(it) } ?: joinVpn(server, keys, offer)
            }
            steps.saved(controller.p.now())
            if (server != null) settle(server, expectNetwork = false)
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            if (vpnNote != null) message = vpnNote

            // Offer the password screen if the joined server still needs one.
            if (server != null) askPassword(server.id)

            // Otherwise the typed password goes to the first-password flow.
            if (server != null && server.paired?.needsPassword != true) {
                controller.firstPassword.afterJoin(server, password)
            }
        }
    }

    /**
     * Opens the choose-password screen for a server that still needs a password,
     * and records in [passwordAsked] that it was asked.
     */
    internal fun askPassword(serverId: String) {
        val server = controller.servers.firstOrNull { it.id == serverId } ?: return
        // A server with no paired data counts as not needing a password.
        if (server.paired?.needsPassword != true) return
        passwordAsked += server.id
        controller.go(Screen.ChoosePassword(server.id))
    }

    /**
     * On the home screen with no gate showing, asks once for the first online
     * server that still needs a password.
     */
    fun passwordTick() {
        if (controller.demo || controller.screen != Screen.Home || controller.introStage != Controller.IntroStage.NONE ||
            controller.termsGate || controller.vpnGateShown) return
        // Picks the first match in server order, so one server is asked per tick.
        val server = controller.servers.firstOrNull {
            it.paired?.needsPassword == true && it.id !in passwordAsked &&
                controller.reach[it.id] == Reach.ONLINE
        } ?: return
        askPassword(server.id)
    }

}
