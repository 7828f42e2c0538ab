package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** One line of text marked with a red cross. */
@Composable
private fun ColumnScope.CrossRow(text: String) {
    // Colour and icon are fixed; only the text differs per call.
    IconRow(LpIcons.x, Lp.red, text)
}
