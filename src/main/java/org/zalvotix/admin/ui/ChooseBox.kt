/*
 * Hands the hub only the chosen box's id, not the box itself, for this server.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.HzBox
import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

suspend fun chooseBox(
    hub: LibreBackupHetznerHub,
    server: Server,
    box: HzBox,
): String? = hub.chooseBox(server, box.id)
