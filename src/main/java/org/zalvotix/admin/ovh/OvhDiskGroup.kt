/*
 * Holds one disk group's id, disk count, optional size in GB, and RAID details.
 */
package org.zalvotix.admin.ovh

data class OvhDiskGroup(
    val groupId: Int,
    val count: Int,
    val sizeGb: Long?,
    val kind: String?,
    val raidController: String?,
    val defaultRaid: String?,
    val description: String?,
)
