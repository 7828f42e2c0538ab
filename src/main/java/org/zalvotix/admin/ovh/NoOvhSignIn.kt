package org.zalvotix.admin.ovh

import org.zalvotix.admin.platform.TerminalSession

/** Sign-in that is never available and opens no session. */
object NoOvhSignIn : OvhSignIn {
    /**
     * Callers must expect a null session from open and check available first.
     */
    override val available get() = false
    override fun open(url: String, flow: OvhSignInFlow, inspect: Boolean): TerminalSession? = null
}
