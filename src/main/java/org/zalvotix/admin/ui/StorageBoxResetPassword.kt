package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

// Asks the hub for a new storage box password for the server and returns it.
internal class StorageBoxResetPassword(
    private val hub: StorageBoxHub,
    private val server: Server,
) {
    /**
     * Failures from the hub reach the caller unchanged; nothing is caught here.
     */
    suspend operator fun invoke(): String? = hub.resetPassword(server)
}
