package org.zalvotix.admin.app

import kotlinx.coroutines.Job
import org.zalvotix.admin.model.Server

/** Join an in-flight look and clear the failure mark once facts are known. */
internal suspend fun BankHub.joinLookThenClearFailed(job: Job, s: Server) {
    job.join()                       // piggyback on whoever is already looking
    // If the look left no facts, the failure mark stays in place.
    if (c.settings.keyFacts[s.id] != null) lookFailed.remove(s.id)
}
