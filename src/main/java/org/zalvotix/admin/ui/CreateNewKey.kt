/*
 * Requests a new key through the controller's device service.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Only whether kept is non-null is forwarded, as a boolean flag.
 */
private suspend fun createNewKey(
    c: Controller,
    server: Server,
    name: String,
    platform: String,
    kept: VpnDevice?,
) = c.devices.newKey(server, name, platform, kept != null)
