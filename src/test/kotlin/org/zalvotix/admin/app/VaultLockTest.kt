/*
 * Drives the controller's vault view through a LibreVaultSecrets whose transport can be made to
 * stop answering. The test calls refresh and vaultTick in turns and reads secretsRev, vaultBar and
 * vaultStartScreen. The first test covers a vault that had answered before going silent; the
 * second covers a vault that is silent from the start.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.VaultTransport
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** LibreVault locked: before it ever opened the start screen, after that the bar. */
class VaultLockTest {
    /**
     * When false, every ask returns null instead of a reply.
     */
    private var answers = true
    private val vault = object : VaultTransport {
        override fun present() = true
        override fun openUnlock(why: String) = false
        override fun ask(method: String, request: VaultRequest) =
            if (answers) VaultReply(ok = true, hasVault = true, unlocked = true, ready = true) else null
    }
    /**
     * Shared with the controller, so refresh here changes what the controller sees.
     */
    private val vs = LibreVaultSecrets(vault, System::currentTimeMillis)
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, serverSecrets = vs,
    )).apply { gating = true }

    @Test
    fun `a vault that stops answering after it opened redraws as the bar once the lock is firm`() {
        // At time 0 the vault still answers, so it has opened once.
        c.vaultTick(0)
        answers = false
        // First silent refresh and tick; the revision is read only after it.
        vs.refresh(); c.vaultTick(2_000)
        val rev = c.secretsRev
        // A second silent refresh and tick; the next assertion shows the revision grew between the
        // two ticks.
        vs.refresh(); c.vaultTick(4_000)
        assertTrue(c.secretsRev > rev)
        assertTrue(c.vaultBar)
        assertFalse(c.vaultStartScreen)
    }

    @Test
    fun `a vault locked from the start shows the start screen until it is skipped`() {
        answers = false
        // Two silent refreshes with status reads and no ticks are enough for the start screen.
        repeat(2) { vs.refresh(); vs.status }
        assertTrue(c.vaultStartScreen)
        // Skipping swaps the start screen for the bar.
        c.lockedStartSkipped = true
        assertFalse(c.vaultStartScreen)
        assertTrue(c.vaultBar)
    }
}
