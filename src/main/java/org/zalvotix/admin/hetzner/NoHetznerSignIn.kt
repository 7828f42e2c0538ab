package org.zalvotix.admin.hetzner

import org.zalvotix.admin.platform.TerminalSession

/** For platforms with no in-app Hetzner sign-in: the shared one-click connect is unavailable and the manual token paste is the path. */
object NoHetznerSignIn : HetznerSignIn {
    override val available: Boolean = false

    /**
     * Always null: no session is opened here, whatever the arguments.
     */
    override fun open(url: String, flow: HetznerTokenFlow, inspect: Boolean): TerminalSession? = null
}
