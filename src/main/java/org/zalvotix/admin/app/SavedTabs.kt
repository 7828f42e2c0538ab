package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/**
 * The saved set of [tabs].
 */
@Serializable
data class SavedTabs(
    val tabs: List<SavedTab> = emptyList(),
)
