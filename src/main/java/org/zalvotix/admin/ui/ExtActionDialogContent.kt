/*
 * Shows a confirmation body as two small text lines: the name of the server the extension action
 * targets, then the action's command. Both are read from the ask and the action passed in.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.api.ExtAction
import org.zalvotix.admin.app.ExtHub

private class ExtActionDialogContent(
    private val q: ExtHub.Ask,
    private val a: ExtAction,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = "On ${q.server.name}:",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint,
        )
        // The command string is displayed as stored, with no quoting or shortening.
        Text(
            text = a.command,
            style = MaterialTheme.typography.bodySmall,
            color = Lp.muted,
        )
    }
}
