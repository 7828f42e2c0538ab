package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.LpIcons

/**
 * Dodaje zakładkę do ekranu serwera. [content] dostaje ten serwer i kontekst.
 * Identyfikator zakładki i klucze [actions] są sprawdzane przy tworzeniu.
 */
class ExtServerTab(
    val id: String,
    val title: String,
    val sub: String = "",
    val icon: ImageVector = LpIcons.grid,
    val group: String = "Extras",
    val order: Int = 100,
    val visibleFor: (EditionServer) -> Boolean = { true },
    val actions: List<String> = emptyList(),
    val content: @Composable ColumnScope.(EditionServer, EditionContext) -> Unit,
) {
    // The tab id is checked first, then each action key in list order, each under its own label;
    // an empty actions list checks only the id.
    init {
        checkId("server tab", id)
        actions.forEach { checkId("action", it) }
    }
}
