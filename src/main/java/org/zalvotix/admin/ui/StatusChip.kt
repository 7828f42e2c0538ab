package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

// One chip on a status line, with what a click on it opens.
class StatusChip(
    val text: String,
    val icon: ImageVector?,
    val tint: Color,
    val toUptime: Boolean = false,
    val opens: ServerSection? = null,
    val target: ChipTarget? = null,
    val copy: String? = null,
    val quiet: Boolean = false,
    val label: String? = null,
    val value: String? = null,
    val toServer: String? = null,
)
