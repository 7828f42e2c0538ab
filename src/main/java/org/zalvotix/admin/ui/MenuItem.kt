package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One row of a sheet menu. */
class MenuItem(
    val icon: ImageVector,
    val text: String,
    val line: String? = null,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val go: () -> Unit,
)
