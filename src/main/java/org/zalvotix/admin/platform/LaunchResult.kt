package org.zalvotix.admin.platform

/**
 * The outcome of a launch: whether it succeeded, and a [message] that is empty by default.
 */
class LaunchResult(val ok: Boolean, val message: String = "")
