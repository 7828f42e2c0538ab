package org.zalvotix.admin.health

/**
 * What the server is doing now and what it did recently.
 */
class HealthActivity(
    val now: List<ActivityItem>,
    val recent: List<ActivityItem>,
    /** A system upgrade is in progress. */
    val updating: Boolean = false,
    val updateTo: String? = null,
    val updateStarted: Long? = null,
)
