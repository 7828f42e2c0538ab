package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

/**
 * An upcoming item for a server: when it is due, how it is shown and what
 * opening it does.
 */
class Upcoming(
    val at: Long,
    val server: Server,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val line: String,
    val short: String,
    val go: () -> Unit,
)
