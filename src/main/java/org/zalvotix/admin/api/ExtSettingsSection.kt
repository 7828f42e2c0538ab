/*
 * Describes one settings-screen section: its id, title, icon, group and order, an optional status
 * line computed from the edition context, and composable content drawn with that context.
 */
package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.LpIcons

/** Osobna sekcja na ekranie ustawień edycji. */
class ExtSettingsSection(
    val id: String,
    val title: String,
    val icon: ImageVector = LpIcons.gear,
    val group: String = "Extras",
    val order: Int = 100,
    /** Krótki status sekcji; null, gdy brak. */
    val statusLine:  (EditionContext) -> String? = { null },
    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    // Runs during construction, so the id passes through checkId before any code can hold the
    // section.
    init { checkId("settings section", id) }
}
