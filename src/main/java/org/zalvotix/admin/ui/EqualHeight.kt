package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Holds the largest height shared by sibling cards that should be equally tall. */
class EqualHeight {
    /**
     * Compose state, so readers recompose when max changes; starts at 0.
     */
    var max: Int by mutableIntStateOf(0)
}
