package org.zalvotix.admin.health

/** One activity entry: its kind, label, the apps it touched and when it finished. */
class ActivityItem(
    val kind: String,
    val label: String,
    val apps: Set<String>,
    val finishedAt: Long?,
)
