package org.zalvotix.admin.web

import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * The real [FillVault], backed by [LibreVaultSecrets]; with no secrets available every lookup
 * answers absent or null.
 */
internal class SecretsFillVault(
    private val hosts: () -> Set<String> = { emptySet() },
    private val secrets: () -> LibreVaultSecrets?,
) : FillVault {

    // Both suppliers are read on every call. A missing secrets store answers Absent, so it looks
    // the same as a vault with no logins.
    override fun logins(site: String): FillLookup =
        secrets()?.webLogins(site, hosts()) ?: FillLookup.Absent

    override fun credentials(site: String, id: String): VaultWebLogin? =
        secrets()?.webCredentials(site, id, hosts())

    override fun code(site: String, id: String): String? =
        secrets()?.webCode(site, id, hosts())
}
