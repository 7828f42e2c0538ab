/*
 * Binds one server to a hub, so a call like job() suspends while hub.addByHand(server, false)
 * runs.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.model.Server

internal class AddByHandJob(private val hub: BackupServerHub, private val server: Server) {
    suspend operator fun invoke() {
        hub.addByHand(server, false)
    }
}
