/*
 * Checks that revoking a device keeps it enrolled when the search of the server's other accounts
 * can't finish. The fake SSH answers revoke-device with JSON whose `dry_run` and `removed` flags
 * follow whether `--yes` is in the script. Preview therefore sees a dry run and apply sees a
 * removal. The `getent passwd` lookup times out with exit 255, and any other script fails with
 * exit 1.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** A revoked device leaves the enrolled list only once no server may still hold its key. */
class RevokeHubTest {
    /**
     * The device's public key; its trailing comment matches the device id used below.
     */
    private val key = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIOMqqnkVzrm0SdG6UOoqKLsabgH5C9okWi0dh2l9GKJl old-laptop"
    // revoke-device removes the key; the look through the other accounts' files gets no answer.
    private val ssh = object : SshAccess by DemoSsh {
        override fun run(call: SshCall): RunResult {
            val s = call.stdin.orEmpty()
            // The key removal itself succeeds, so only the timed-out account lookup can keep the
            // device enrolled.
            return when {
                "revoke-device" in s -> RunResult(0, """{"schema":"zalvotix.revoke-device/1","dry_run":${"--yes" !in s},""" +
                    """"ok":true,"ssh_key":{"found":true,"action":"remove","removed":${"--yes" in s}}}""", "")
                "getent passwd" in s -> RunResult(255, "", "", timedOut = true)
                else -> RunResult(1, "", "")
            }
        }
    }
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, ssh = ssh,
    )).also { DemoData.seed(it) }

    @Test
    fun `a device whose key could not be looked for in the other accounts stays enrolled`() {
        val s = c.servers.first { c.hasSsh(it) }
        // The device is enrolled on the chosen server only.
        val d = EnrolledDevice("old-laptop", "Old laptop", "linux", sshPublic = key, servers = listOf(s.id))
        c.updateSettings(c.settings.copy(enrolled = listOf(d)))
        // The device is set on the revoke hub before preview and apply run.
        c.revoke.device = d
        // Preview runs first and then apply, the same order a user takes.
        runBlocking { c.revoke.preview(); c.revoke.apply() }
        // The key was removed, but because the lookup timed out the device stays in the enrolled
        // list.
        assertEquals(listOf("old-laptop"), c.settings.enrolled.map { it.id })
    }
}
