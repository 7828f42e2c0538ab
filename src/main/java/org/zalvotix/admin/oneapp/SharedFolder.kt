package org.zalvotix.admin.oneapp

/** A shared folder. */
class SharedFolder(
    val kind: String,
    val name: String,
    val bytes: Long?,
    val files: Long?,
    val on: Boolean,
    val direction: String?,
)
