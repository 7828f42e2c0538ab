package org.zalvotix.admin.hetzner

import org.zalvotix.admin.platform.TerminalSession

/**
 * Abstraction over launching a terminal session for the Hetzner sign-in flow.
 *
 * @return the opened session, or null.
 */
interface HetznerSignIn {
    val available: Boolean
    /**
     * The return type allows null even when available is true, so check it.
     */
    fun open(url: String, flow: HetznerTokenFlow, inspect: Boolean = false): TerminalSession?
}
