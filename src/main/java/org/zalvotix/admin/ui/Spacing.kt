package org.zalvotix.admin.ui

import androidx.compose.ui.unit.dp

object Spacing {
    /**
     * Changing this leaves headerGap unchanged, as it holds its own value.
     */
    val pagePadding = 16.dp
    val cardGap = 12.dp
    val rowGap = 8.dp
    // Gap between a section header's text block (title + subtitle) and the buttons on
    // its right. Same value as pagePadding above.
    val headerGap = 16.dp
    // Between two paragraphs of one block, and between blocks of a card.
    val menuGap = 6.dp
    val sectionGap = 20.dp
}
