package org.zalvotix.admin.upcloud

/** A cloud server on UpCloud. */
data class UpCloudServer(
    val uuid: String,
    val title: String,
    val hostname: String,
    val state: String,
    /** Public IP address when the server has one. */
    val ip: String?,
    /** The plan's name. */
    val plan: String,
    /** The provisioned CPU count, when known. */
    val cores: Int?,
    /** The provisioned RAM in MB (see [cores]). */
    val memoryMb: Int?,
    val zone: String?,
    /** The attached block devices. */
    val disks: List<UpCloudDisk> = emptyList(),
    /** Whether remote access is enabled on the server. */
    val remoteAccess: Boolean = false,
)
