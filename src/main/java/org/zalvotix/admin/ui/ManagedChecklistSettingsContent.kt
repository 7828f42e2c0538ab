package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/** One row per setting of the step; tapping a row copies its value to the clipboard. */
internal class ManagedChecklistSettingsContent(
    private val st: ConnectStep,
    private val clip: ClipboardManager,
    private val controller: Controller,
) {
    @Composable operator fun invoke(columnScope: ColumnScope) {
    // One row per entry, in the order st.settings yields them; no settings means no rows.
    for ((k, v) in st.settings) Field(k, v) {
        // Only the value is copied, never the key.
        clip.setText(AnnotatedString(v)); controller.say("Copied.")
    }
    }
}
