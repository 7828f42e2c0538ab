/*
 * Checks that a failed cscli unblock is reported. The fake SSH fails any script containing the
 * decisions delete command with exit 1 and a stderr message, and answers everything else with
 * success. The test expects that message back from unblock and no success text in the result map.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.SudoState
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** Blocked addresses on a server without ZalvoTix, read and changed through cscli. */
class BlocksHubTest {
    private val ssh = object : SshAccess by DemoSsh {
        override fun run(call: SshCall): RunResult =
            if ("cscli decisions delete" in call.stdin.orEmpty()) RunResult(1, "", "Error: database is locked")
            else RunResult(0, "", "")
    }
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, ssh = ssh,
    )).also { DemoData.seed(it) }

    @Test
    fun `an unblock the server refuses is told as failed`() {
        val s = c.servers.first()
        // Root sudo and a running CrowdSec are set directly in the caps map for the first server.
        c.caps.caps[s.id] = Capabilities(sudo = SudoState.ROOT, crowdsec = true, crowdsecRunning = true)
        // The third argument is passed as false. The returned string must be the stderr of the
        // refused command.
        val err = runBlocking { c.blocks.unblock(s, "203.0.113.5", false) }
        assertEquals("Error: database is locked", err)
        assertNotEquals("Unblocked 203.0.113.5.", c.blocks.result[s.id])
    }
}
