package org.zalvotix.admin.app

/**
 * A titled set of check items, identified by id.
 */
class CheckGroup(
    val id: String,
    val title: String,
    val items: List<CheckItem> = emptyList(),
    // Non-null when the group is marked as coming later.
    val soon: String? = null,
)
