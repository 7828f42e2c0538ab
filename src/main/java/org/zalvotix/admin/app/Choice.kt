package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** An opt-in choice, off by default. [detail] is the plain-English line shown under the label. */
class Choice(val id: String, val label: String, val detail: String) {
    /**
     * Compose state, so toggling it repaints whatever reads it; starts off.
     */
    var on by mutableStateOf(false)
}
