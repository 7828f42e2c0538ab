/*
 * Renders one check-icon card whose subtitle puts co into a sentence saying no larger size exists
 * for the server.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ResizeSheetsNoBiggerPlanContent(co: String) {
    CardTitle(
        icon = LpIcons.checkCircle,
        title = "No bigger plan",
        sub = "$co has no larger size for this server to move to",
    )
}
