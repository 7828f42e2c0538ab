package org.zalvotix.admin.platform

/** Interactive terminals off where the system keeps no TTY for us. */
object NoTerminals : Terminals {
    override val available = false
    /**
     * Always null, so onExit is never called.
     */
    override fun open(
        title: String, argv: List<String>, env: Map<String, String>, onExit: (Int) -> Unit,
    ): TerminalSession? = null
}
