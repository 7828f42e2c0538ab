package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * One entry of the vault's change history, as answered to [VaultControl.M_CHANGES].
 */
@Serializable
data class VaultChange(
    /** A [VaultControl] `K_*` change token. */
    val kind: String,
    /** The time of the change, as the vault stored it. */
    val at: String,
    /** Who made the change: one of [VaultControl] `BY_*`. */
    val by: String,
    /** The machine that made it, where the vault names one; empty otherwise. */
    val who: String = "",
)
