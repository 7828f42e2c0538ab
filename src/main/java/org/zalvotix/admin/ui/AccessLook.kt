package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Title, explanation and icon shown for an access item. */
class AccessLook(
        val title: String,
        val why: String,
        val icon: ImageVector
)
