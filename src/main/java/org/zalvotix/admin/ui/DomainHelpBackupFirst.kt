/*
 * Supplies TopicBlock with one fixed help topic on the backup kept before record changes: its
 * title, subtitle, drive icon, backup art and body.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object DomainHelpBackupFirst {
    @Composable
    fun invoke(m: Modifier) {
        // The caller's modifier m passes through unchanged.
        TopicBlock(
            "A backup first",
            "Before any change to your records.",
            LpIcons.drive,
            m,
            art = TopicArt.backup,
            body = "The old records are kept on this device before every change, so a change can be undone.",
        )
    }
}
