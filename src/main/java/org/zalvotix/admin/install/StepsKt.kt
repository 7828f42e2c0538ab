@file:JvmName("StepsKt")

package org.zalvotix.admin.install

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server

/** Keep it. The choice a step picks on its own. */
internal val KEEP = StepChoice("keep", "Keep it as it is", "Nothing changes.", default = true)

/**
 * Wait while something is still busy.
 *
 * Waits at most [limitMs] and comes back with whether it finished.
 */
internal suspend fun waitWhile(limitMs: Long = 60_000, busy: () -> Boolean): Boolean {
    var waited = 0L
    // Only sleep time is counted, so with 60_000 this polls at most 3000 times.
    while (busy() && waited < limitMs) {
        delay(20)
        waited += 20
    }
    // Busy is asked once more, so finishing right after the last sleep still counts.
    return !busy()
}

/** Is this the backup server? */
fun isBackupServer(x: StepCtx): Boolean =
    x.server?.let { x.c.backupServers.isBackupServer(it) } ?: false
