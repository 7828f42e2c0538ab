/*
 * Shows a string in monospace, large body style, in Lp.ink.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

@Composable
private fun ColumnScope.shownText(shown: String) {
    // An explicit colour overrides any content colour provided above; monospace gives every
    // character the same width.
    Text(shown, style = MaterialTheme.typography.bodyLarge, color = Lp.ink, fontFamily = FontFamily.Monospace)
}
