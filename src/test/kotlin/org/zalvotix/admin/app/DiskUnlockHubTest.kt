/*
 * Checks that a disk password is tested on the server before it is kept. The fake SSH layer
 * answers a secret-bearing run with a pass line naming a device when the secret is one phrase, and
 * with a fail line for anything else. A controller built from demo parts and seeded with demo data
 * supplies a server with SSH. The tests call checkKind, saveUnchecked and savedUnlock in that
 * order, then the Disk unlock install step's "save" choice, then the port parser.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.UnlockSavedStep
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.MemoryServerSecrets
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** "Save it": the disk password is checked on the server, and only a right one is kept. */
class DiskUnlockHubTest {
    /**
     * Every SshAccess member goes to DemoSsh except runSecret. Only the password check sees the
     * scripted answer. The exit code is 0 in both cases, so the verdict rests on the output line
     * alone.
     */
    private val ssh = object : SshAccess by DemoSsh {
        override fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit): RunResult =
            RunResult(0, if (String(secret) == "open sesame") "LP-PW-OK /dev/sda3\n" else "LP-PW-BAD\n", "")
    }
    /**
     * Seeding after construction fills the servers list that each test picks its SSH-capable
     * server from.
     */
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, cache = MemoryCache(), ssh = ssh,
        serverSecrets = MemoryServerSecrets(),
    )).also { DemoData.seed(it) }

    @Test
    fun `a wrong disk password is refused, a right one is checked and kept`() = runBlocking {
        val s = c.servers.first { c.hasSsh(it) }
        // The first element of checkKind's pair is the verdict; "guess" gets the fail line back
        // from the stub, so the expected verdict is WRONG.
        assertEquals(DiskUnlockHub.Check.WRONG, c.diskUnlock.checkKind(s, "guess").first)
        assertEquals(DiskUnlockHub.Check.OK, c.diskUnlock.checkKind(s, "open sesame").first)
        // Even after a successful check, savedUnlock is still false: checkKind only tests the
        // password and keeps nothing.
        assertFalse(c.savedUnlock(s))
        // saveUnchecked returns null when it succeeds, and afterwards savedUnlock reports the
        // password as kept.
        assertNull(c.diskUnlock.saveUnchecked(s, "open sesame"))
        assertTrue(c.savedUnlock(s))
    }

    @Test
    fun `the Disk unlock step's Check and save opens the password box`() = runBlocking {
        val s = c.servers.first { c.hasSsh(it) }
        val x = c.installer.ctxFor(s)
        // The step offers choices, and the one with id "save" is acted on. The expected result is
        // Ok together with diskUnlock.saving set to the server id: the step opens the password box
        // for that server instead of saving anything itself.
        assertTrue(UnlockSavedStep.act(x, UnlockSavedStep.explain(x).choices.first { it.id == "save" }) {} is ActResult.Ok)
        assertEquals(s.id, c.diskUnlock.saving)
    }

    @Test
    fun `the early-boot SSH port is read from quoted options that start with it`() {
        // The text is a marker line followed by an options line. The port 4748 comes from the "-p"
        // option that opens the quoted value, and the other flags after it are ignored.
        assertEquals(4748, c.diskUnlock.parseUnlockPort("LP-DROPBEAR\nDROPBEAR_OPTIONS=\"-p 4748 -s -j -k\"\n"))
    }
}
