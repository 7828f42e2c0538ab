package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server

private val TitleGap = 2.dp

/**
 * Card heading: an icon badge followed by the title (and an optional subtitle line).
 *
 * A long instructional [sub]title is tucked behind an info button instead of being shown as a
 * line; a short detail line stays visible.
 *
 * Pass [server] to render that server's logo badge instead of [icon].
 */
@Composable
fun CardTitle(
    icon: ImageVector,
    title: String,
    sub: String? = null,
    server: Server? = null,
    // An optional trailing action that REPLACES the default info button derived from [sub].
    info: (@Composable () -> Unit)? = null,
) {
    // Flat cards drop the icon and title entirely. [sub] is shown as-is without the prose check,
    // and no info button is derived from it.
    if (LocalFlatCards.current) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f, fill = true)) {
                if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            CompositionLocalProvider(LocalCompactButtons provides true) { info?.invoke() }
        }
        return
    }
    // A prose sentence in the "sub" slot is an info-button explanation, not a status line: "prose"
    // means > 24 chars, no digit, no "·" separator and no ellipsis. Anything that carries a fact
    // stays visible.
    val explaining = sub != null && sub.length > 24 && sub.none { it.isDigit() } &&
        '·' !in sub && !sub.endsWith("…")
    // Examples: "Tap a server to open its settings" is prose and goes behind the info button. "3
    // servers · 2 online" stays visible.
    val shownSub = if (explaining) null else sub
    // The icon/title Row and the action are laid out separately: the Row takes the width the
    // actions leave, the actions follow it, all top-aligned.
    val policy = remember {
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Every node after the first is a trailing action. Actions are measured first so the
            // title row gets only the width they leave.
            val actions = measurables.drop(1).map { it.measure(loose) }
            val actionsWidth = actions.sumOf { it.width }
            val titleMaxWidth =
                if (constraints.hasBoundedWidth) (constraints.maxWidth - actionsWidth).coerceAtLeast(0)
                else constraints.maxWidth
            val titleRow = measurables.first().measure(loose.copy(maxWidth = titleMaxWidth))
            val layoutWidth = constraints.constrainWidth(titleRow.width + actionsWidth)
            val layoutHeight = constraints.constrainHeight(
                maxOf(titleRow.height, actions.maxOfOrNull { it.height } ?: 0)
            )
            layout(layoutWidth, layoutHeight) {
                titleRow.placeRelative(0, 0)
                // Actions start where the title row ends, left to right.
                var x = titleRow.width
                actions.forEach {
                    it.placeRelative(x, 0)
                    x += it.width
                }
            }
        }
    }
    Layout(content = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (server != null) ServerIcon(server, 40.dp, badge = true)
            else IconBadge(icon, Lp.Cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This is a heading; mark its text node as one for screen readers.
                Text(
                    title,
                    Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                if (shownSub != null) {
                    Spacer(Modifier.height(TitleGap))
                    Text(shownSub, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The trailing action, drawn as compact buttons.
        CompositionLocalProvider(LocalCompactButtons provides true) {
            // When [info] is null and the sub is not prose, nothing is emitted here, so the layout
            // has no actions.
            if (info != null) info()
            else if (explaining) InfoButton(title, sub!!)
        }
    }, measurePolicy = policy)
}
