/*
 * Holds one app's container status; it counts as down while its state is stopped, unhealthy or
 * restarting.
 */
package org.zalvotix.admin.health

class HealthApp(
    val id: String,
    val state: String,
    val health: String,
    val total: Int,
    val running: Int,
    val unhealthy: Int,
    val reason: String? = null,
    val restartHelps: Boolean? = null,
    val waitingFor: String? = null,
    /** When the current state began. */
    val since: Long? = null,
) { val down get() = state == "stopped" || state == "unhealthy" || state == "restarting" }
