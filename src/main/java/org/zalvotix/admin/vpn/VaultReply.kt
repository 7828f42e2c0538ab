/*
 * Decodes a vault reply and turns its error text into flags that callers check instead of
 * comparing strings.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply carrying only ok and error still decodes.
 */
@Serializable
data class VaultReply(
    val ok: Boolean = false,
    /** not-allowed | ask | unknown | There is no … | locked | no-vault | not-ready */
    val error: String? = null,
    val hasVault: Boolean = false,
    val unlocked: Boolean = false,
    val ready: Boolean? = null,
    val version: String? = null,
    val servers: List<VaultServer> = emptyList(),
    val secret: String? = null,
    val saved: Boolean = false,
    val waiting: String? = null,
    val held: List<String> = emptyList(),
    val logins: List<VaultWebLogin> = emptyList(),
    val code: String? = null,
    val codeSeconds: Int = 0,
    val allowToken: String? = null,
    val allowState: String? = null,
    val rev: String? = null,
    val changes: List<VaultChange> = emptyList(),
    val v: Int = 1,
) {
    /**
     * When ok is true, each flag below is false whatever error holds.
     */
    val notAllowed: Boolean get() = !ok && error == "not-allowed"
    val needsApproval: Boolean get() = !ok && error == "ask"
    val notReady: Boolean get() = !ok && error == "not-ready"
    /**
     * Counts both the exact code unknown and any message starting with There is no; a null error
     * gives false.
     */
    val saysNone: Boolean get() = !ok && (error == "unknown" || error?.startsWith("There is no ") == true)
    /**
     * Treats a locked vault and a missing vault alike, as needing unlock.
     */
    val needsUnlock: Boolean get() = !ok && (error == "locked" || error == "no-vault")
}
