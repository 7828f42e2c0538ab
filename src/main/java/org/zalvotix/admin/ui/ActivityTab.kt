package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Remembered preference: whether the tab opens on Tasks. Process-lifetime
 * only. */
internal object ActivityTab {
    /**
     * Starts false, so the tab opens off Tasks until this is set. Compose state, so readers
     * recompose.
     */
    var tasks by mutableStateOf(false)
}
