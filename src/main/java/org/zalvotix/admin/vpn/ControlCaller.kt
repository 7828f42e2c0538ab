package org.zalvotix.admin.vpn

/**
 * Decides who a caller is: ZalvoTix itself, or the VPN app, each checked by package name and
 * signing certificate.
 */
object ControlCaller {

    /**
     * Whether this call comes from ZalvoTix's own package. Kept pure, over plain facts.
     *
     * @param callingPackage the package the platform says sent the call, or null if it cannot say
     * @param uid the calling uid
     */
    fun allow(
        callingPackage: String?,
        uid: Int,
        facts: org.zalvotix.admin.vpn.CallerFacts,
        pkg: String = VpnControl.LP_PKG,
        cert: String = VpnControl.LP_CERT,
    ): Boolean {
        // A blank expected certificate refuses every caller.
        if (callingPackage.isNullOrBlank() || callingPackage != pkg || cert.isBlank()) return false
        // The claimed package must be the only package on that uid.
        val here = facts.packagesForUid(uid)
        // With several packages on one uid, the claimed name cannot show which one called, so
        // shared uids are refused.
        if (here.size != 1 || here[0] != pkg) return false
        // Case is ignored, and any one of the package's certificates matching is enough.
        return facts.certsOf(pkg).any { it.lowercase() == cert.lowercase() }
    }

    /**
     * Whether [pkg] is the configured VPN app, by its package and its signing certificate.
     */
    fun isVpnApp(
        pkg: String?,
        facts: org.zalvotix.admin.vpn.CallerFacts,
        cert: String = VpnControl.VPN_CERT,
    ): Boolean {
        // An unset VPN package or certificate means no package counts as the VPN app.
        if (VpnControl.VPN_PKG.isBlank() || cert.isBlank()) return false
        // Unlike allow, no uid is checked here, only the name and certificate.
        return pkg == VpnControl.VPN_PKG &&
            facts.certsOf(VpnControl.VPN_PKG).any { it.lowercase() == cert.lowercase() }
    }

}
