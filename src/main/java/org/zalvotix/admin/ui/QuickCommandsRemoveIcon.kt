/*
 * Draws an 18 dp muted trash icon for removing a quick command. Its content description includes
 * the command's label, and the class is itself a composable function, so it fits a composable slot
 * directly.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.QuickCommand

class QuickCommandsRemoveIcon(private val q: QuickCommand) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            LpIcons.trash,
            "Remove ${q.label}",
            Modifier.width(18.dp),
            Lp.muted,
        )
    }
}
