package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An action button for a bar: its label, optional icon, whether it is
 *  the primary action, whether it is busy, and its click handler. */
class BarBtn(
    val text: String,
    val icon: ImageVector?,
    val primary: Boolean,
    val working: Boolean = false,
    val go: () -> Unit,
)
