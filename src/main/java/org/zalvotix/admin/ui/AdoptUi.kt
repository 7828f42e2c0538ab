/*
 * Compose panels for one server's screen that draw shared state from Controller: a pending change
 * with its preview and confirm step, the summary of an automatic run, connection details, and
 * first-login steps. Each panel reads slots on Controller such as adopt.change, adopt.auto,
 * inventory, status, sshMode and setup.pin, and draws nothing when that state is missing or
 * belongs to another server. Button presses go back through Controller calls such as confirm,
 * cancel, startPin, openSection and addDeviceKeyWithPassword. Apart from the password card, the
 * panels keep no state of their own.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AutoPhase
import org.zalvotix.admin.app.ChangePhase
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.status.SshMode

// ---- A pending change ------------------------------------------------------

@Composable
fun ChangeBox(c: Controller, s: Server, recovery: Boolean) {
    // Only one pending change exists across all servers, so each server's box first checks that
    // the change is present and is its own.
    val ch = c.adopt.change ?: return
    if (ch.serverId != s.id) return
    // The recovery flag splits changes by step id. A call with recovery = true shows only ids
    // starting with "recover-", such as "recover-unlock", and a call with false shows every other
    // id.
    if (ch.stepId.startsWith("recover-") != recovery) return
    InsetPanel {
        Text(ch.title, style = MaterialTheme.typography.titleMedium); VSpace(8)
        ch.lines.forEach {
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                Icon(LpIcons.arrowRight, null, Modifier.size(14.dp).padding(top = 3.dp), tint = Lp.cyan)
                Spacer(Modifier.width(8.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
        VSpace(8)
        // The keeps text is always shown under the step lines, in green with a shield icon.
        NoteLine(ch.keeps, Lp.green, LpIcons.shield)

        if (ch.choices.isNotEmpty()) {
            VSpace(10)
            ch.choices.forEach { choice ->
                Row(
                    Modifier.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        OneLine(choice.label, MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp))
                        OneLine(
                            choice.detail,
                            MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                            Lp.faint,
                        )
                    }
                    // Flipping a switch writes straight into choice.on on the shared change.
                    // Switches accept input only while the change is in PREVIEW and are locked
                    // once it runs.
                    LpSwitch(checked = choice.on, onCheckedChange = { choice.on = it }, enabled = ch.phase == ChangePhase.PREVIEW, label = choice.label)
                }
            }
        }

        // The type-to-confirm field appears only when the change names a word and is still
        // previewing. Each keystroke is stored in ch.typed, and the confirm button below takes its
        // enabled state from ch.canConfirm.
        if (ch.typeToConfirm != null && ch.phase == ChangePhase.PREVIEW) {
            VSpace(10)
            LpField(
                "Type ${ch.typeToConfirm} to go ahead", ch.typed, { ch.typed = it },
            )
        }

        VSpace(12)
        // The phase picks the footer: confirm and cancel buttons, a working note, or the result
        // message with a close button.
        when (ch.phase) {
            ChangePhase.PREVIEW -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton(ch.confirm, LpIcons.check, { c.adopt.confirm() }, Modifier, PillStyle.FILLED, ch.canConfirm)
                PillButton("Cancel", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
            ChangePhase.RUNNING -> NoteLine("Working. ${Brand.name} checks the result before it says done.", Lp.cyan, LpIcons.clock)
            ChangePhase.DONE -> {
                NoteLine(ch.message, Lp.green, LpIcons.checkCircle); VSpace(8)
                // In both DONE and FAILED, Close calls the same adopt.cancel() that dismisses a
                // preview.
                PillButton("Close", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
            ChangePhase.FAILED -> {
                NoteLine(ch.message, Lp.red, LpIcons.warn); VSpace(8)
                PillButton("Close", null, { c.adopt.cancel() }, Modifier, PillStyle.OUTLINED)
            }
        }
    }
}

// ---- Summary of an automatic run -------------------------------------------

@Composable
fun AutoSummaryBox(c: Controller, s: Server) {
    // The run summary also lives in one shared slot and is drawn only for the server it names.
    val sum = c.adopt.auto ?: return
    if (sum.serverId != s.id) return
    InsetPanel {
        // While the run is in progress, only a progress note is shown and the lists stay hidden.
        if (sum.phase == AutoPhase.RUNNING) {
            NoteLine("Setting up ${s.name}: looking first, then every safe step, one after the other.", Lp.cyan, LpIcons.clock)
        } else {
            Text("What was done", style = MaterialTheme.typography.titleMedium); VSpace(6)
            // The "nothing left" line appears only when both done and failed are empty. Items in
            // needsYou can still be listed below it.
            if (sum.done.isEmpty() && sum.failed.isEmpty()) Text(
                "Nothing safe was left to do automatically.", style = MaterialTheme.typography.bodyMedium,
            )
            sum.done.forEach { IconRow(LpIcons.checkCircle, Lp.green, it) }
            // Each failed entry is split into a title and a reason, and the reason becomes the
            // row's second line.
            sum.failed.forEach { (t, why) -> IconRow(LpIcons.warn, Lp.amber, t, why) }
            if (sum.needsYou.isNotEmpty()) {
                VSpace(8)
                Text(
                    "These need your OK, one at a time, each with a preview:",
                    color = Lp.faint, style = MaterialTheme.typography.bodySmall,
                )
                sum.needsYou.forEach { IconRow(LpIcons.lock, Lp.amber, it) }
            }
            VSpace(8)
            // Clearing adopt.auto removes the summary, because the null check at the top then
            // returns early.
            PillButton("Got it", null, { c.adopt.auto = null }, Modifier, PillStyle.OUTLINED)
        }
    }
}

// ---- Connection ------------------------------------------------------------

@Composable
fun ConnectionCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // Inventory can be null, for example before any data was gathered. The fingerprint sections
    // below then simply do not appear.
    val inv = c.adopt.inventory[s.id]
    val sshT = Commands.sshTarget(s, c.hosts)
    val unlockT = Commands.unlockTarget(s, c.hosts)
    val lpPeers = c.status[s.id]?.lp?.vpnPeers ?: emptyList()
    // The whole card is skipped when there is no SSH target, no unlock target and no
    // private-network peers.
    if (sshT == null && unlockT == null && lpPeers.isEmpty()) return

    LpCard(modifier) {
        CardTitle(LpIcons.terminal, "Connection", "SSH, disk unlock and the private network") {
            Text(s.name, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
        // The target is destructured to get the port for the title, and its first element is shown
        // as the subtitle.
        sshT?.let { (_, port) -> IconRow(LpIcons.terminal, Lp.cyan, "SSH port $port", sshT.first) }
        unlockT?.let { (host, port) ->
            val pinned = c.setup.unlockPinned(s) == true
            val sub = if (pinned) "$host · identity trusted" else host
            IconRow(LpIcons.lock, Lp.violet, "Unlock port $port", sub)
        }
        // Host key fingerprints the server presents on each port.
        inv?.sshFingerprints()?.takeIf { it.isNotEmpty() }?.let { fps ->
            EntryBox {
                Text("SSH host key", style = MaterialTheme.typography.labelMedium)
                fps.forEach { fp ->
                    OneLine("$fp", MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), Lp.faint)
                }
            }
        }
        // Like the SSH fingerprints, this block appears only when the list is non-empty.
        inv?.unlockFingerprints()?.takeIf { it.isNotEmpty() }?.let { fps ->
            EntryBox {
                Text("Unlock host key", style = MaterialTheme.typography.labelMedium)
                fps.forEach { fp ->
                    OneLine("$fp", MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), Lp.faint)
                }
            }
        }

        s.keyFp?.let { IconRow(LpIcons.key, Lp.green, "${Brand.name}'s own key", it) }
        // The unlock key row is green once a real unlock has proved the key and amber until then.
        if (s.unlockKeyFp != null) {
            val verified = s.unlockKeyVerified
            val state = if (verified) "Unlock key proved by a real unlock" else "Unlock key added, not proved yet"
            IconRow(
                LpIcons.unlock, if (verified) Lp.green else Lp.amber, state, s.unlockKeyFp,
            )
        }

        if (lpPeers.isNotEmpty()) {
            // Tapping the peer count opens the server's PEOPLE section.
            EntryBox(
                modifier = Modifier.clickable(role = Role.Button) {
                    c.openSection(s, ServerSection.PEOPLE)
                },
            ) {
                Text("Private network", style = MaterialTheme.typography.labelMedium)
                OneLine("${lpPeers.size} peers", MaterialTheme.typography.bodySmall, Lp.faint)
            }
        }
    }
}

// ---- First login -----------------------------------------------------------

@Composable
fun FirstLoginBox(c: Controller, s: Server) {
    // A pin in progress counts only if it belongs to this server, so one started for another
    // server does not show here.
    val mode = c.sshMode[s.id]
    val pin = c.setup.pin?.takeIf { it.serverId == s.id }
    when {
        mode == SshMode.HOSTKEY -> LpCard(highlight = true) {
            CardTitle(LpIcons.shield, "Confirm the server's identity", "Needed once, before the first login")
            VSpace(10)
            // Until a pin has started, the button starts one on the main SSH port. After that,
            // PinBox takes over.
            if (pin != null) PinBox(c, s, pin) else PillButton(
                "Check its identity", LpIcons.search, { c.setup.startPin(s, SshAt.MAIN) },
                Modifier.fillMaxWidth(), PillStyle.FILLED,
            )
        }
        // The password card appears only when login failed and a device key exists that could be
        // added.
        mode == SshMode.AUTH_FAILED && c.ssh.hasDeviceKey -> LpCard(highlight = true) {
            // Password, busy flag and error text are remembered locally. They survive
            // recomposition but reset when the card leaves the screen.
            val pw = remember { mutableStateOf("") }
            val busy = remember { mutableStateOf(false) }
            val err = remember { mutableStateOf("") }
            val scope = rememberCoroutineScope()
            CardTitle(
                LpIcons.key, "Add this device's key",
                "Log in once with the ${s.sshUser.ifBlank { "root" }} password",
            ) {
                Icon(LpIcons.lock, null, Modifier.size(16.dp), tint = Lp.amber)
            }
            VSpace(10)
            // Editing the password clears any earlier error.
            LpField("Password", pw.value, { pw.value = it; err.value = "" }, secret = true)
            if (err.value.isNotBlank()) { VSpace(8); NoteLine(err.value, Lp.red, LpIcons.warn) }
            VSpace(10)
            PillButton(
                if (busy.value) "Adding…" else "Add the key", LpIcons.key,
                {
                    busy.value = true
                    // The password is copied into a char array and the field is cleared before the
                    // call, so the text state does not hold it while the call runs.
                    val chars = pw.value.toCharArray()
                    pw.value = ""
                    scope.launch {
                        val r = c.addDeviceKeyWithPassword(s, chars)
                        // The copy is wiped after the call returns, whether it succeeded or not.
                        chars.fill('\u0000')
                        // A null result means success. The busy flag is reset only on failure,
                        // which enables the button again for another try.
                        when (r) {
                            // On success addDeviceKeyWithPassword has already checked the server again.
                            null -> Unit
                            else -> {
                                // Any error that mentions "password", in any letter case, such as
                                // "Password rejected", is replaced with a plain message. Other
                                // errors are shown exactly as returned.
                                err.value = if (r.contains("password", true))
                                    "That password did not work." else r
                                busy.value = false
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(), PillStyle.FILLED, pw.value.isNotEmpty(),
                busy = busy.value,
            )
        }
    }
}
