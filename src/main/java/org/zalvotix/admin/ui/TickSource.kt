package org.zalvotix.admin.ui

import org.zalvotix.admin.app.HzSource
import org.zalvotix.admin.app.LibreBackupHetznerHub
import org.zalvotix.admin.model.Server

/** Ticks or unticks one source on a server. */
suspend fun tickSource(
    hub: LibreBackupHetznerHub,
    server: Server,
    source: HzSource,
    on: Boolean,
): String? = hub.tick(server, source.name, on)
