package org.zalvotix.admin.app

/** What the server reports about joining its two vaults. The counts are
 *  those of the Vaultwarden side. */
class VaultJoinStatus(
    val state: String,
    val reason: String,
    val email: String,
    val vaultwardenAccounts: Int?,
    val vaultwardenItems: Int?,
    val account: String = "",
    val accountSource: String = "",
) {
    /**
     * The state must match exactly. Any other value means neither offer nor joined.
     */
    val offer: Boolean get() = state == "offer"
    val joined: Boolean get() = state == "joined"
}
