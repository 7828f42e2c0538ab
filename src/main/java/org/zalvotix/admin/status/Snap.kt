package org.zalvotix.admin.status

import org.zalvotix.admin.model.Reach

/** Snapshot of what we know about a server right now. */
data class Snap(
    val reach: Reach,
    val status: ServerStatus?,
    val ssh: SshMode,
    /** Whether the server has been seen running a command for about 10 minutes or more. */
    val busyFor10Min: Boolean = false,
    /** What is running on the server, if anything. */
    val busyBy: String? = null
)
