/*
 * Delegates to the hub's link for this server, returning its nullable string result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

suspend fun linkServer(hub: LibreBackupHetznerHub, server: Server): String? =
    hub.link(server)
