package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.Server

/** One thing on one server that needs your hand. */
class NeedRow(
    val server: Server,
    val key: String,
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val button: String?,
    val detail: String? = null,
    /** How many things this one row stands for. */
    val count: Int = 1,
    val go: () -> Unit,
)
