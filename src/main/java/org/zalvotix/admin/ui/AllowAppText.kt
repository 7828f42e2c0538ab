package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand

/**
 * What we say when an add-on asks to be allowed to use LibreVault or
 * LibreVPN.
 */
internal object AllowAppText {

    // Named by capability, not by how we ask for it.
    val VAULT =
        "It will be able to ask LibreVault for your servers' passwords and keys, the same as the " +
        "${Brand.name} app. You can remove it in LibreVault's Settings."

    /**
     * Built from Brand.name when the object is first used, so it can't be const.
     */
    val VPN =
        "It will be able to set up and switch your private networks in LibreVPN, the same as the " +
        "${Brand.name} app. You can remove it in LibreVPN's Settings."
}
