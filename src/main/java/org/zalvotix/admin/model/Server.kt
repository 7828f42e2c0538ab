package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One enrolled server. Fields left at their defaults are omitted when encoding.
 */
@Serializable
data class Server(
    val id: String,
    val name: String,
    val icon: String = "server",
    val colour: String = "cyan",
    val group: String? = null,
    val notes: String = "",
    val host: String = "",
    val privateHost: String = "",
    /** Derived at runtime, never serialized; always "" after decoding. */
    @Transient
    val route: String = "",
    val sshUser: String = "root",
    val sshPort: Int = 22,
    val keyPath: String? = null,
    val foundKey: String? = null,
    val sshAlias: String? = null,
    val unlock: Unlock? = null,
    val provider: Provider = Provider(),
    val links: List<PanelLink> = emptyList(),
    val webUrl: String? = null,
    val defaultWay: String? = null,
    val quickCommands: List<QuickCommand> = emptyList(),
    val runsZalvoTix: Boolean? = null,
    val readOnlyKey: Boolean = false,
    val libreAccess: Boolean = false,
    val apps: List<String>? = null,
    val keyFp: String? = null,
    val unlockKeyFp: String? = null,
    val unlockKeyVerified: Boolean = false,
    val paired: Paired? = null,
    val madeHere: List<String> = emptyList(),
    val hostKeys: List<String> = emptyList(),
    val vaultCopies: List<String> = emptyList(),
    /** Singular counterpart of [vaultCopies]. */
    val vaultCopy: String? = null,
    val webPins: Map<String, String> = emptyMap(),
    val sshNames: List<SshName> = emptyList(),
    /** Wake-on-LAN target MAC address. */
    val wakeMac: String? = null,
    val backupId: String? = null,
    // The keyring flags are only written when true, since false is their default.
    val keyringKept: Boolean = false,
    val keyringAt: String? = null,
    val keyringChecked: Boolean = false,
    /** Set once a pairing snapshot has confirmed the record. */
    val verified: Boolean = false,
)
