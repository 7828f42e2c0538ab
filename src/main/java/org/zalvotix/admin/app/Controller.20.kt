/*
 * Holds a restart until two conditions hold: a managed key from LibreVault and a saved disk
 * password. Each check polls every restartPollMs until it passes, the panel closes, or
 * vaultPatienceMs runs out. It raises panel flags while waiting and lowers them on success or
 * timeout.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform

// This file is an excerpt of the class Controller. It shows the code that waits for the managed
// disk key and the disk password before a restart, and reports failure to the restart panel.
// Members used here that are declared elsewhere in the class:
//   fun openVaultUnlock()
//   fun fail(panel: RestartPanel, text: String)
//   private fun diskPasswordMissing(panel: RestartPanel, controller: Controller, server: Server): Boolean
class Controller(private val p: Platform) {
    private var restartPollMs = 3000L
    /**
     * With the 3000 ms poll, waited must exceed this value, so the timeout comes after 81 delays,
     * about 243 s.
     */
    private var vaultPatienceMs = 240_000L
    /**
     * Optional hook; when set, it is invoked right after openVaultUnlock.
     */
    private var bringToFront: (() -> Unit)? = null

    suspend fun managedKeyReady(s: Server, panel: RestartPanel): Boolean {
        // A server with no key fingerprint needs no managed key.
        if (s.keyFp == null) return true
        // Key checks and polls run on p.io rather than the caller's dispatcher.
        if (withContext(p.io) { checkManagedKey(s) }) return true

        // No key yet: ask LibreVault for it and show the vault as locked while waiting.
        panel.waitingKey = true
        panel.phase = RestartPhase.WAITING_VAULT
        panel.vaultLocked = true

        p.log("restart ${s.name}: waiting for LibreVault to hand over its key")
        openVaultUnlock(); bringToFront?.invoke()
        var waited = 0L
        while (true) {
            // A closed panel returns false without clearing waitingKey or vaultLocked.
            if (panel.closed) return false
            if (withContext(p.io) { pollManagedKey(s) }) break
            if (waited > vaultPatienceMs) {
                panel.waitingKey = false
                panel.vaultLocked = false
                fail(panel, "It didn't restart. LibreVault wasn't allowed to give ${Brand.name} the key for ${s.name}, so no login was tried. Nothing was changed.")
                return false
            }
            // waited counts only the delays, not the time spent in pollManagedKey, so the real
            // wait runs longer.
            kotlinx.coroutines.delay(restartPollMs); waited += restartPollMs
        }
        panel.waitingKey = false
        panel.vaultLocked = false
        panel.phase = RestartPhase.CHECKING
        return true
    }

    /**
     * Holds a reboot until this box has a disk password saved. Polls until the password is there,
     * the panel is closed, or [vaultPatienceMs] has passed, in which case the restart fails.
     */
    suspend fun diskPasswordReady(s: Server, panel: RestartPanel): Boolean {
        if (!diskPasswordMissing(panel, this, s)) return true

        panel.needsDiskPassword = true
        p.log("restart ${s.name}: its disk password isn't saved, asking before any reboot")
        var waited = 0L
        while (true) {
            // This check comes before the closed check, so a password saved just as the panel
            // closes still lets the restart go on.
            if (!diskPasswordMissing(panel, this, s)) break
            if (panel.closed) return false
            if (waited > vaultPatienceMs) {
                panel.needsDiskPassword = false
                fail(panel, "It didn't restart. ${s.name}'s disk password wasn't saved, so nothing was changed.")
                return false
            }
            kotlinx.coroutines.delay(restartPollMs); waited += restartPollMs
        }
        panel.needsDiskPassword = false
        return true
    }
}
