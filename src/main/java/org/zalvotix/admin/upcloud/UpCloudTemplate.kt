package org.zalvotix.admin.upcloud

/** A server template available on UpCloud. */
data class UpCloudTemplate(
    val uuid: String,
    val title: String,
    val type: String?,
    val state: String?,
)
