package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Reply of a vault-link request. Every field is optional and falls back
 * to its default when absent.
 */
@Serializable
data class VaultLinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val servers: List<VaultLinkServer> = emptyList(),
    val locked: Boolean = false,
    val server: VaultLinkServer? = null,
    val address: String? = null,
    val port: Int = 0,
    val certSha256: String? = null,
    val v: Int = 1,
    val autoVaults: Boolean = true,
    val link: String? = null,
    val backupName: String? = null,
    val source: String? = null,
    val deviceName: String? = null,
    val where: WhereReply? = null,
    val keyring: KeyringReply? = null,
    val machines: MachinesReply? = null,
    val people: PeopleReply? = null,
)
