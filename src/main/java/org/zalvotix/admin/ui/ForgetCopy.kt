/*
 * Passes the server and copy name straight to the hub's forgetCopy, returning its result
 * unchanged.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

suspend fun forgetCopy(hub: LibreBackupHetznerHub, server: Server, name: String): String? =
    hub.forgetCopy(server, name)
