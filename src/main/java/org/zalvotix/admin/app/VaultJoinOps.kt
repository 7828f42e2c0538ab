package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * The server work behind a vault join: asking a server for its join status, and running the join.
 */
interface VaultJoinOps {
    /**
     * Callers read the triple as exit code, JSON output and a quiet flag.
     */
    suspend fun status(s: Server): Triple<Int, String, Boolean>
    /** [onChunk] receives the output as it arrives. */
    suspend fun run(s: Server, onChunk: (String) -> Unit): Triple<Int, String, Boolean>
}
