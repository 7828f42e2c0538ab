package org.zalvotix.admin.api

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NavRow
import org.zalvotix.admin.ui.SRow
import org.zalvotix.admin.ui.Tag
import org.zalvotix.admin.ui.extToneColor

/**
 * UI primitives for editions, wrapping the core's own composables so an
 * edition composes its screens from this layer.
 */

/**
 * An [LpCard] with an optional titled header built in.
 *
 * - If [title] is provided, a [CardTitle] with [icon], [title] and the optional
 *   [sub] subtitle is drawn above the content. [icon] defaults to [LpIcons.grid].
 * - If [title] is null, only the content is drawn.
 */
@Composable
fun EditionCard(
    title: String? = null,
    icon: ImageVector = LpIcons.grid,
    sub: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header is drawn before content, so it always sits above the card body.
    LpCard {
        // With a null title no header is drawn, and any icon or sub passed in is ignored.
        if (title != null) {
            CardTitle(icon = icon, title = title, sub = sub)
        }
        content()
    }
}

/**
 * A setting/info row: glyph + title + optional subtitle.
 * When [onClick] is given the row is a tappable nav row ([NavRow]); otherwise
 * it's a read-only display row ([SRow]). [first] marks the first row of a card.
 */
@Composable
fun EditionRow(
    icon: ImageVector,
    title: String,
    line: String? = null,
    first: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Only whether onClick is set picks the row type: even a no-op lambda yields a tappable
    // NavRow.
    if (onClick != null) {
        NavRow(icon = icon, title = title, line = line, onClick = onClick, first = first)
    } else {
        SRow(icon = icon, title = title, line = line, first = first)
    }
}

/**
 * A small status chip. [tone] is mapped to a colour with [extToneColor];
 * it defaults to [ExtTone.INFO].
 */
@Composable
fun EditionTag(
    text: String,
    tone: ExtTone = ExtTone.INFO,
) {
    Tag(text, extToneColor(tone))
}
