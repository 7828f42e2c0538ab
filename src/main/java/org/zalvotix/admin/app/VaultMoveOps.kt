package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * The engine a vault move is run through.
 */
interface VaultMoveOps {
    /**
     * Run the move [d] on [s], passing streamed output to [onChunk], and
     * return the terminal result.
     */
    suspend fun run(
        s: Server, d: MoveDirection, onChunk: (String) -> Unit,
    ): Triple<Int, String, Boolean>
}
