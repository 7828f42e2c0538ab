package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server

/** The confirmation dialog for the quick action pending on this server, one per kind of action. */
@Composable
fun QuickDialogs(c: Controller, s: Server) {
    // Only one quick dialog is pending at a time, across all servers. Every server's page calls
    // this, so the id check keeps it from opening on the others.
    val kind = c.quickDialog
    if (kind == null || kind.serverId != s.id) return

    when (kind.kind) {
        QuickKind.RESTART -> {
            val ready = c.restartReadiness(s)
            val why = restartWhy(c, s)
            // When the server can't be unlocked after a restart, the plain Restart action is
            // replaced by Fix first, and restarting needs the explicit override below.
            if (ready.ready) {
                LpDialog(
                    title = "Restart ${s.name}?",
                    onClose = { c.cancelQuick() },
                    actions = {
                        PillButton(
                            "Restart", LpIcons.power,
                            style = PillStyle.PRIMARY, onClick = { c.confirmRestart(s) }
                        )
                    },
                    icon = LpIcons.power,
                ) {
                    // The reason for restarting, if there is one, is shown whether or not the
                    // server is ready.
                    if (why != null) Fact(why, LpIcons.refresh, tint = Lp.amber)
                    Fact("Offline for a minute or two", LpIcons.clock)
                    Fact("Checks first that no backup or update is running", LpIcons.check)
                    if (ready.encrypted) Fact(
                        "Unlocked with the disk password in LibreVault",
                        LpIcons.lock, tint = Lp.green
                    )
                }
            } else {
                LpDialog(
                    title = "Restart ${s.name}?",
                    onClose = { c.cancelQuick() },
                    actions = {
                        PillButton(
                            "Fix first", LpIcons.key,
                            style = PillStyle.PRIMARY,
                            onClick = { c.cancelQuick(); fixBeforeRestart(c, s, ready) }
                        )
                    },
                ) {
                    Fact("Can't unlock it yet", LpIcons.warn, tint = Lp.red)
                    if (ready.keyMissing) Fact(
                        "This phone has no unlock key for ${s.name}, so it can't open the disk after the restart",
                        LpIcons.key,
                    )
                    // If LibreVault is locked, only that reason is shown, because whether a
                    // password is saved can't matter until it opens.
                    if (ready.secretsLocked) Fact(
                        "LibreVault is not ready, so the saved disk password can't be used",
                        LpIcons.lock,
                    ) else if (ready.passwordMissing) Fact(
                        "The disk password isn't kept in LibreVault", LpIcons.key,
                    )
                    Fact(
                        "If you restart now, ${s.name} will stay off until you unlock it from another way in",
                        LpIcons.power,
                    )
                    if (why != null) Fact(why, LpIcons.refresh, tint = Lp.amber)
                    PillButton(
                        "Restart anyway", LpIcons.power,
                        style = PillStyle.DANGER,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { c.confirmRestart(s, force = true) }
                    )
                }
            }
        }
        QuickKind.OVH_RESTART -> LpDialog(
            title = "Restart ${s.name} through OVH?",
            onClose = { c.cancelQuick() },
            actions = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.restart(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Restart through OVH") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "This is like pressing the reset button", LpIcons.power, tint = Lp.amber,
            )
            Fact(
                "It does not check whether a backup or an update is running",
                LpIcons.warn, tint = Lp.amber,
            )
            Fact("Use it when SSH doesn't answer", LpIcons.terminal)
            Fact(
                "When the server does answer, Restart in Quick actions is the careful way",
                LpIcons.check,
            )
            // A server with unlock set needs its disk unlocked after any restart that bypasses the
            // careful path.
            if (s.unlock != null) Fact(
                "It will need its unlock password", LpIcons.lock, tint = Lp.amber,
            )
        }
        QuickKind.OVH_RESCUE_ON -> LpDialog(
            title = "Start ${s.name} in rescue mode?",
            onClose = { c.cancelQuick() },
            actions = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.rescueOn(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Start in rescue mode") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "${s.name} restarts into a temporary system, so everything on it stops until rescue mode is switched off",
                LpIcons.power, tint = Lp.amber,
            )
            Fact("OVH emails you a one-time root password", LpIcons.key)
            Fact(
                "If the restart does not happen, rescue mode is switched off again and you are told",
                LpIcons.check,
            )
        }
        QuickKind.OVH_RESCUE_OFF -> LpDialog(
            title = "Switch rescue mode off for ${s.name}?",
            onClose = { c.cancelQuick() },
            actions = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.rescueOff(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Switch rescue mode off") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "${s.name} restarts into its own system", LpIcons.power, tint = Lp.amber,
            )
            // Leaving rescue mode boots the server's own system, which still needs its unlock
            // password when it has one.
            if (s.unlock != null) Fact(
                "It will need its unlock password", LpIcons.lock, tint = Lp.amber,
            )
        }
        QuickKind.OVH_OFF -> {
            // The typed text starts empty, so Turn off stays disabled until the name is typed. The
            // state lives only inside this branch and is dropped when another kind of dialog, or
            // none, is shown.
            var typed by remember { mutableStateOf("") }
            // Surrounding spaces and letter case are ignored, so " WEB1 " matches a server named
            // "web1".
            val matched = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(
                title = "Turn off ${s.name}?",
                onClose = { c.cancelQuick() },
                actions = {
                    LpTextButton(
                        onClick = { c.cancelQuick(); c.ovh.powerOff(s) },
                        icon = LpIcons.power, tint = Lp.red, enabled = matched,
                    ) { Text("Turn off") }
                },
                icon = LpIcons.power,
            ) {
                Fact(
                    "Everything on it stops until you turn it on again",
                    LpIcons.power, tint = Lp.amber,
                )
                Fact("You can do that here, from this page", LpIcons.check)
                LpField(
                    "Type \"${s.name}\" to confirm", typed,
                    { typed = it }
                )
            }
        }
        QuickKind.SHUTDOWN -> {
            // This works like the Turn off dialog: Shut down stays disabled until the server's
            // name is typed, and the state is dropped when this branch leaves the screen.
            var typed by remember { mutableStateOf("") }
            val matched = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(
                title = "Shut down ${s.name}?",
                onClose = { c.cancelQuick() },
                actions = {
                    LpTextButton(
                        onClick = { c.confirmShutdown(s) },
                        icon = LpIcons.power, tint = Lp.red, enabled = matched,
                    ) { Text("Shut down") }
                },
                icon = LpIcons.power,
            ) {
                // Whether OVH can act on this server decides whether the shutdown can be undone
                // from this page.
                if (c.ovh.canAct(s)) {
                    Fact(
                        "You can turn it on again from this page, through OVH",
                        LpIcons.power, tint = Lp.amber,
                    )
                    Fact(
                        "If you only want it to come back, use Restart instead",
                        LpIcons.refresh,
                    )
                } else {
                    // With no known hosting company, the wording falls back to a generic
                    // provider's panel.
                    val company = hostingOf(c, s).company?.name
                    val panel = if (company != null) "$company's panel"
                    else "your provider's panel"
                    Fact(
                        "It stays off until started again from $panel or by power on",
                        LpIcons.warn, tint = Lp.red,
                    )
                    Fact("Nothing in ZalvoTix can start it again", LpIcons.power)
                    Fact(
                        "If you only want it to come back, use Restart instead", LpIcons.refresh
                    )
                }
                LpField(
                    "Type \"${s.name}\" to confirm", typed,
                    { typed = it }
                )
            }
        }
    }
}
