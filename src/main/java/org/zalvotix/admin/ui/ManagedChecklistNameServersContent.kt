package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller

/** Shows each name server as a row that copies it to the clipboard. */
@Composable
internal fun ColumnScope.ManagedChecklistNameServersContent(
    nameServers: List<String>,
    clipboard: ClipboardManager,
    controller: Controller,
) {
    // Every row gets the same "Name server" label. An empty list renders nothing. Each copy also
    // confirms it to the user.
    nameServers.forEach { ns ->
        val copy = {
            clipboard.setText(AnnotatedString(ns))
            controller.say("Copied.")
        }
        Field("Name server", ns, copy)
    }
}
