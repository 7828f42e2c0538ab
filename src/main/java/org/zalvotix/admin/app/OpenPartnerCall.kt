package org.zalvotix.admin.app

/** Asks the engine to open the partner. */
internal class OpenPartnerCall(
    private val hub: NetworksHub,
) {
    /**
     * The argument is always true, so callers cannot pass anything else.
     */
    suspend fun invoke(): Boolean = hub.engine.openPartner(true)
}
