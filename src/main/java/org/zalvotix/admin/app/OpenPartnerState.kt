package org.zalvotix.admin.app

import org.zalvotix.admin.platform.PartnerState

/** Reads the partner state from the engine. */
internal class OpenPartnerState(
    private val hub: NetworksHub,
) {
    /**
     * Unlike LookAnswer and SyncAnswer, this reads the partner without updating hub fields.
     */
    suspend fun invoke(): PartnerState = hub.engine.partner()
}
