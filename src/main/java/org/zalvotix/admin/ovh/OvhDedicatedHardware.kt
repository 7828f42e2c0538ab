/*
 * Hardware details of a dedicated server whose two totals are recomputed from diskGroups on each
 * read.
 */
package org.zalvotix.admin.ovh

data class OvhDedicatedHardware(
    val cores: Int?,
    val threads: Int?,
    val processors: Int?,
    val cpuName: String?,
    val ramGb: Long?,
    val bootMode: String?,
    val description: String?,
    val diskGroups: List<OvhDiskGroup>
) {
    /**
     * True if any disk group names a non-blank RAID controller; an empty list gives false.
     */
    val hardwareRaid: Boolean get() = diskGroups.any { !it.raidController.isNullOrBlank() }
    /**
     * Sums each group's count, so groups of 2 and 4 give 6.
     */
    val diskCount: Int get() = diskGroups.sumOf { it.count }
}
