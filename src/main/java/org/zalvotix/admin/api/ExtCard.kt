package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** A card an edition shows on the Home tab or inside one edition page. */
class ExtCard(
    val id: String,
    /** Lower sorts first among an edition's cards. */
    val order: Int = 100,
    val where: ExtWhere = ExtWhere.HOME,
    val title: String? = null,
    val icon: ImageVector? = null,
    val sub: String? = null,
    val visibleFor: (EditionServer?) -> Boolean = { true },
    /** Action ids this card runs. */
    val actions: List<String> = emptyList(),
    val content: @Composable ColumnScope.(EditionContext) -> Unit,
) {
    init {
        checkId("card", id)
        // Referenced ids pass the same check as an action's own id, so a malformed one fails when
        // the card is built.
        actions.forEach { checkId("action", it) }
    }
}
