/*
 * Renders the muted more trigger for one open invite row.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.People

/** The ⋯ trigger on an invite row. */
private class InviteMoreIcon(
    private val inv: People.OpenInvite,
    private val tap: Modifier,
) {
        @Composable
        fun Content() {
            // Tap is chained after size, so the click area is the 22 dp icon.
            Icon(LpIcons.moreH, "More for ${inv.person}", Modifier.size(22.dp).then(tap), tint = Lp.muted)
    }
}
