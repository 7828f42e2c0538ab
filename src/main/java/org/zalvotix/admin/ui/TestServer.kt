/*
 * Runs the hub's test for this server and returns its result without change.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

suspend fun testServer(hub: LibreBackupHetznerHub, server: Server): String? =
    hub.test(server)
