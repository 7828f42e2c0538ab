package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Places the content in a full-size box and a padded, top-start aligned column.
@Composable
fun Page(wide: Boolean = false, max: Dp = PageMax, content: @Composable ColumnScope.() -> Unit) {
    // TopCenter keeps a column narrower than the page centred horizontally and pinned to the top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Unless `wide`, the column is capped at `max`; the end padding is the scrollbar width
        // plus 4dp, less 16dp, and never negative.
        val base = if (wide) Modifier else Modifier.widthIn(max = max)
        // widthIn comes first so fillMaxSize stops at `max`. Example: a 12dp scrollbar gives 0dp
        // end padding (clamped from -4dp); 20dp gives 8dp.
        Column(base.fillMaxSize().padding(end = (scrollbarWidth + 4.dp - 16.dp).coerceAtLeast(0.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
    }
}
