package org.zalvotix.admin.app

import org.zalvotix.admin.model.PendingCleanup

/**
 * Works through the written-down cleanups one at a time, and clears [ServerRemovalHub.trying]
 * however the walk ends.
 */
suspend fun ServerRemovalHub.tickNotes(notes: List<PendingCleanup>) {
    try {
        for (note in notes) finishNote(note)
    } finally {
        // This runs even when finishNote throws, so trying never stays true.
        trying = false
    }
}
