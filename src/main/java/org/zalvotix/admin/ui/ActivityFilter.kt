package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Remembered filter: the server the activity tab is narrowed to. */
internal object ActivityFilter {
    /**
     * Compose state, so screens that read it recompose when it changes. It lasts only as long as
     * the process.
     */
    var server by mutableStateOf("")
}
