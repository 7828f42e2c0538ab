package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Whether the server's key is loaded for signing. Errs not-loaded: if the check itself
 * throws, the answer is false. */
suspend fun Controller.pollLoaded(s: Server): Boolean =
    runCatching { keys.load(s) }.getOrDefault(false)
