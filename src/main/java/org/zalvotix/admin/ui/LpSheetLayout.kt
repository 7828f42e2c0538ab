/*
 * Picks the sheet's shape from the available width, keeps a scroll state across recompositions,
 * and passes every slot to LpSheetContent under a fixed content colour; a missing actions slot
 * becomes an empty lambda.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun BoxWithConstraintsScope.LpSheetLayout(
    onBack: (() -> Unit)?,
    footer: (@Composable () -> Unit)?,
    lead: @Composable (() -> Unit)?,
    icon: ImageVector,
    actions: @Composable (RowScope.() -> Unit)?,
    onClose: () -> Unit,
    title: String,
    sub: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Widths under 600 dp count as narrow. At 400 dp only the top corners are rounded, by 24 dp;
    // at 800 dp all four corners are rounded, by 20 dp.
    val narrow = maxWidth < 600.dp
    val shape = if (narrow) RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp)
    else RoundedCornerShape(20.dp)
    // Remembered, so the scroll position survives recomposition.
    val scroll = rememberScrollState()
    // Content inside the sheet is drawn in ink whatever the host theme.
    CompositionLocalProvider(LocalContentColor provides Lp.ink) { with(LpSheetContent(narrow, shape, onBack, footer, lead, icon, actions ?: {}, onClose, title, sub, scroll, content)) { LpSheetContent() } }
}
