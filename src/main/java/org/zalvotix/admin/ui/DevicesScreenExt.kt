package org.zalvotix.admin.ui

import org.zalvotix.admin.app.DevicesHub

/**
 * Removes the device [id] from every server it is on. [done] gets null when every server removed
 * it, otherwise one line per server that did not, with that server's error.
 */
fun DevicesHub.revoke(id: String, done: (String?) -> Unit) {
    val d = devices.firstOrNull { it.id == id } ?: return done("That device isn't in the list.")
    remove(d) { r ->
        done(
            if (r.failed.isEmpty()) null
            else r.failed.joinToString("\n") { (serverId, err) ->
                "${c.servers.firstOrNull { it.id == serverId }?.name ?: serverId}: $err"
            }
        )
    }
}
