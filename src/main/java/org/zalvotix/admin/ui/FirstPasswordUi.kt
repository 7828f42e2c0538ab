/*
 * Lets a user choose their own account password for one server, then shows what happens to their
 * vault, all driven by state kept in c.firstPassword. Until a save for this server is recorded, or
 * while the server still owes a password, it shows two entry fields and a save button that
 * launches h.save on the controller's scope. After that it shows a confirmation, and KeyringPart
 * reads h.keyring to show a spinner, the recovery code, an install prompt that polls every two
 * seconds, or a note for later. Leaving the screen calls h.leave, whether by a button or by
 * disposal.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeyringStep
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

/** Choose your own account password, and show the vault step that follows the first save. */
@Composable
fun ChoosePasswordScreen(c: Controller, serverId: String) {
    // If the server id is no longer in c.servers, the screen switches to Home and returns before
    // drawing anything.
    val server = c.servers.find { it.id == serverId } ?: run { c.screen = Screen.Home; return }
    val h = c.firstPassword
    // Runs h.leave when this screen leaves composition or serverId changes, so every way out
    // reaches it, not only the buttons. The buttons also call leave, so a button exit calls it
    // twice.
    DisposableEffect(serverId) { onDispose { h.leave() } }
    // Keyed on serverId, so text typed for one server is dropped when another server is shown.
    var pw by remember(serverId) { mutableStateOf("") }
    var again by remember(serverId) { mutableStateOf("") }
    // True after a save recorded for this server, or when the server owes no password at all; in
    // both cases the entry fields are hidden.
    val saved = h.doneFor == serverId || !h.owed(server)

    Column(Modifier.fillMaxSize()) {
        Page {
            Header(if (saved) "Your password" else "Choose your password", server.name,
                { h.leave(); c.goBack() }, LpIcons.lock)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(Spacing.pagePadding, 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                if (saved) {
                    // The first save is done. The vault part below may show the recovery code.
                    PageState(
                        null,
                        "Your password is saved",
                        "Use it, with your username, to sign in to " + server.name + " and its apps." +
                            if (h.keyring == KeyringStep.MADE) " It also opens your vault." else "",
                        Lp.green,
                    )
                    KeyringPart(c, server)
                } else {
                    PageState(null, "You don't have a password yet",
                        "Choose one of your own. You use it to sign in to " + server.name + " and its apps" +
                            if (h.wantsKeyring(server)) ", and to open your own vault." else ".",
                        Lp.amber)

                    LpCard {
                        PasswordField("New password", pw, { pw = it }, capture = false)
                        PasswordField("Again", again, { again = it }, capture = false)
                    }

                    if (h.message.isNotBlank()) NoteLine(h.message, Lp.amber, LpIcons.warn)
                }
            }
            Column(Modifier.fillMaxWidth().padding(Spacing.pagePadding)) {
                if (saved) {
                    // Disabled while the vault is being made, so the user cannot leave before a
                    // recovery code has had the chance to appear. The label asks for confirmation
                    // only when a code was shown.
                    PillButton(
                        text = if (h.keyring == KeyringStep.MADE) "I've saved my code" else "Done",
                        icon = LpIcons.check,
                        onClick = { h.leave(); c.goBack() },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE,
                        enabled = h.keyring != KeyringStep.MAKING,
                    )
                } else {
                    // The label prefers "Saving…" while busy, then "Try again" when h.tryAgain is
                    // set. Whether both entries are acceptable is decided by h.canSave alone.
                    PillButton(
                        text = if (h.busy) "Saving…" else if (h.tryAgain) "Try again"
                            else "Save password",
                        icon = LpIcons.check,
                        onClick = { c.scope.launch { h.save(server, pw, again) } },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.POSITIVE,
                        enabled = h.canSave(pw, again),
                        busy = h.busy,
                    )
                }
            }
        }
    }
}

/** The vault half of the first-password step: making it, showing the recovery code,
 * or waiting for LibreVault to be installed. */
@Composable
private fun KeyringPart(c: Controller, server: Server) {
    val h = c.firstPassword
    // Only the device kind "android" is called a phone; any other kind, or an unknown one, is
    // called a computer.
    val ourPhone = if (c.p.device.kind == "android") "phone" else "computer"
    when (h.keyring) {
        // No vault step is under way, so nothing is drawn below the confirmation.
        KeyringStep.NONE -> {}
        KeyringStep.MAKING -> PageLoading("Making your vault…")
        KeyringStep.MADE -> {
            val code = h.code ?: ""
            val clipboard = LocalClipboardManager.current
            LpCard {
                CardTitle(LpIcons.key, "Your recovery code", "Shown only now") {
                    Text("${server.name} · $ourPhone")
                }
                Spacer(Modifier.height(Dim.headerGap))
                // Four cells per line makes the long code easier to read and write down.
                val rows = code.split("-").chunked(4).joinToString("\n") { it.joinToString("-") }
                // For example, a code made of six dash-separated groups A-B-C-D-E-F prints as
                // "A-B-C-D" on one line and "E-F" on the next. A code with no dash stays on a
                // single line.
                Text(rows, color = Lp.ink,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace))
                Spacer(Modifier.height(Dim.headerGap))
                Text("Write it down and keep it safe. You need it to open your vault on another " +
                    "phone or computer.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(Dim.headerGap))
                // Copies the code as stored, with its dashes and without the line breaks added for
                // display.
                PillButton(text = "Copy the code", icon = LpIcons.copy,
                    onClick = {
                        clipboard.setText(AnnotatedString(code))
                        c.say("Copied. Paste it somewhere safe, then clear it.")
                    }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
            }
        }
        KeyringStep.INSTALL -> {
            // Keep checking while LibreVault is being installed, so the page moves on
            // by itself once the vault is ready.
            LaunchedEffect(server.id) {
                // The condition is checked only after each two-second wait and each retryWaiting
                // call, so the loop ends once keyring leaves INSTALL. Compose also cancels the
                // loop when this branch leaves composition, and restarts it if the server id
                // changes.
                while (h.keyring == KeyringStep.INSTALL) {
                    delay(2_000)
                    h.retryWaiting()
                }
            }
            LpCard {
                CardTitle(LpIcons.libreVault, "Install LibreVault to finish",
                    "Your vault is made as soon as it's on this $ourPhone")
                Spacer(Modifier.height(Dim.headerGap))
                PillButton(text = "Install LibreVault", icon = LpIcons.libreVault,
                    onClick = { LibreVaultNeeded.install(c) }, modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.POSITIVE)
            }
        }
        // The vault is not made in this case; the note only points the user to the server's page.
        KeyringStep.LATER -> NoteLine(
            "Your vault isn't made yet. Set it up in LibreVault from ${server.name}'s page.",
            Lp.amber, LpIcons.warn)
    }
}
