package org.zalvotix.admin.app

/** One polling tick of the vault, with its default argument. */
internal suspend fun Controller.vaultTickJob() {
    // Called with no arguments, so vaultTick's default applies.
    vaultTick()
}
