/*
 * Lays out a card that walks the user through making an OVH API key in three numbered steps
 * separated by fixed gaps. Its building blocks and actions come from the Controller, and both
 * links build their URLs from the shared endpoint state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.ovh.Ovh

/**
 * The three-step "make an API key on OVH" card on the account screen.
 */
private class CreateKeyCard(
    private val c: Controller,
    private val endpoint: MutableState<String>,
    private val clip: ClipboardManager,
) {
    @Composable
    fun ColumnScope.content() {
        // Runs the body with the Controller as receiver, so CardTitle, Step, openUrl, say and the
        // other helpers resolve against it.
        c.run {
            CardTitle(
                LpIcons.key,
                "Make a key on OVH",
                "Three steps, about a minute",
            )
            VSpace(12)
            Step(
                n = "1",
                title = "Delete the old key first",
                sub = "If you made one before, remove it so the list stays tidy.",
            ) {
                ActionChip(
                    "OVH API keys",
                    LpIcons.external,
                    { openUrl(Ovh.apiKeysUrl(endpoint.value), false) },
                )
            }
            VSpace(10)
            Step(
                n = "2",
                title = "Open OVH's key page and fill it in exactly like this",
                sub = null,
            ) {
                ActionChip(
                    "Open createToken",
                    LpIcons.external,
                    { openUrl(Ovh.createTokenUrl(endpoint.value), false) },
                )
            }
            VSpace(8)
            InsetPanel {
                Field("Name", "ZalvoTix")
                Field("Description", "Opens the KVM console from my PC")
                Field("Validity", "Unlimited")
                // Copies only the path to the clipboard, not the POST method shown beside it, then
                // confirms with say.
                Field(
                    "Rights",
                    "POST  /vps/*/getConsoleUrl",
                    copy = {
                        clip.setText(AnnotatedString("/vps/*/getConsoleUrl"))
                        say("Copied the path.")
                    },
                )
                Field("Restricted IPs", "Leave empty")
            }
            VSpace(10)
            // An empty body means this step shows no action chip.
            Step(
                n = "3",
                title = "Press Create, then paste the three codes below",
                sub = null,
            ) {}
        }
    }
}
