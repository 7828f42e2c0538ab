package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment

/**
 * Wraps settings rows in a card, laid out as a column spaced by the row gap, and tells
 * the child rows that gaps are owned here ([LocalGapsOwned]).
 */
@Composable
fun RowsCard(content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        // spacedBy adds Dim.rowGap only between rows, never before the first or after the last.
        Column(
            verticalArrangement = Arrangement.spacedBy(Dim.rowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Provided inside the Column, so only these rows see true; rows outside the card keep
            // the surrounding value.
            CompositionLocalProvider(LocalGapsOwned provides true) { content() }
        }
    }
}
