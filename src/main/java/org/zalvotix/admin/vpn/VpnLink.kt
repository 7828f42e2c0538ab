package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * Linking between the VPN app and ZalvoTix: method names, the authority, and the checks for who
 * may call and whether an install is the real ZalvoTix.
 */
object VpnLink {
    val AUTHORITY: String get() = Brand.appAction("vpnlink")

    const val M_SERVERS = "servers"
    const val M_ADD = "add"
    const val M_REMOVE = "remove"

    const val M_WHERE = "where"

    val ADD_BACKUP_URI: String get() = "${Brand.linkStart}add-backup"
    const val KEY_JSON = "json"
    const val VERSION = 1
    const val INSTALL_URL = "https://app-site.example/download/"

    /** The caller check, delegated to [ControlCaller] with the VPN package and cert from [VpnControl]. */
    fun allowCaller(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        ControlCaller.allow(callingPackage, uid, facts, VpnControl.VPN_PKG, VpnControl.VPN_CERT)

    /**
     * Whether [installedAs] is ZalvoTix's package id and that package is signed with [cert]
     * (compared case-insensitively). A blank [cert] never matches.
     * @param installedAs the package id to check
     */
    fun isZalvoTix(
        installedAs: String?,
        facts: CallerFacts,
        cert: String = VpnControl.LP_CERT,
    ): Boolean {
        // A wrong package id or a blank cert returns false before any cert lookup, so an empty
        // cert never matches.
        val want = cert.takeIf { it.isNotBlank() && installedAs == VpnControl.LP_PKG }
            ?: return false
        // Both sides are lowercased, so hex digests differing only in case still match. Any one of
        // the package's certs is enough.
        return facts.certsOf(VpnControl.LP_PKG).any { it.lowercase() == want.lowercase() }
    }
}
