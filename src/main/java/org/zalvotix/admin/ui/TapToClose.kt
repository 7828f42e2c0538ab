/*
 * Calls onClose each time a tap is detected in this pointer-input area.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.tapToClose(onClose: () -> Unit) {
    detectTapGestures(onTap = { onClose() })
}
