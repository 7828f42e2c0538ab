package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SettingsEntry

/**
 * One settings group: its icon and title, then a row per entry.
 */
@Composable
internal fun ColumnScope.SettingsGroupCard(
    group: String,
    rows: List<SettingsEntry>,
    icon: ImageVector,
    controller: Controller,
) {
    CardTitle(icon, group)
    rows.forEachIndexed { i, e ->
        // Every row routes to its entry's destination.
        val dest = settingsIcon(controller, e.page)
        // The click closure is remembered, keyed on the controller and the entry.
        val onClick = remember(controller, e) { { openEntry(controller, e.page) } }
        // Row icons come from each entry's page, not the card icon, and only the first row gets
        // first = true.
        NavRow(
            icon = dest,
            title = e.title,
            line = e.line,
            onClick = onClick,
            ok = e.ok,
            first = i == 0,
        )
    }
}
