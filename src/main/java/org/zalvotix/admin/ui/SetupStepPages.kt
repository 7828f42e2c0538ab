package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/**
 * Shows the actor's error as a note, its progress text while it is busy, or nothing.
 */
@Composable
fun ErrorCard(a: Actor) {
    // Being busy with blank progress text shows nothing at all.
    a.error?.let {
        PageBlock { NoteLine(it, Lp.red, LpIcons.Warn) }
    } ?: if (a.busy && a.progress.isNotBlank()) PageLoading(a.progress)
    else Unit
}
