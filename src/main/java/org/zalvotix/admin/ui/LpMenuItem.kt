package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One item inside a popup menu. */
class LpMenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val hint: String = "",
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
