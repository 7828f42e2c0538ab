package org.zalvotix.admin.status

/** How many containers are running, unhealthy, or have exited. */
data class DockerCounts(val running: Int, val unhealthy: Int, val exited: Int)
