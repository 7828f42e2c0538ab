/*
 * Deletes the entry stored under key from problems and does nothing else.
 */
package org.zalvotix.admin.app

internal suspend fun AutoSetupHub.retryFailedRemoval(key: String) {
    problems.remove(key)
}
