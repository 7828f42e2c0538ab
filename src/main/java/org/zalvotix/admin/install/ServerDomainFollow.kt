package org.zalvotix.admin.install

import org.zalvotix.admin.model.Server

/**
 * Throws NoSuchElementException when c.servers holds no server with s.id.
 */
suspend fun Installer.serverDomainFollow(s: Server): Boolean {
    // Looks the server up again by id in the current list rather than
    // using the copy passed in.
    val fresh = c.servers.first { it.id == s.id }
    return c.pair.followHttps(fresh, true)
}
