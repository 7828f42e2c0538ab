package org.zalvotix.admin.app

/**
 * What the Disk screen tells you at a glance: how full the box is, what
 * fills it, and whether it cleans itself.
 */
class DiskUsage(
    val totalBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long,
    val usedPercent: Int,
    val groups: List<DiskGroup>,
    val autoOn: Boolean,
    val autoPercent: Int,
)
