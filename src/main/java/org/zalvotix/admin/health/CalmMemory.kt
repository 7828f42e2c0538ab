package org.zalvotix.admin.health

/**
 * What the Calm pass must remember between polls.
 */
class CalmMemory {
    /** Last time anything seemed to be happening. */
    var lastActivity: Long = 0

    /** app id -> since. */
    val downSince = HashMap<String, Long>()

    /** When this update was first seen underway. */
    var updateSeen: Long = 0

    /** Whether an update was underway at the previous poll. */
    var wasUpdating: Boolean = false
}
