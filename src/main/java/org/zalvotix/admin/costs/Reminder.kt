package org.zalvotix.admin.costs

/**
 * An in-app reminder, keyed by [key] and shown with [label].
 */
class Reminder(
    val key: String,
    val label: String,
    val days: Int,
    val threshold: Int,
    val auto: Boolean?,
    val date: String? = null,
    val serverId: String? = null,
) {
    /** Identifies the reminder by its key, date and threshold together. */
    val id: String get() = "$key|${date.orEmpty()}|$threshold"
}
