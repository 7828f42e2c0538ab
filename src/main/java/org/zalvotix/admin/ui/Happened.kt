package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One thing that went through, for one list. */
class Happened(
    val at: Long, val icon: ImageVector, val tint: Color, val title: String, val line: String,
)
