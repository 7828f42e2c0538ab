package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One picker option: a value, a label, an icon, an optional one-line description, an optional
 * badge, an optional group header, and an optional [lead] composable drawn for the option.
 */
class PickOption<T>(
    val value: T,
    val label: String,
    val icon: ImageVector,
    val line: String? = null,
    val badge: String? = null,
    val group: String? = null,
    val lead: (@Composable () -> Unit)? = null,
)
