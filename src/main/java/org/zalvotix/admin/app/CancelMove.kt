package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove

/**
 * Stops a move, cleaning up on both machines. The move stays on the list if
 * either cleanup could not be done, so "Cancel" can be tried again.
 */
internal suspend fun ServerMoveHub.cancelMove(m: ServerMove, id: String) {
    val left = ArrayList<String>()
    // Rented with neither a public key nor a receive value yet: both cleanups are skipped and the
    // move is dropped at once.
    val stopped = m.rented && m.publicKey.isBlank() && m.receive.isBlank()
    if (!stopped) {
        // A server no longer listed is skipped and counts as cleaned.
        server(m.aId)?.let { a ->
            val r = runCatching {
                cmd(a, listOf("move", "cleanup", "--sender", "--json"), 120)
            }.getOrNull()
            // A thrown error becomes null here, so it counts as a failure.
            if (r == null || !r.ok) left += "the one-time key on ${a.name}"
        }
        server(m.bId)?.let { b ->
            val r = runCatching {
                cmd(b, listOf("move", "cleanup", "--json"), 120)
            }.getOrNull()
            if (r == null || !r.ok) left += "the receiving account on ${b.name}"
        }
    }
    // Any failure keeps the move and its password so Cancel can run again.
    if (left.isNotEmpty()) {
        message = "The move was stopped, but ${left.joinToString(" and ")} could not " +
            "be removed. It is kept so Cancel can try again."
        c.say(message, true)
        return
    }
    forgetPassword(id)
    drop(id)
    ready = false
    // The move is gone, and with it what went wrong in it.
    message = ""
    c.say("The move was stopped. Nothing changed on ${m.name}.")
}
