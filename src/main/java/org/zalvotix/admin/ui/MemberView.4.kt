package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
fun MemberView(c: Controller, s: Server) {
    // Without a signed-in person nothing is drawn, not even an open sheet's dialog.
    val me = c.mePerson ?: return

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(2.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(LpIcons.shield, null, tint = Lp.ink, modifier = Modifier.size(22.dp))
            Text("Always a password protected connection", color = Lp.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }

        if (me.needsPasswordChange) {
            LpCard {
                Text("Set your password", color = Lp.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("This is a one time password from your provider. Replace it with your own before the admin session expires.", color = Lp.faint, fontSize = 12.sp)
                LpButton("Set my password", Modifier.fillMaxWidth(), Lp.yellow, Lp.yellowInk) { c.memberSheet = "password" }
            }
        }

        LpCard {
            Text("Reply to invitations", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            Text("Answer every open invite in one go.", color = Lp.faint, fontSize = 12.sp)
            LpButton(
                label = "Your invites",
                modifier = Modifier.fillMaxWidth(),
                containerColor = Lp.surface,
                contentColor = Lp.ink,
                leadingIcon = LpIcons.invite,
            ) { c.memberSheet = "invites" }
        }

        LpCard {
            Text("Your password", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            Text("Change it any time. Needs your current password.", color = Lp.faint, fontSize = 12.sp)
            LpButton("Change your password", Modifier.fillMaxWidth(), Lp.surface, Lp.ink) { c.memberSheet = "password" }
        }

        LpCard {
            Text("Your account", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            LpRow("User ID", me.ref, mono = true)
            LpRow("On", s.url, last = true)

            Spacer(Modifier.height(4.dp))
            LpButton(
                label = "Reconnect this app",
                modifier = Modifier.fillMaxWidth(),
                containerColor = Lp.surface,
                contentColor = Lp.ink,
                leadingIcon = LpIcons.repair,
            ) { c.memberSheet = "reconnect" }
        }

        Spacer(Modifier.height(4.dp))
    }

    // Dialogs are drawn after the Column so they sit above the cards. Each close callback resets
    // memberSheet to null. Both the one-time-password card and the regular card open this same
    // dialog.
    if (c.memberSheet == "password") {
        PasswordDialog(c, s) { c.memberSheet = null }
    }
    if (c.memberSheet == "reconnect") {
        ReconnectInfo(s) { c.memberSheet = null }
    }
}

@Composable
private fun PasswordDialog(c: Controller, s: Server, close: () -> Unit) {
    // This state is remembered inside the dialog, so closing and reopening it starts with empty
    // fields and no message.
    var cur by remember { mutableStateOf("") }
    var n1 by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    LpDialog(
        title = "Change your password",
        onDismiss = close,
        actions = {
            LpTextButton(
                {
                    // The current values of cur and n1 are passed before the fields are cleared,
                    // so the reset below does not change what is sent. On an error both fields are
                    // empty, and Save stays disabled until they are typed again.
                    c.pair.changePassword(s, cur, n1) { err ->
                        if (err == null) {
                            c.say("Your password was changed.")
                            close()
                        } else {
                            // The error text stays shown until the dialog leaves composition.
                            // Typing into the fields does not clear it.
                            msg = err
                        }
                    }
                    cur = ""
                    n1 = ""
                },
                enabled = cur.isNotEmpty() && n1.length >= 12,
            ) {
                Text("Save")
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LpField(
                "Current password",
                cur,
                { cur = it },
                secret = true,
            )
            // The hint matches the Save rule: the current password must be non-empty and the new
            // one at least 12 characters.
            LpField(
                "New password",
                n1,
                { n1 = it },
                secret = true,
                hint = "At least twelve characters",
            )
            if (msg != null) {
                NoteLine(msg ?: "", Lp.red, LpIcons.warn)
            }
        }
    }
}

/**
 * Any other name, including an empty string, falls back to the grid icon.
 */
fun dashboardIcon(icon: String): ImageVector = when (icon) {
    "globe" -> LpIcons.globe
    "home" -> LpIcons.home
    "shield" -> LpIcons.shield
    else -> LpIcons.grid
}
