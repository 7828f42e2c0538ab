/*
 * Renders two Compose sheets that are driven by shared state on c.health. AttentionPopup shows the
 * next server app that needs attention, with a fix button and a dismiss button. SettingAskSheet
 * asks for a setting value and saves it through c.health. AttentionPopup steps aside whenever
 * c.health.settingAsk is set, so the two sheets never show together. Both run their server work on
 * c.scope and report messages through c.say.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller

/**
 * Shows the next item on a server that needs the user, with a way to fix it.
 */
@Composable
fun AttentionPopup(c: Controller) {
    // Returning first means that while a setting is being asked for, no attention item is picked
    // or shown.
    if (c.health.settingAsk != null) return // the setting sheet owns the screen
    val (server, app) = Attention.next(c) ?: return
    // Dismissing adds this key to c.health.dismissed. The key uses app.id, while the progress and
    // link maps below are keyed by app.app.
    val key = "${server.id}:${app.id}"
    val fix = app.action
    // An item with no action shows no sheet at all.
    if (fix == null) return

    // While a fix runs, its progress text replaces the button label.
    val working = c.health.working["${server.id}:${app.app}"]
    // The opened flag only counts for link fixes. A link fix that was already opened shows "Try
    // again", even when fix.label is set.
    val opened = fix.kind == "link" && c.health.linkOpened["${server.id}:${app.app}"] == true
    val keepLabel =
        when {
            opened -> "Try again"
            fix.label.isBlank() -> "Fix it"
            else -> fix.label
        }

    // A blank display name falls back to app.app.
    val title = app.name.ifBlank { app.app }

    LpSheet(
        title = title,
        sub = server.name,
        onClose = { c.health.dismissed.add(key) },
        icon = LpIcons.warn,
    ) {
        // What is going on, in plain words.
        EntryBox() {
            Text(app.reason, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
        }

        // Who is waiting on this app to finish.
        if (app.appsWaiting.isNotEmpty()) {
            EntryBox {
                Text("Waiting for this", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                Text(app.appsWaiting.joinToString(", "), color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
            }
        }

        val buttons = listOf(
            Btn(
                working ?: keepLabel,
                LpIcons.wrench,
                PillStyle.PRIMARY,
                onClick = {
                    if (working == null) {
                        // The working == null check means a tap while progress text is shown
                        // starts no second resolve.
                        c.scope.launch {
                            val ok = c.health.resolve(server, app.app, fix)
                            // A non-null result from resolve is shown to the user through c.say.
                            if (ok != null) c.say(ok, true)
                        }
                    }
                },
            ),
            Btn(
                "Not now",
                LpIcons.check,
                PillStyle.FILLED,
                onClick = { c.health.dismissed.add(key) },
            ),
        )
        ButtonRow(buttons)
    }
}

/** Asks for a missing setting value that is kept on the server, and saves it there. */
@Composable
fun SettingAskSheet(c: Controller) {
    val ask = c.health.settingAsk ?: return
    // Keying remember on ask resets the typed value, busy flag and error whenever a different ask
    // arrives.
    var value by remember(ask) { mutableStateOf("") }
    var busy by remember(ask) { mutableStateOf(false) }
    var error by remember(ask) { mutableStateOf<String?>(null) }
    val title = ask.action.label.ifBlank { "Fill this in" }
    // For example, "Add api key" becomes "Api key". A title that is only "Add" ends up blank and
    // becomes "Value".
    val field = title.removePrefix("Add ").trim().replaceFirstChar { it.uppercase() }.ifBlank { "Value" }
    LpSheet(
        title = title,
        sub = ask.server.name,
        onClose = { c.health.settingAsk = null },
        icon = LpIcons.key,
    ) {
        EntryBox() {
            Text(
                "It is kept on ${ask.server.name}, not in this app. " +
                    "Then ${ask.app.replaceFirstChar { it.uppercase() }} tries again by itself.",
                color = Lp.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Typing clears any earlier save error.
        LpField(
            label = field,
            value = value,
            onChange = { value = it; error = null },
            error = error,
            singleLine = true,
        )
        ButtonRow(
            listOf(
                Btn(
                    if (busy) "Saving…" else "Save and try again",
                    LpIcons.check,
                    PillStyle.PRIMARY,
                    value.isNotBlank(),
                    onClick = {
                        busy = true
                        error = null
                        c.scope.launch {
                            val e = c.health.saveSetting(ask, value)
                            busy = false
                            // A null result means the save worked. A non-null message is shown
                            // under the field and also through c.say.
                            if (e != null) { error = e; c.say(e, true) }
                        }
                    },
                ).busy(busy),
                Btn("Cancel", LpIcons.check, PillStyle.FILLED, onClick = { c.health.settingAsk = null }),
            ),
        )
    }
}
