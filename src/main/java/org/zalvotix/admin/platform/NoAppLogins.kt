package org.zalvotix.admin.platform

/** Per-app logins are not available here. */
object NoAppLogins : AppLoginControl {
    override val available = false
    override fun grants(): List<AppGrant> = emptyList()
    /**
     * Nothing is granted, so every revoke reports false.
     */
    override fun revoke(serverId: String, appId: String) = false
}
