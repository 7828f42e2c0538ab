package org.zalvotix.admin.app

/** One explained row. [detail] is the full English sentence. [action] is the precise thing
 *  that fixes it (null when there's nothing to do). [facts] are labelled rows for this surface. */
class CheckItem(
    val id: String,
    val title: String,
    val detail: String,
    val state: ItemState,
    val action: CheckAction? = null,
    val facts: List<Fact> = emptyList(),
)
