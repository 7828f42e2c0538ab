package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * The link the vault app opens into this app: its method names, and the check that only the vault
 * app may call it.
 */
object VaultLink {
    /** Protocol version. */
    const val VERSION = 1
    /**
     * Computed by Brand on each read, so it follows the build's brand rather than being a fixed
     * string.
     */
    val AUTHORITY: String get() = Brand.appAction("vaultlink")

    const val KEY_JSON = "json"

    // methods
    const val M_SERVERS = "servers"
    /**
     * Same word as VaultControl.M_SERVERS, but this call travels the other way, from the vault app
     * into this app.
     */
    const val M_PAIR = "pair"
    const val M_COPY = "copy"
    const val M_REGISTER = "register"
    const val M_BACKUP = "backup"
    const val M_OWNKEY = "ownkey"
    const val M_ALLOWKEY = "allowkey"
    const val M_WHERE = "where"
    const val M_KEYRING = "keyring"
    const val M_ASKRESET = "askreset"
    const val M_MACHINES = "machines"
    const val M_PEOPLE = "people"

    // [M_KEYRING] operations
    const val KEYRING_GET = "get"
    const val KEYRING_PUT = "put"
    const val KEYRING_DELETE = "delete"
    const val KEYRING_PREV = "prev"

    /**
     * The .invalid domain is reserved and never resolves, so this address can never reach a real
     * mailbox.
     */
    const val VAULT_ACCOUNT = "vault@librevault.invalid"

    // [M_COPY] settings
    const val COPY_ON = "on"
    const val COPY_OFF = "off"

    /** Allows only the vault package, pinned to its certificate, and nobody when no vault package is set. */
    fun allowCaller(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        !VaultControl.VAULT_PKG.isBlank() &&
            ControlCaller.allow(callingPackage, uid, facts, VaultControl.VAULT_PKG, VaultControl.VAULT_CERT)
}
