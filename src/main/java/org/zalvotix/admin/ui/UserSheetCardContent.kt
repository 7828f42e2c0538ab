package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

// The password card inside the user sheet.
@Composable
internal fun ColumnScope.UserSheetCardContent(
    c: Controller,
    hub: UsersHub,
    server: Server,
    u: ServerUser,
    name: String,
    clip: ClipboardManager,
    typed: MutableState<String>,
    ownPw: MutableState<Boolean>,
    error: MutableState<String>,
    app: Boolean,
    ask: MutableState<Ask?>,
    busy: Boolean,
) {
    // The password card: what state the server reports, plus either
    // the set-once value on screen or the controls to change it.
    CardTitle(LpIcons.lock, "Password",
        if (u.passwordState == "P") "Set" else "None or locked")
    VSpace(10)
    // Entries are keyed "serverId:name", so the same user name on another server never shows this
    // value; Hide removes the same key.
    val shownPw = hub.shownOnce["${server.id}:$name"]
    if (shownPw != null) {
        // The password stays on screen until it is hidden.
        InsetPanel {
            Text(shownPw)
        }
        VSpace(8)
        Row(horizontalArrangement =
            Arrangement.spacedBy(8.dp)) {
            PillButton("Copy", LpIcons.copy,
                { clip.setText(AnnotatedString(shownPw));
                    c.say("Copied.") },
                Modifier.weight(1f), PillStyle.TONAL)
            // Removing the entry makes shownPw null on the next recomposition, which brings back
            // the change controls below.
            PillButton("Hide", LpIcons.x,
                { hub.shownOnce.remove("${server.id}:$name") },
                Modifier.weight(1f), PillStyle.OUTLINED)
        }
        VSpace(6)
        Text("Shown once. Copy it now.",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint)
    } else {
        // The field appears only while the own-password toggle is on; otherwise no typed value is
        // offered.
        if (ownPw.value) {
            LpField("New password", typed.value,
                { typed.value = it }, secret = true)
            // Live hint while typing; nothing is shown for an empty field.
            val weak = hub.weak(typed.value)
                ?.takeIf { typed.value.isNotEmpty() }
            if (weak != null) {
                VSpace(4)
                Text(weak,
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.amber)
            }
            VSpace(8)
        }
        // Narrow screens stack the two actions; wider ones put them
        // side by side.
        BoxWithConstraints {
            // Below 420dp, for example a 360dp phone, the two actions stack; at 420dp and above
            // they sit side by side.
            val stack = maxWidth < 420.dp
            // Both layouts take the same two slots, so the set button always comes first and the
            // toggle second.
            val row: @Composable (@Composable () -> Unit, @Composable () -> Unit) -> Unit =
                { first, second ->
                    if (stack) {
                        Column(Modifier.fillMaxWidth(),
                            verticalArrangement =
                                Arrangement.spacedBy(8.dp)) {
                            first()
                            second()
                        }
                    } else {
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement =
                                Arrangement.spacedBy(8.dp)) {
                            // Each slot gets an equal share of the width left after the 8dp gap:
                            // at 500dp, each is 246dp wide.
                            Box(Modifier.weight(1f)) { first() }
                            Box(Modifier.weight(1f)) { second() }
                        }
                    }
                }
            row(
                {
                    PasswordSetButton(c, hub, server, name, ownPw,
                        typed, error, app, ask, busy)
                },
                {
                    OwnPasswordToggle(ownPw, typed)
                },
            )
        }
    }
}

// Sets the password: the typed one when the toggle is on, else a new one made by the server.
// The app's own login is changed only after a confirm. A failure goes to [error].
@Composable
private fun PasswordSetButton(
    c: Controller,
    hub: UsersHub,
    server: Server,
    name: String,
    ownPw: MutableState<Boolean>,
    typed: MutableState<String>,
    error: MutableState<String>,
    app: Boolean,
    ask: MutableState<Ask?>,
    busy: Boolean,
) {
    val go = { c.scope.launch { error.value = resetAndClear(hub, server, name, ownPw, typed).orEmpty() }; Unit }
    PillButton(
        if (ownPw.value) "Set this password" else "Make a new password",
        LpIcons.key,
        {
            if (app) ask.value = Ask("Change $name's password?",
                "$name is the login this app uses on ${server.name}.", "Change it") { go() }
            else go()
        },
        Modifier.fillMaxWidth(),
        PillStyle.PRIMARY,
        enabled = !busy && (!ownPw.value || typed.value.isNotBlank()),
        busy = busy,
    )
}

// Whether to type the password yourself; turning it off drops what was typed.
@Composable
private fun OwnPasswordToggle(ownPw: MutableState<Boolean>, typed: MutableState<String>) {
    LpSwitch(
        ownPw.value,
        { on -> ownPw.value = on; if (!on) typed.value = "" },
        label = "Type it myself",
        contentDescription = "Type the password myself",
    )
}
