/*
 * Renders the inside of a modal sheet as one column. It holds an optional drag handle, a header
 * row, a scrollable body with a scrollbar overlay, and an optional footer. All slots and flags are
 * fixed when the class is built, and the extension composable reads the surrounding box's
 * maxHeight to cap the sheet's height. The narrow flag switches between a full-width layout
 * anchored at the bottom and a centred card 560dp wide. The caller-owned ScrollState is shared by
 * the scrolling column and the scrollbar, so both show the same position.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Inner content of [LpSheet], laid out inside the [BoxWithConstraintsScope]
 * so the sheet's height can be capped from the available `maxHeight`.
 */
internal class LpSheetContent(
    private val narrow: Boolean,
    private val shape: RoundedCornerShape,
    private val onBack: (() -> Unit)?,
    private val footer: (@Composable () -> Unit)?,
    private val lead: (@Composable () -> Unit)?,
    private val icon: ImageVector?,
    private val actions: @Composable RowScope.() -> Unit,
    private val onClose: () -> Unit,
    private val title: String,
    private val sub: String?,
    private val scroll: ScrollState,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * Must be called from a BoxWithConstraints content lambda, because the receiver supplies
     * maxHeight and align. For example, a maxHeight of 800dp caps the sheet at 704dp.
     */
    @Composable
    fun BoxWithConstraintsScope.LpSheetContent() {
        // Available height of the surrounding box; the sheet takes at most 88% of it.
        val maxH = maxHeight
        // Modifier order matters here. Because glass and pointerInput come before
        // navigationBarsPadding and padding, the background and tap area cover the inset too, and
        // only the children are pushed inward.
        Column(
            modifier = Modifier
                .align(if (narrow) Alignment.BottomCenter else Alignment.Center)
                .then(if (narrow) Modifier.fillMaxWidth() else Modifier.width(560.dp))
                .heightIn(max = maxH * 0.88f)
                .glass(shape)
                // Taps on the sheet itself are consumed here.
                .pointerInput(Unit) { detectTapGestures { } }
                .then(if (narrow) Modifier.navigationBarsPadding() else Modifier)
                .padding(vertical = 12.dp),
        ) {
            if (narrow) {
                // Drag-handle pill.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(40.dp).height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Lp.cardBorder),
                )
                // Breathing room below the drag-handle pill.
                Spacer(Modifier.height(8.dp))
            }
            // Start padding is 4dp when a back button leads the row and 20dp otherwise. End
            // padding is always 8dp, beside the close button.
            Row(
                Modifier.fillMaxWidth()
                    .padding(start = if (onBack != null) 4.dp else 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) TouchIconButton(onBack) { Icon(LpIcons.chevronLeft, contentDescription = "Back") }
                // The lead slot wins over icon: when both are given, the icon is not shown, and
                // when neither is given, the title starts the row.
                if (lead != null) {
                    lead()
                    Spacer(Modifier.width(12.dp))
                } else if (icon != null) {
                    IconBadge(icon, Lp.cyan, 36.dp)
                    Spacer(Modifier.width(12.dp))
                }
                // Weight 1f gives the title column only the width left over after the other row
                // children, so a long title is squeezed rather than pushing the close button out.
                Column(Modifier.weight(1f)) {
                    OneLine(
                        title,
                        MaterialTheme.typography.titleMedium,
                        Lp.ink,
                        Modifier.semantics { heading() },
                    )
                    if (sub != null) {
                        OneLine(sub, MaterialTheme.typography.bodySmall, Lp.faint)
                    }
                }
                // Caller actions sit before the close button, which keeps the close button last in
                // the row.
                actions()
                TouchIconButton(onClose) { Icon(LpIcons.x, contentDescription = "Close") }
            }
            // The body box below uses weight(1f, fill = false), so it is only as tall as its
            // content, at most the height left under the cap. This keeps the header and footer in
            // view when content overflows.
            Spacer(Modifier.height(4.dp))
            // Scrollable body; the scrollbar layer below fills the same box.
            Box(Modifier.weight(1f, fill = false)) {
                // The END inset leaves a narrow track on the right edge for the scrollbar.
                Column(
                    Modifier.verticalScroll(scroll).padding(start = 16.dp, end = 22.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both locals are set to true for the caller's content only; the header and
                    // footer are composed outside this provider.
                    CompositionLocalProvider(
                        LocalGapsOwned provides true,
                        LocalInPopup provides true,
                    ) { content() }
                }
                // Scrollbar overlay along the right edge.
                Box(Modifier.matchParentSize()) {
                    // The overlay box matches the body box, so the scrollbar spans the visible
                    // height rather than the scrolled content.
                    ScrollbarOf(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                }
            }
            // The footer sits outside the scrolling column and stays fixed below the body.
            if (footer != null) {
                Box(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp)) { footer() }
            }
        }
    }
}
