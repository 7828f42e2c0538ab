package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/* ── Add a key ─────────────────────────────────────────────────────────── */

@Composable
private fun AddKeySheet(c: Controller, s: Server, close: () -> Unit) {
    var page by remember { mutableStateOf("pick") }        // pick | make | paste
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Ends a request: no message closes the sheet, a message is shown.
    val done: (String?) -> Unit = { r ->
        busy = false
        if (r == null) close() else error = r
    }

    // Keys already known to be on this server.
    val facts = c.settings.keyFacts[s.id]
    val onServer =
        facts?.keys?.values?.flatten()?.toSet() ?: emptySet()

    // On the pick page there is nothing to go back to, so no back action is passed. Going back
    // clears the error but keeps what was typed in name and text.
    val back: (() -> Unit)? = if (page != "pick") {
        { page = "pick"; error = null }
    } else null
    LpSheet(
        title = "Add a key", eyebrow = null, onClose = close, onBack = back,
        icon = LpIcons.plus,
    ) {
        // Any page value other than "pick" or "make" falls through to the paste form, so a new
        // page name needs its own branch here.
        when (page) {
            "pick" -> {
                AddRow(LpIcons.key, "Make a new key", "Handed to LibreVault") {
                    page = "make"
                }
                AddRow(LpIcons.notes, "Paste a public key", "From another computer") {
                    page = "paste"
                }
            }
            "make" -> {
                LpField("What is it for?", value = name, onChange = { name = it },
                    placeholder = "e.g. Laptop", icon = LpIcons.edit)
                error?.let {
                    NoteLine(it, tone = Lp.red, icon = LpIcons.warn)
                }
                PillButton(
                    label = if (busy) "Making…" else "Make the key",
                    icon = LpIcons.key,
                    style = PillStyle.POSITIVE,
                    enabled = name.isNotBlank(),
                    busy = busy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        busy = true; error = null
                        c.scope.launch {
                            // The button is enabled only for a non-blank name, so the trimmed name
                            // is never empty. A null result closes the sheet and a message stays
                            // on this page.
                            done(c.generateSshKey(s.id, name.trim()))
                        }
                    })
            }
            else -> {
                LpField("Public key", value = text, onChange = { text = it },
                    placeholder = "ssh-ed25519 AAAA… name", mono = false, minLines = 3, icon = LpIcons.notes)
                error?.let {
                    NoteLine(it, tone = Lp.red, icon = LpIcons.warn)
                }
                PillButton(
                    label = if (busy) "Adding…" else "Add the key",
                    icon = LpIcons.plus,
                    style = PillStyle.POSITIVE,
                    enabled = text.isNotBlank(),
                    busy = busy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        busy = true; error = null
                        c.scope.launch {
                            // Surrounding whitespace and newlines from a paste are trimmed before
                            // sending. Blank input never gets here because the button stays
                            // disabled.
                            done(c.addAuthorizedKey(s.id, text.trim()))
                        }
                    })
            }
        }
    }
}
