package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Explanation sheet with an icon badge, paragraphs, an optional change list and action buttons.
@Composable
fun ExplainSheet(
    icon: ImageVector,
    title: String,
    sub: String?,
    paragraphs: List<String>,
    changes: List<Pair<ImageVector, String>> = emptyList(),
    actions: List<Btn>,
    close: () -> Unit,
) = LpSheet(
    title = title,
    subtitle = sub,
    onDismiss = close,
    icon = { IconBadge(icon, Lp.cyan, 36.dp) },
) {
    paragraphs.forEach { Facts(it) }
    // Change lines come after all paragraphs, each with its own icon; with the default empty list,
    // none are shown.
    changes.forEach { (ic, line) -> Fact(line, ic) }
    // Every action closes the sheet first, then runs its own handler.
    val wrapped = actions.map { a ->
        Btn(a.text, a.icon, a.style, a.enabled, remember(close, a) { { close(); a.onClick() } })
    }
    // The row gets only the wrapped buttons, so every button closes the sheet before its own
    // handler runs.
    ButtonRow(wrapped)
}
