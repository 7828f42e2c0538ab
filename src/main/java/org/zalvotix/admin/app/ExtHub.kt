package org.zalvotix.admin.app

import org.zalvotix.admin.api.EditionVault
import org.zalvotix.admin.api.EditionVaultReason
import org.zalvotix.admin.api.EditionVaultStatus
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

/** Maps what the vault reports to the edition's vault status. */
fun vaultStatusOf(
    v: LibreVaultSecrets,
    brand: String,
): EditionVaultStatus {
    val reason =
        when (v.status) {
            SecretsStatus.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
            SecretsStatus.AVAILABLE -> EditionVaultReason.READY
            else ->
                when {
                    v.allowState == AllowState.REFUSED -> EditionVaultReason.REFUSED
                    v.allowState == AllowState.WAITING -> EditionVaultReason.WAITING_FOR_ALLOW
                    v.allowState == AllowState.DECLINED -> EditionVaultReason.DECLINED
                    v.notAllowed -> EditionVaultReason.NOT_ALLOWED
                    v.notRunning -> EditionVaultReason.NOT_RUNNING
                    // Only an explicit false means not set up; null falls through to LOCKED.
                    v.vaultSetUp == false -> EditionVaultReason.NOT_SET_UP
                    else -> EditionVaultReason.LOCKED
                }
        }
    // Only the reason varies here; the vault value passed is fixed.
    return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brand, reason)
}
