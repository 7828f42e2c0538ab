// Drafted against names that exist nowhere here (SshAccess.addKey(server, at, chars), Scrub, Try.Ok/Try.Err,
// Controller.afterKeyAdded); nothing calls FirstLoginBox (moved unchanged from AdoptUi.kt), so it is
// kept out of the build; see the README.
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

// ---- First login -----------------------------------------------------------

@Composable
fun FirstLoginBox(c: Controller, s: Server) {
    val mode = c.sshMode[s.id]
    // A pin in progress for another server is ignored here.
    val pin = c.setup.pin?.takeIf { it.serverId == s.id }
    when {
        mode == SshMode.HOSTKEY -> LpCard(highlight = true) {
            CardTitle(LpIcons.shield, "Confirm the server's identity", "Needed once, before the first login")
            VSpace(10)
            // Once a pin has started for this server, PinBox replaces the start button.
            if (pin != null) PinBox(c, s, pin) else PillButton(
                "Check its identity", LpIcons.search, { c.setup.startPin(s, SshAt.MAIN) },
                Modifier.fillMaxWidth(), PillStyle.FILLED,
            )
        }
        // The device-key card appears only when login failed and a device key exists. Any other
        // mode draws nothing, because the when has no else.
        mode == SshMode.AUTH_FAILED && c.ssh.hasDeviceKey -> LpCard(highlight = true) {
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
            // Editing the password clears the previous error.
            LpField("Password", pw.value, { pw.value = it; err.value = "" }, secret = true)
            if (err.value.isNotBlank()) { VSpace(8); NoteLine(err.value, Lp.red, LpIcons.warn) }
            VSpace(10)
            PillButton(
                if (busy.value) "Adding…" else "Add the key", LpIcons.key,
                {
                    // The password is copied to a char array and the field is emptied before the
                    // coroutine starts. Emptying it also disables the button, since it needs a
                    // non-empty password, which blocks a second submit.
                    busy.value = true
                    val chars = pw.value.toCharArray()
                    pw.value = ""
                    scope.launch {
                        val r = c.ssh.addKey(s, SshAt.MAIN, chars)
                        // The copy is wiped after addKey returns, whether it succeeded or not.
                        Scrub.clear(chars)
                        when (r) {
                            is Try.Ok -> c.afterKeyAdded(s)
                            is Try.Err -> {
                                // Any error mentioning "password", in any letter case, is shown as
                                // a plain wrong-password message.
                                err.value = if (r.error.contains("password", true))
                                    "That password did not work." else r.error
                                // Busy is reset only on failure; on success it stays set.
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
