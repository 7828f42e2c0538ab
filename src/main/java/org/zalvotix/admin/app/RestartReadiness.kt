package org.zalvotix.admin.app

/**
 * What a server needs before it can be restarted.
 */
class RestartReadiness(
    val encrypted: Boolean,
    val keyMissing: Boolean,
    val passwordMissing: Boolean,
    val secretsLocked: Boolean,
) {
    /** Unencrypted, or encrypted with both key and password present. */
    val ready get() = !encrypted || (!keyMissing && !passwordMissing)
}
