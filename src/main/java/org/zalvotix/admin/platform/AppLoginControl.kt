package org.zalvotix.admin.platform

import org.zalvotix.admin.app.Controller

/** Lists the app-login grants and revokes them. Platforms without a grant
 *  store report [available] false. */
interface AppLoginControl {
    /**
     * False where there is no grant store; grants and revoke then have nothing to act on.
     */
    val available: Boolean

    /** Which allowed apps exist right now. */
    fun grants(): List<AppGrant>

    /** Remove one app's grant. True when something was revoked. */
    fun revoke(serverId: String, appId: String): Boolean

    /** Give the impl the live [Controller]. Default no-op. */
    fun attach(c: Controller) {}
}
