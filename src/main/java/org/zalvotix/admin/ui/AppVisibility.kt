package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the app is visible, held as observable Compose state so the UI redraws when it changes. */
object AppVisibility {
    /**
     * Starts visible; composables reading it recompose when it changes.
     */
    var visible: Boolean by mutableStateOf(true)
}
