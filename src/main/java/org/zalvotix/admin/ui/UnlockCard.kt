/*
 * Renders the disk-unlock card for one server from the state in an UnlockPanel and the Controller,
 * and sends every user action back to the controller. UnlockCard first decides between a single
 * auto-unlock line and the full card. The auto line is used when a saved password is in auto mode
 * and the panel is asking, or has failed only while waiting on the vault. The full card's body
 * switches on panel.phase between a step list, a new-key approval, a changed-key warning and the
 * password form. Two effects run per panel: one polls vault availability every 1.5 seconds, and
 * one turns a vault-only failure back into a password prompt once the vault opens.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

/**
 * Card for unlocking a server's encrypted disk:
 *  - password form with optional saving in LibreVault, or a single auto-unlock line
 *    when a saved password is used automatically.
 *  - Unlock-port key UI: fingerprint-based approval on a new key, a warning on a changed key.
 *  - Step indicator for connect/password check/start; a static dot instead of the spinner
 *    when motion is reduced.
 */

private val StepNames = listOf("Connecting", "Checking the password", "Unlocked, starting up", "Online")

@Composable
fun UnlockCard(c: Controller, s: Server, panel: UnlockPanel, modifier: Modifier = Modifier) {
    // Keyed on panel, so a new panel object starts with an empty field; the send lambda also
    // clears it on every submit.
    var typed by remember(panel) { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Re-runs on each phase change and asks for focus only when the panel can take input.
    // runCatching absorbs the exception requestFocus throws when the requester is not attached, as
    // happens while the auto-unlock line replaces the form.
    LaunchedEffect(panel.phase) { if (panel.canSubmit) runCatching { focus.requestFocus() } }

    // Poll whether LibreVault is open; on a change, bump the secrets revision.
    var vaultOpen by remember { mutableStateOf(c.secretsAvailable) }
    // Restarts for each new panel and is cancelled when the card leaves composition; the loop
    // itself never exits.
    LaunchedEffect(panel) {
        while (true) {
            delay(1500)
            val now = c.secretsAvailable
            // Only a change counts: closed to open, or open to closed, updates vaultOpen and
            // increments secretsRev once, and repeated equal reads do nothing.
            if (now != vaultOpen) { vaultOpen = now; c.secretsRev++ }
        }
    }
    // Once LibreVault is open, a failure that only waited on the vault goes
    // back to asking for the password.
    LaunchedEffect(vaultOpen, panel.phase, panel.message) {
        // True only when the vault is open, the phase is FAILED, and the message is a vault or key
        // line other than the one literal sentence compared here, which is left standing.
        val waitingOnVault = vaultOpen && panel.phase == UnlockPhase.FAILED &&
            panel.message != "Unlock LibreVault to continue. The saved password is used as soon as it is open." &&
            (LibreVaultNeeded.isVaultLine(panel.message) || LibreVaultNeeded.isKeyLine(panel.message))
        // Back to ASK with an empty message, so Form shows no note and the auto-line condition
        // below can match again.
        if (waitingOnVault) { panel.phase = UnlockPhase.ASK; panel.message = "" }
    }

    // A request to type the password by hand is taken over for this server
    // and then cleared on the controller.
    var manual by remember(panel) { mutableStateOf(c.unlockManualFor == s.id) }
    // The flag was already read into manual when this panel's state was created; nulling it here
    // makes the request count once.
    LaunchedEffect(panel) { if (c.unlockManualFor == s.id) c.unlockManualFor = null }

    // With a saved password in auto mode, show only the auto-unlock line
    // instead of the password form. Scoped to ASK/FAILED (vault-wait) only
    // so no mid-run UI (progress, wrong-password retry, key confirmation)
    // can get lost behind it.
    val vaultWait = panel.phase == UnlockPhase.FAILED &&
        (LibreVaultNeeded.isVaultLine(panel.message) || LibreVaultNeeded.isKeyLine(panel.message))
    // All four must hold: no manual request, a saved password, auto mode for this server, and
    // phase ASK or a vault-wait failure. Example: FAILED with a wrong-password message is neither
    // a vault line nor a key line, so the full form appears with the red note.
    if (!manual && c.savedUnlock(s) && c.unlockMode(s) == StepMode.AUTO &&
        (panel.phase == UnlockPhase.ASK || vaultWait)) {
        // Shows the waiting state for a vault-wait failure or whenever secrets status is LOCKED;
        // the return skips the whole card below.
        AutoUnlockLine(c, s, vaultWait || c.secrets.status == SecretsStatus.LOCKED,
                       { manual = true })
        return
    }

    LpCard(modifier, true) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(Modifier.weight(1f)) {
                CardTitle(
                    LpIcons.unlock, "Unlock ${s.name}",
                    when (panel.phase) {
                        UnlockPhase.ONLINE -> "Online"
                        UnlockPhase.NEW_KEY -> "New server identity"
                        UnlockPhase.CHANGED_KEY -> "Identity changed"
                        else -> "Disk password"
                    },
                )
            }
            InfoButton("Your password and privacy", "SSH encrypts everything between this computer and the server. On this computer the password is typed straight to the server's unlock port. ${Brand.name} never writes it to a log, and saves it only if you switch on \"Save in LibreVault\".")
            Box(Modifier.size(36.dp).clip(CircleShape)
                .clickable { c.closeUnlock() }, contentAlignment = Alignment.Center) {
                Icon(LpIcons.x, "Close", Modifier.size(16.dp), tint = Lp.muted)
            }
        }
        VSpace(8)
        Text("The server's disk is locked so nobody can read it while it is off. Type its password to start it.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        VSpace(14)

        // The four progress phases share the step list, NEW_KEY and CHANGED_KEY have their own
        // bodies, and every other phase, ASK and FAILED included, gets the password form.
        when (panel.phase) {
            UnlockPhase.ONLINE, UnlockPhase.CONNECTING, UnlockPhase.CHECKING, UnlockPhase.STARTING
                -> Steps(panel.phase)

            UnlockPhase.NEW_KEY -> NewKey(c, s, panel)

            UnlockPhase.CHANGED_KEY -> {
                // Fingerprint change is MITM-relevant: full warning, no bypass.
                NoteLine(panel.message, Lp.red, LpIcons.warn)
                VSpace(12)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Close is the only action here; this branch offers no way to accept the
                    // changed key.
                    PillButton("Close", LpIcons.x, onClick = { c.closeUnlock() },
                        style = PillStyle.OUTLINED, modifier = Modifier.width(130.dp))
                }
            }

            else -> Form(c, s, panel, typed, { typed = it }, focus, {
                // Copies and clears before submitting, so the field is emptied whatever
                // submitUnlock does; an empty copy is sent when Enter or Unlock was allowed by a
                // saved password alone.
                val t = typed; typed = ""; c.submitUnlock(s, t)
            })
        }

        // Done appears only once online, below a step list where every row is ticked.
        if (panel.phase == UnlockPhase.ONLINE) {
            VSpace(12)
            PillButton("Done", LpIcons.check, onClick = { c.closeUnlock() },
                style = PillStyle.TONAL, modifier = Modifier.width(130.dp))
        }
        // Progress message while the server is starting up.
        if (panel.working && panel.phase == UnlockPhase.STARTING && panel.message.isNotBlank()) {
            VSpace(8); Text(panel.message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ----------- pieces -------------------------------------------------------------

@Composable
private fun Form(c: Controller, s: Server, panel: UnlockPanel, typed: String,
                 onTyped: (String) -> Unit, focus: FocusRequester, send: () -> Unit) {
    // The hint appears only when a saved password exists, matching the cases where an empty submit
    // is allowed.
    val hint = if (c.savedUnlock(s)) "The saved password is used if you leave this empty" else ""
    LpField("Disk password", typed, onTyped, Modifier.focusRequester(focus).onPreviewKeyEvent {
        // Enter or keypad Enter on key-down sends and consumes the event under the same condition
        // that enables the Unlock button. Otherwise it returns false and the event passes on, so
        // Enter on an empty field with nothing saved sends nothing.
        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter) && (typed.isNotEmpty() || c.savedUnlock(s))) { send(); true } else false
    }, secret = true, placeholder = hint)

    // Messages that only wait on LibreVault are not password mistakes and
    // are not shown in red here. Genuine errors (SSH, wrong password, key)
    // always still show.
    val msg = panel.message
    val vaultReason = msg.isNotBlank() &&
        (LibreVaultNeeded.isVaultLine(msg) || LibreVaultNeeded.isKeyLine(msg))
    // A blank message never shows a note; a non-blank vault or key line is hidden here and shown
    // only by the auto line.
    if (msg.isNotBlank() && !vaultReason) {
        VSpace(10)
        NoteLine(msg, Lp.red, LpIcons.warn)
    }

    VSpace(12)
    val saved = c.savedUnlock(s)
    // The remember switch is composed only while secrets are available; panel.remember keeps its
    // value while the switch is hidden.
    if (c.secretsAvailable) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            LpSwitch(panel.remember, { panel.remember = it }, label = "Remember the disk password")
            Spacer(Modifier.width(8.dp))
            Text("Save in LibreVault", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            InfoButton("Saving in LibreVault", "The password goes to LibreVault, only after it has worked once. Next time you can leave the field empty. Anyone who can open LibreVault could then unlock this server's disk, so leave it off if you would rather type it every time.")
        }
    }

    VSpace(12)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Enabled by typed text or a saved password, the same rule the Enter handler applies.
        PillButton("Unlock", LpIcons.unlock, enabled = typed.isNotEmpty() || saved,
            style = PillStyle.FILLED, modifier = Modifier.width(150.dp), onClick = send)
        // Forget is offered only while a saved password exists; removing it is left to the
        // controller.
        if (saved) PillButton("Forget saved", LpIcons.trash, style = PillStyle.OUTLINED,
            onClick = { c.forgetUnlock(s) })
        Spacer(Modifier.weight(1f))
        // Offered only on devices that can open a terminal.
        if (c.p.device.canTerminal)
            Text("Open in a terminal", color = Lp.cyan, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { c.unlockExternal(s) }.padding(8.dp))
    }
}

@Composable
private fun Steps(phase: UnlockPhase) {
    // The phase order maps onto the step list; later phases stay on the last step.
    val step = phase.ordinal.coerceIn(0, 3)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StepNames.forEachIndexed { i, name ->
            val state = if (i < step || phase == UnlockPhase.ONLINE) 2 else if (i == step) 1 else 0
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when (state) {
                        2 -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                        1 -> if (reducedMotion()) Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                             else CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        else -> Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(name,
                    color = when (state) { 2 -> Lp.ink; 1 -> Lp.ink; else -> Lp.faint },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp))
            }
        }
    }
}

@Composable
private fun NewKey(c: Controller, s: Server, panel: UnlockPanel) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text("This is the first time ${s.name}'s unlock address is used here. Check that this identity is the server's before you trust it:",
            modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        InfoButton("Trusting a server's identity",
            "The unlock address has its own identity, separate from the server's normal one. " +
                "If you trust it now, ${Brand.name} remembers it (in ~/.ssh/known_hosts_unlock) " +
                "and warns you if it ever changes. You can compare these letters with what your " +
                "provider's console shows, or trust it if you are at home on a network you control.")
    }
    VSpace(10)
    Column(Modifier.fillMaxWidth().insetGlass().padding(12.dp),
           verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (panel.fingerprints.ifEmpty { listOf("(couldn't read the fingerprint)") }).forEach {
            Text(it, color = Lp.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
    VSpace(12)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both buttons only call the controller; this card does not change panel itself.
        PillButton("Trust and continue", LpIcons.shield, onClick = { c.trustUnlockKey(s) }, style = PillStyle.FILLED)
        PillButton("Cancel", LpIcons.x, onClick = { c.refuseUnlockKey(s) }, style = PillStyle.OUTLINED)
    }
}

/**
 * The one line shown instead of the password form when a saved password unlocks this server:
 * unlock with it, or, while LibreVault is [waiting], say so. [onManual] switches to typing it.
 */
@Composable
private fun AutoUnlockLine(c: Controller, s: Server, waiting: Boolean, onManual: () -> Unit) {
    LpCard(Modifier, true) {
        CardTitle(LpIcons.unlock, "Unlock ${s.name}",
            if (waiting) "Waiting for LibreVault" else "With the saved disk password")
        VSpace(10)
        // While waiting, the status line replaces the button, so no unlock can start from this
        // line until waiting turns false.
        if (waiting) {
            Text(LibreVaultNeeded.line(c.secrets.status), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        } else {
            PillButton("Unlock with the saved password", LpIcons.unlock, { c.oneTapUnlock(s) },
                Modifier.fillMaxWidth(), PillStyle.FILLED)
        }
        VSpace(6)
        // Offered in both states; it sets manual in UnlockCard, which then renders the full form
        // on the next composition.
        QuietLink("Type the password instead", LpIcons.key, onManual)
    }
}
