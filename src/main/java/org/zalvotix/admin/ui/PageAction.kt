package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The action a page offers: a primary button and an optional secondary one.
 */
class PageAction(
    val label: String,
    val icon: ImageVector?,
    /** Whether the primary action can be used. */
    val enabled: Boolean = true,
    /** Optional secondary action as (label, handler); null when the page has none. */
    val second: Pair<String, () -> Unit>? = null,
    val onClick: () -> Unit,
) {
    /** True when the secondary action is one of those shown smaller than the primary. */
    val smallSecond: Boolean get() = second?.first == "Paste codes instead" || second?.first == "Not now" || second?.first == "Finish this later"
}
