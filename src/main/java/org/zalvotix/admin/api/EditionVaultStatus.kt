/*
 * Turns a vault state, or a finer reason, into the state, reason, message and action label that a
 * screen shows. The companion's of() first settles on a reason and then derives the state from
 * that reason, so a reason the caller passes wins over a state that disagrees with it. Each
 * message that names the app uses the brand string the caller passes.
 */
package org.zalvotix.admin.api

/**
 * The vault state plus the human copy a screen shows: what's wrong and what
 * the user should do. [message] is shown as is; [action] is the label for the
 * single thing to click, or null when there's no action to offer (ready).
 */
class EditionVaultStatus(
    val state: EditionVault,
    val reason: EditionVaultReason,
    val message: String,
    val action: String?,
) {
    companion object {
        /**
         * Build the presented status. [brand] is the app's name used in the
         * messages. When [reason] is null it is derived from [state]; otherwise
         * the returned state is derived from [reason].
         */
        fun of(
            state: EditionVault,
            brand: String,
            reason: EditionVaultReason? = null,
        ): EditionVaultStatus {
            // With no reason given, each state maps to the reason of the same name, so only READY,
            // NOT_INSTALLED, NOT_ALLOWED or LOCKED can come from this branch; the finer reasons
            // come only from the caller.
            val resolvedReason = reason ?: when (state) {
                EditionVault.READY -> EditionVaultReason.READY
                EditionVault.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
                EditionVault.NOT_ALLOWED -> EditionVaultReason.NOT_ALLOWED
                EditionVault.LOCKED -> EditionVaultReason.LOCKED
            }
            // The state is worked out again from the reason, so of(READY, "X",
            // EditionVaultReason.LOCKED) returns state LOCKED, not READY; state and reason
            // therefore always agree.
            val resolvedState = when (resolvedReason) {
                EditionVaultReason.READY -> EditionVault.READY
                EditionVaultReason.NOT_INSTALLED -> EditionVault.NOT_INSTALLED
                // Every permission-related reason collapses to NOT_ALLOWED, so code that checks
                // only state treats a declined or refused connection the same as one not yet
                // granted.
                EditionVaultReason.NOT_ALLOWED,
                EditionVaultReason.WAITING_FOR_ALLOW,
                EditionVaultReason.DECLINED,
                EditionVaultReason.REFUSED,
                -> EditionVault.NOT_ALLOWED
                // Locked, not set up and not running all mean the vault can't be used yet, so all
                // three report LOCKED.
                EditionVaultReason.LOCKED,
                EditionVaultReason.NOT_SET_UP,
                EditionVaultReason.NOT_RUNNING,
                -> EditionVault.LOCKED
            }
            // These when blocks have no else branch, so adding an EditionVaultReason value won't
            // compile until it gets a state and a message here.
            return when (resolvedReason) {
                // READY is the only reason whose action is null, since there is nothing left for
                // the user to do.
                EditionVaultReason.READY -> EditionVaultStatus(resolvedState, resolvedReason, "LibreVault is connected.", null)
                EditionVaultReason.NOT_INSTALLED -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "LibreVault isn't installed on this device.",
                    "Install LibreVault",
                )
                EditionVaultReason.NOT_ALLOWED -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "$brand isn't allowed to use LibreVault yet.",
                    "Connect LibreVault",
                )
                EditionVaultReason.WAITING_FOR_ALLOW -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "Waiting for you to allow $brand in LibreVault — open LibreVault.",
                    "Open LibreVault",
                )
                EditionVaultReason.DECLINED -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "You chose Not now in LibreVault. $brand can ask again.",
                    "Connect LibreVault",
                )
                EditionVaultReason.REFUSED -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "LibreVault doesn't recognise this copy of $brand. In LibreVault's " +
                        "Settings, remove $brand under Apps allowed to use LibreVault, then " +
                        "connect again.",
                    "Open LibreVault",
                )
                EditionVaultReason.LOCKED -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "LibreVault is locked. Unlock it to carry on.",
                    "Unlock LibreVault",
                )
                EditionVaultReason.NOT_SET_UP -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "LibreVault has no vault yet. Open it to set it up.",
                    "Open LibreVault",
                )
                EditionVaultReason.NOT_RUNNING -> EditionVaultStatus(
                    resolvedState,
                    resolvedReason,
                    "LibreVault isn't running. Open it to carry on.",
                    "Open LibreVault",
                )
            }
        }
    }
}
