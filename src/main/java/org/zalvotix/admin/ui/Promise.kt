package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One promise: an icon, a title, a short line and the full text. */
internal class Promise(
    val icon: ImageVector,
    val title: String,
    val line: String,
    val full: String,
)
