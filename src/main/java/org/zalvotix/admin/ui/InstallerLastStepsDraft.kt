// Drafted against names that exist nowhere here (connectOwnRelay).
// Nothing calls it: ConnectPage's footer connects through ConnectHub (connect, connectMine) instead.
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.app.ConnectKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

private fun connectAdvance(ins: Installer, ok: ActResult.Ok) { ins.advance() }
private fun connectChoose(a: Actor, x: StepCtx, c: Controller, kind: ConnectKind?,
    ins: Installer, code: MutableState<String>, mine: List<Server>, hub: ConnectHub,
    s: Server, relay: MutableState<String>, viaServer: MutableState<String>) {
    when (kind) {
        ConnectKind.LP_RELAY -> a.run(ConnectStep, x,
            StepChoice("lp", "Relay", values = mapOf("code" to code.value))) {
            connectAdvance(ins, it) }
        // Runs in the controller's scope rather than through the actor, so no advance callback
        // fires here.
        ConnectKind.OWN_RELAY -> c.scope.launch { connectOwnRelay(mine, hub, s, a, x, code, relay, viaServer, ins) }
        ConnectKind.NOT_NEEDED -> a.run(ConnectStep, x, StepChoice("none", "Not needed")) {
            connectAdvance(ins, it) }
        // With no kind chosen, nothing runs and the step stays open.
        null -> {}
    }
}
