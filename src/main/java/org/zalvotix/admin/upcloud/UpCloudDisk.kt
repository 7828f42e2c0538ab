package org.zalvotix.admin.upcloud

/**
 * A block device attached to a server.
 *
 * @param address the device address as UpCloud reports it.
 * @param storage the UUID of the storage backing this disk.
 * @param sizeGb the disk's size in GB.
 * @param type the storage type as UpCloud reports it.
 * @param boot whether this disk is the one the server boots from.
 */
data class UpCloudDisk(
    val address: String,
    val storage: String,
    val sizeGb: Int,
    val type: String,
    val boot: Boolean,
)
