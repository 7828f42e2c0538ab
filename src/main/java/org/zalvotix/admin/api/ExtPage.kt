package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.LpIcons

/** A whole top-level page an edition adds. */
class ExtPage(
    val id: String,
    val title: String,
    val icon: ImageVector = LpIcons.grid,
    /** Group id, see [ExtGroup]. */
    val group: String = ExtGroup.TOP,
    val order: Int = 100,
    val sub: String = "",
    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    /**
     * Only the id is checked; title and sub are not checked here, unlike an action's label.
     */
    init { checkId("page", id) }
}
