package org.zalvotix.admin.ovh

import org.zalvotix.admin.platform.TerminalSession

/**
 * Starts the OVH sign in on platforms that support it.
 */
interface OvhSignIn {
    /** Whether the OVH sign in can be used in this build. */
    val available: Boolean

    /** Opens the sign in at [url] and returns the session to show, or null. */
    fun open(url: String, flow: OvhSignInFlow, inspect: Boolean = false): TerminalSession?
}
