/*
 * Draws vertical scrollbars for desktop Compose, giving plain scroll containers and lazy lists one
 * shared style so both look the same. Callers must pass the same state object that drives their
 * scrolling content, or the thumb will not track it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Scrollbars — desktop

val ScrollbarWidth = 8.dp

// Shared style for the vertical scrollbars below.
private val LpScrollbarStyle = ScrollbarStyle(
    minimalHeight = 56.dp,
    thickness = ScrollbarWidth,
    shape = RoundedCornerShape(4.dp),
    hoverDurationMillis = 0,
    unhoverColor = Color(0x669AA8C0),
    hoverColor = Lp.cyan.copy(alpha = 0.85f),
)

/**
 * Overload for a ScrollState; the adapter is remembered across recompositions, keyed on the state.
 */
@Composable
fun ScrollbarOf(state: ScrollState, modifier: Modifier) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier,
        style = LpScrollbarStyle,
    )
}

/**
 * Same scrollbar for a LazyListState, so lazy lists match plain scroll containers.
 */
@Composable
fun ScrollbarOf(state: LazyListState, modifier: Modifier) {
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier,
        style = LpScrollbarStyle,
    )
}
