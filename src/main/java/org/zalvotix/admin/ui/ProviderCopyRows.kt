/*
 * Renders one copy row for each key-value pair in a connect step's settings; tapping a row puts
 * its value, not its key, on the clipboard and reports "Copied." through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

private class ProviderCopyRows(
    private val step: ConnectStep,
    private val clip: ClipboardManager,
    private val c: Controller,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        for ((k, v) in step.settings) {
            Field(k, v) {
                clip.setText(AnnotatedString(v))
                c.say("Copied.")
            }
        }
    }
}
