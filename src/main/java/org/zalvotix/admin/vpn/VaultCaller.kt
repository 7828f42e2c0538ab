package org.zalvotix.admin.vpn

/**
 * Caller allow-policy helpers.
 *
 * VAULT_PKG or the cert being blank means no vault: deny-all.
 */
object VaultCaller {

    /**
     * Provider allow decision for the caller `callingPackage` at `uid`
     * against the principal [pkg]/[cert]. Delegates to [ControlCaller].
     */
    fun allow(
        callingPackage: String?, uid: Int, facts: CallerFacts,
        pkg: String = VaultControl.LP_PKG, cert: String = VaultControl.LP_CERT,
    ): Boolean = ControlCaller.allow(callingPackage, uid, facts, pkg, cert)

    /**
     * Is `pkg` the vault package holding [cert]? Blank VAULT_PKG or cert
     * means no vault, so deny-all.
     */
    fun isVault(pkg: String?, facts: CallerFacts,
                cert: String = VaultControl.VAULT_CERT): Boolean {
        // This is checked first, so a blank vault package or cert denies every caller, including a
        // null pkg.
        if (VaultControl.VAULT_PKG.isBlank() || cert.isBlank()) return false
        if (pkg != VaultControl.VAULT_PKG) return false
        // Any one of the package's certs may match, compared without regard to case.
        return facts.certsOf(VaultControl.VAULT_PKG)
            .any { it.lowercase() == cert.lowercase() }
    }
}
