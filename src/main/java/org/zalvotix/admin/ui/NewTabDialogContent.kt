package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The rows of the new-tab dialog. */
internal class NewTabDialogContent(
    private val items: List<MenuItem>,
    private val close: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The click handler is rebuilt only when close or the item changes, so recomposition keeps
        // the same lambda.
        items.forEachIndexed { i, m ->
            val icon = m.icon; val text = m.text; val line = m.line
            // closes the dialog, then runs the item's own action
            val onClick = remember(close, m) { { close(); m.go() } }
            // Only the top row gets first = true.
            SRow(icon, text, line, first = i == 0, onClick = onClick)
        }
    }
}
