package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SettingsEntry

/** The **More** card. Tapping any row navigates to that entry's page. */
@Composable
internal fun ColumnScope.SettingsMoreCard(
    more: List<SettingsEntry>,
    controller: Controller,
) {
    // The title and icon are fixed here, while rows still take their icons from each entry's page.
    CardTitle(LpIcons.moreH, "More")
    more.forEachIndexed { i, e ->
        val dest = settingsIcon(controller, e.page)
        // The click closure is remembered, keyed on the controller and the entry.
        val onClick = remember(controller, e) { { openEntry(controller, e.page) } }
        // Only index 0 is flagged first, and an empty list leaves just the title.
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
