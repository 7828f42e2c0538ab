package org.zalvotix.admin.app

/** Callbacks for the move flow: a status line, a notice when purchasing
 *  starts, and the id of an adopted server. */
interface MoveHooks {
    /**
     * Reports [text] as the current status line.
     */
    fun say(text: String)
    fun purchasing()

    /** Called with the id of the server that was adopted. */
    fun adopted(serverId: String)
}
