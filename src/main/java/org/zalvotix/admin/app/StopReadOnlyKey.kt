package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server

/** Remove the read-only key from the server, then record that it is gone. */
internal suspend fun Controller.stopReadOnlyKey(server: Server) {
    val err = withContext(p.io) { removeReadOnly(server) }
    if (err != null) {
        say(err, error = true)
    } else {
        // The local flag is cleared only when removeReadOnly returned no error.
        setReadOnly(server, false)
        say("The read-only key was removed from ${server.name}.")
    }
}
