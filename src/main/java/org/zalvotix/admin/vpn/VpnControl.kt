package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * Constants and brand-derived values for ZalvoTix's control interface to the VPN app.
 */
object VpnControl {
    /**
     * Each getter re-reads Brand on every access, so these values follow the brand config instead
     * of being fixed when the object loads.
     */
    val VPN_PKG: String get() = Brand.vpnPackage

    val LP_PKG: String get() = Brand.packageId

    /** The VPN app's ContentProvider authority, from the brand config. */
    val AUTHORITY: String get() = Brand.data.vpnAuthority

    val ACTION_ALLOW: String get() = Brand.data.vpnAllowAction

    /** The per-app consent action, or empty when no VPN package is configured. */
    val ACTION_ALLOW_APP: String get() = if (VPN_PKG.isBlank()) "" else "$VPN_PKG.ALLOW_APP"

    /** Our own first signing cert SHA-256, or empty if none. */
    val LP_CERT: String get() = Brand.certSha256.firstOrNull().orEmpty()

    /** The VPN app's first expected signing cert SHA-256, or empty if none. */
    val VPN_CERT: String get() = Brand.data.vpnCertSha256.firstOrNull().orEmpty()

    const val KEY_TOKEN = "token"

    /** Error code for an apply that was not allowed. */
    const val E_NOT_ALLOWED = "not-allowed"

    const val VERSION = 1

    const val KEY_JSON = "json"
    /**
     * Method names for the control calls, sent alongside VERSION.
     */
    const val M_HELLO = "hello"
    const val M_PREPARE = "prepare"
    const val M_APPLY = "apply"
    const val M_STATUS = "status"
}
