package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
private fun SignOutButton(c: Controller, s: Server) {
    var confirm by remember { mutableStateOf(false) }
    PillButton(
        "Sign out of this server",
        LpIcons.signOut,
        { confirm = true },
        Modifier.fillMaxWidth(),
        PillStyle.DANGER,
    )
    // onConfirm resets the flag before signOut runs, so the dialog does not show again. Any device
    // kind other than exactly "android" is called a computer.
    if (confirm) {
        ConfirmDialog(
            title = "Sign out of ${s.name}?",
            message = "This ${if (c.p.device.kind == "android") "phone" else "computer"} forgets " +
                s.name + " and is signed out of it at the server. Your account there is not " +
                "touched. You can pair again with a new code.",
            confirmLabel = "Sign out",
            onConfirm = { confirm = false; c.signOut(s) },
            onDismiss = { confirm = false },
        )
    }
}

// Asks for the password and hands it to LibreVault; the field is cleared after every attempt.
@Composable
private fun SaveLoginDialog(c: Controller, s: Server, close: () -> Unit) {
    var pw by remember { mutableStateOf("") }
    // Null means no failed attempt yet, so no warning line is drawn.
    var msg by remember { mutableStateOf<String?>(null) }
    LpDialog(
        title = "Save in LibreVault", onClose = close,
        actions = {
            LpTextButton({
                // The dialog closes only when saveLater returns true; on false it stays open and
                // shows msg under the field.
                if (c.sso.saveLater(s, pw)) { c.say("Saved in LibreVault."); close() }
                else msg = "LibreVault isn't ready yet. Unlock it, or set it up, and try again."
                // Clearing pw also disables Save until the password is typed again, so a second
                // tap cannot resend the same text.
                pw = ""
            }, enabled = pw.isNotEmpty()) { Text("Save") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LpField("Your password", pw, { pw = it }, password = true)
            Fact("It goes straight into your own LibreVault and is not kept here.", LpIcons.lock)
            msg?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        }
    }
}
