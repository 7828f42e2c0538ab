package org.zalvotix.admin.app

import kotlinx.coroutines.Job

/** Wait for an in-flight look to finish; always answers true. */
internal suspend fun joinLook(job: Job): Boolean {
    job.join()
    // True whatever the joined look did; the result carries no outcome.
    return true
}
