package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Closes an options sheet on a completed tap. */
internal suspend fun PointerInputScope.closeOnTap(close: () -> Unit) {
    // onTap fires on release, not on press.
    detectTapGestures(onTap = { close() })
}
