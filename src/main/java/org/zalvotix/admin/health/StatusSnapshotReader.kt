package org.zalvotix.admin.health

import org.zalvotix.admin.model.Server

/**
 * Reads status-snapshot.json for a server, or null when there is none to use.
 */
interface StatusSnapshotReader {
    /** [refresh] makes the server observe again before the snapshot is read. */
    suspend fun read(s: Server, refresh: Boolean): HealthDoc?
}
