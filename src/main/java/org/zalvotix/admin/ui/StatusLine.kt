/*
 * Bundles one status row's title, icon, summary, mark and section, with an optional reason and
 * chips.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

class StatusLine(
    val title: String,
    val icon: ImageVector,
    val summary: String,
    val mark: Mark,
    val section: ServerSection,
    val why: String? = null,
    val chips: List<StatusChip> = emptyList(),
) {
    /**
     * Every StatusLine must be given one, since mark has no default.
     */
    enum class Mark { NONE, GOOD, LOOK, BAD }
}
