/*
 * Checks the restart flow against a fake SSH and a fake network. The fake SSH records every
 * command and reports a running backup whenever the script it is sent contains `pgrep`. The fake
 * network finds the port open every time. `confirmRestart` runs the busy check and stops at BUSY
 * without rebooting. `restartAnyway` sends the reboot alone, and because the server still answers
 * afterwards, the panel ends at FAILED.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.Net
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** A restart of a busy server stops at BUSY with what it would interrupt; Restart anyway sends the reboot unasked. */
class RestartFlowTest {
    private val sent = ArrayList<String>()
    private val ssh = object : SshAccess by DemoSsh {
        override fun run(call: SshCall): RunResult {
            // Records the command, not the script sent on stdin, so the last assertion compares
            // commands only.
            sent += call.command
            // Lines before the LIBREADMIN_BUSY_DONE marker carry the reasons; the panel keeps the
            // text after "busy: ". Any other script succeeds with no output.
            return if ("pgrep" in call.stdin.orEmpty()) RunResult(0, "busy: making a backup\nLIBREADMIN_BUSY_DONE\n", "")
            else RunResult(0, "", "")
        }
    }
    // The server keeps answering, so the forced restart ends in a failure the card shows.
    private val net = object : Net { override fun tcpOpen(host: String, port: Int, timeoutMs: Int) = true }
    /**
     * `restartGraceMs = 0` lets the check after the reboot run without waiting.
     */
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = net, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, cache = MemoryCache(), ssh = ssh,
    ), restartGraceMs = 0).also { DemoData.seed(it) }

    @Test
    fun `a busy server waits for a choice, and Restart anyway skips the check and shows how it ended`() {
        // Takes the first SSH server that has neither `unlock` nor `keyFp` set.
        val s = c.servers.first { c.hasSsh(it) && it.unlock == null && it.keyFp == null }
        c.confirmRestart(s)
        val panel = c.restartPanel!!
        assertEquals(RestartPhase.BUSY to listOf("making a backup"), panel.phase to panel.busy)
        // While the panel waits at BUSY, no reboot has been sent.
        assertFalse(sent.any { "reboot" in it })

        // Clears the record so the next assertion sees only what `restartAnyway` sends.
        sent.clear()
        c.restartAnyway(s)
        val again = c.restartPanel!!
        assertEquals(RestartPhase.FAILED, again.phase)
        assertTrue("still answering" in again.message, again.message)
        // Exactly one command goes out, the reboot, which shows the busy check is skipped.
        assertEquals(listOf(Commands.power("reboot")), sent)
    }
}
