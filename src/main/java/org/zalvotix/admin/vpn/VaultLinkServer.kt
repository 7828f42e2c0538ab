package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Per-server Vault Link settings. */
@Serializable
data class VaultLinkServer(
    val id: String,
    val name: String,
    val address: String = "",
    val port: Int = 22,
    val user: String = "",
    val hostKeys: List<String> = emptyList(),
    val vaultCopy: String = "none",
    val vaultUrl: String = "",
    val vaultCertSha256: String = "",
    val vaultEmail: String = "",
    val memberVault: String = "",
    val joinEmail: String = "",
    val accountEmail: String = "",
    val standbys: List<VaultLinkStandby> = emptyList(),
    val serverId: String? = null,
    val formerIds: List<String> = emptyList(),
    val keyringKept: Boolean = false,
    val owned: Boolean = false,
    val keyringChecked: Boolean = true,
    val ownKeyring: Boolean = false,
    val resetAsked: Boolean = false,
)
