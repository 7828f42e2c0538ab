package org.zalvotix.admin.upcloud

/** Where a server can live. */
data class UpCloudZone(
    /** UpCloud's zone id. */
    val id: String,
    /** Human label as UpCloud describes it. */
    val description: String,
)
