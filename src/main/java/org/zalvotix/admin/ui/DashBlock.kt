package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One dashboard block: its key, icon, title and the chips it reports. [problem] is the line
 * naming what's wrong and [urgent] whether it needs attention now, and both read [chips] the
 * same way. [open] opens the block, [tap] gives a chip's action (if any), [extra] is added
 * content and [tail] the trailing chip targets.
 */
class DashBlock(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val chips: List<StatusChip>,
    val summary: String = "",
    val why: String? = null,
    val mark: StatusLine.Mark = StatusLine.Mark.NONE,
    val open: (() -> Unit)? = null,
    val tap: (StatusChip) -> (() -> Unit)? = { null },
    val extra: (@Composable () -> Unit)? = null,
    val tail: List<ChipTarget> = emptyList(),
) {
    fun problem(): String? {
        // Rank 0 or 1 counts as a problem, while urgent() takes only rank 0.
        val bad = chips.byChipColour { it.tint }.firstOrNull { chipRank(it.tint) <= 1 }
        val flagged = mark == StatusLine.Mark.BAD || mark == StatusLine.Mark.LOOK
        if (bad == null && !flagged) return null
        // Text falls back from why to the bad chip to summary. A blank result gives null even when
        // flagged.
        return (why ?: bad?.text ?: summary).ifBlank { null }
    }

    // A LOOK mark alone is a problem but never urgent.
    fun urgent(): Boolean =
        mark == StatusLine.Mark.BAD || chips.any { chipRank(it.tint) == 0 }
}
