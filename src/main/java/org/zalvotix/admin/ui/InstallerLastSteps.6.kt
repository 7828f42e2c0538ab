package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.app.ConnectKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OffsiteHub
import org.zalvotix.admin.app.OffsiteKind
import org.zalvotix.admin.app.OffsiteOption
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

private suspend fun delay2() { delay(50) }

// One offsite option card; pills defaults to none.
private fun offsitePageBlock(kind: OffsiteKind, title: String, line: String,
    icon: ImageVector, art: ImageVector, info: String,
    pills: List<Pair<String, Color>> = emptyList(), go: () -> Unit): (@Composable (Modifier) -> Unit) = { m ->
    TopicBlock(title, line, icon, m, onClick = go, art = art, pills = pills, info = info)
}
/**
 * Yields an empty string when no option of kind k exists.
 */
private fun offsitePageNote(opts: List<OffsiteOption>, k: OffsiteKind) = opts.firstOrNull { it.kind == k }?.note ?: ""
/**
 * Clears the open panel before moving to the next step.
 */
private fun offsitePageAdvance(hub: OffsiteHub, ins: Installer, ok: ActResult.Ok) { hub.open = null; ins.advance() }
private fun offsitePickServer(c: Controller, hub: OffsiteHub, ins: Installer, own: String) {
    val on = c.servers.firstOrNull { it.id == own }
    // When no server matches own, the "mine" panel opens instead, so the user can pick one there.
    if (on != null) { hub.open = null; ins.openBackupServerOn(on) } else hub.open = "mine"
}
private fun connectAdvance(ins: Installer, ok: ActResult.Ok) { ins.advance() }
private fun connectChoose(a: Actor, x: StepCtx, c: Controller, kind: ConnectKind?,
    ins: Installer, code: MutableState<String>, mine: List<Server>, hub: ConnectHub,
    s: Server, relay: MutableState<String>, viaServer: MutableState<String>) {
    when (kind) {
        ConnectKind.LP_RELAY -> a.run(ConnectStep, x,
            StepChoice("lp", "Relay", config = mapOf("code" to code.value))) {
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
private fun bsPairGo(lp: Server?, bs: Server?, c: Controller, hub: OffsiteHub, error: MutableState<String>) {
    // Does nothing unless both servers are set. A null result from pair clears the error to an
    // empty string.
    if (lp != null && bs != null) c.scope.launch { error.value = hub.pair(lp, bs).orEmpty() }
}
