/*
 * Binds a tools hub to one server; one suspending call asks the hub to check that server once
 * more.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.ServerToolsHub
import org.zalvotix.admin.model.Server

private class PrecheckBodyCheckAgainInstalled(
    private val hub: ServerToolsHub,
    private val server: Server,
) {
    suspend fun invoke() {
                    hub.check(server)
                    
    }
}
