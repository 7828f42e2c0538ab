package org.zalvotix.admin.app

/** Applies a server's read-only switch over SSH right away. */
internal suspend fun Controller.setReadOnlyJob(i: Int, on: Boolean) {
    // i must be a valid index into servers; the flag passed is the inverse of on.
    ssh.closeConnection(servers[i], !on)
}
