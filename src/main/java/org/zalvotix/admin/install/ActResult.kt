/*
 * Three outcomes an act() call returns: Ok with an optional server id, Failed with a message, or
 * NeedsKeeper.
 */
package org.zalvotix.admin.install

/**
 * Result of a step's act()
 */
sealed class ActResult {
    data class Ok(val message: String = "", val serverId: String? = null) : ActResult()

    data class Failed(val message: String) : ActResult()

    data class NeedsKeeper(val message: String = "") : ActResult()
}
