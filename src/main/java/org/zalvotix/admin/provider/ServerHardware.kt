package org.zalvotix.admin.provider

/**
 * The hardware a provider reports for a server: cores, RAM and disks as
 * counted groups. [hardwareRaid] marks a hardware RAID controller.
 */
data class ServerHardware(
    val cores: Int?,
    val ramGb: Long?,
    val disks: List<DiskGroup>,
    val hardwareRaid: Boolean,
)
