package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.provider.ProviderJob

/**
 * Both fields are Compose state, so composables reading them recompose when either one is set.
 */
object CompaniesNav {
    /**
     * Which provider panel the Companies screen shows.
     */
    var tab by mutableStateOf(ProviderJob.SERVERS)
    /**
     * Whether the Companies screen is in its "Adding" state.
     */
    var adding by mutableStateOf(false)
}
