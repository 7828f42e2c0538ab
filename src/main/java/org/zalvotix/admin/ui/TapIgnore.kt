/*
 * Detects taps and does nothing with them, consuming their pointer events.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.tapIgnore() {
    detectTapGestures(onTap = { })
}
