/*
 * Refreshes the key of a kept device through the controller.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.vpn.VpnDevice

/**
 * kept must be non-null, since !! throws on null.
 */
private suspend fun refreshKey(c: Controller, kept: VpnDevice?) =
    c.keyRefresh.refresh(kept!!)
