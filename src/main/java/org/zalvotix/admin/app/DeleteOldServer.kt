package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Removes the move's one-time key from the machine being left, optionally
 * removes that machine right away, and drops the move.
 */
internal suspend fun ServerMoveHub.deleteOldServer(
    removeNow: Boolean, old: Server, id: String
) {
    // The move is dropped even if cleanup fails; only a warning follows.
    val r = runCatching {
        cmd(old, listOf("move", "cleanup", "--sender", "--json"), 120)
    }.getOrNull()
    // Removal does not wait on the cleanup result.
    if (removeNow) c.remove(old)
    drop(id)
    if (r == null || !r.ok) c.say(
        "${old.name} did not answer, so the move's one-time key is still on " +
            "that machine. It goes when the machine is erased.", true)
}
