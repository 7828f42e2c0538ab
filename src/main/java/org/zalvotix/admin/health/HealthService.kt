package org.zalvotix.admin.health

/** One service as the box reports it. */
class HealthService(
    val id: String,
    val name: String,
    val installed: Boolean,
    val state: String,
    val bans: Int?,
    val alerts24h: Int?,
) {
    /**
     * Only the exact state "running" counts as up. Any state not listed below is neither up nor
     * down.
     */
    val up: Boolean get() = state == "running"
    // Installed but stopped, unhealthy or restarting.
    val down: Boolean
        get() = installed && (state == "stopped" || state == "unhealthy" || state == "restarting")
}
