/*
 * Wraps content so every context menu opened inside it is drawn with LpContextMenuRepresentation
 * instead of the default representation from Compose.
 */
package org.zalvotix.admin.platform

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// The app's own context menu look, provided app-wide via LocalContextMenuRepresentation.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LpContextMenuHost(content: @Composable () -> Unit) {
    // Because it is a composition local, nested composables inherit it without it being passed
    // down.
    CompositionLocalProvider(
        LocalContextMenuRepresentation provides LpContextMenuRepresentation,
        content,
    )
}
