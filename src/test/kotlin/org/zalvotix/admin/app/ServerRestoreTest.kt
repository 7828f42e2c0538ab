/*
 * Runs ServerRestoreHub against a fake SSH that answers by subcommand. The move status is idle,
 * there is one snapshot run with two apps, the verify answer can be changed by the test, the DNS
 * plan is empty, and anything else is plain ok. Exit codes are always 0, so a stage fails only
 * through the JSON it receives. A new ServerRestoreHub built on the same controller reads its
 * state back from restores.json, which is how the tests check what was kept.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshCall

/** G17: a restore runs its stages on the target, keeps a failing stage and its reason in restores.json, and goes on from it. */
class ServerRestoreTest {
    /**
     * The first verify answer lists one problem, so the check stage fails. The first test later
     * swaps in a clean answer.
     */
    private var verify = """{"ok":true,"problems":[{"text":"nextcloud does not answer"}]}"""
    private val ssh = object : SshAccess by DemoSsh {
        override fun run(call: SshCall): RunResult {
            val s = call.stdin.orEmpty()
            val out = when {
                "move status" in s -> """{"ok":true,"phase":"idle"}"""
                "backupserver snapshots" in s -> """{"state":"ok","runs":[{"run":"r1","time":"2026-12-01T03:00","items":[{"kind":"app","name":"nextcloud"},{"kind":"app","name":"gitea"}]}]}"""
                "move verify" in s -> verify
                "move dns-plan" in s -> """{"ok":true,"records":[]}"""
                else -> """{"ok":true}"""
            }
            return RunResult(0, out, "")
        }
    }
    private val cache = MemoryCache()
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, cache = cache, ssh = ssh,
    )).also { DemoData.seed(it) }

    @Test
    fun `a restore goes through its stages, keeps the failing one and goes on from it after a restart`() {
        // The first two servers that can be reached over SSH serve as the lost server and the
        // target.
        val (lost, b) = c.servers.filter { c.hasSsh(it) }.take(2)
        val hub = c.serverRestore
        hub.pickLost(lost)
        hub.target = MoveTarget.Existing(b.id)
        // A hub built afresh already sees the target, so the pick is stored before `start` runs.
        assertEquals(b.id, ServerRestoreHub(c).of(lost.id)?.bId) // the pick is kept
        // Null means `start` raised no objection and ran the stages.
        assertNull(hub.start())
        val rs = hub.of(lost.id)!!
        // The stage reached and the stage that failed are kept apart: `stage` is at SWITCH while
        // `failStep` records CHECK.
        assertEquals(RestoreStage.SWITCH.n, rs.stage)
        assertEquals(RestoreStage.CHECK.n, rs.failStep)
        assertEquals("nextcloud does not answer", rs.failText)
        assertEquals(2, rs.appsDone)
        // The target server has taken over the lost server's name.
        assertEquals(lost.name, c.servers.first { it.id == b.id }.name)

        // This hub reads the saved restore, which must equal the one held in memory.
        val again = ServerRestoreHub(c) // read back from restores.json, as after a restart
        assertEquals(rs, again.of(lost.id))
        verify = """{"ok":true}"""
        // After `open`, the restore carries on from the stored failure, now that verify answers
        // with no problems.
        again.open(lost)
        assertNull(again.start())
        val done = again.of(lost.id)!!
        assertEquals("done" to RestoreStage.CHECK.n, done.state to done.stage)
        // A finished restore clears its failing stage to 0 and its reason to an empty string.
        assertEquals(0 to "", done.failStep to done.failText)
    }

    @Test
    fun `a stopped restore can be dropped, and another started`() {
        // A third SSH server is needed to try a second restore.
        val (lost, b, other) = c.servers.filter { c.hasSsh(it) }.take(3)
        val hub = c.serverRestore
        hub.pickLost(lost)
        hub.target = MoveTarget.Existing(b.id)
        assertNull(hub.start())
        hub.pickLost(other)
        // Only one restore may be under way, so picking another lost server is refused with a
        // message.
        assertEquals("Another restore is under way. Finish or cancel it first.", hub.message)
        // Dropping the restore by its own id also removes it from storage, as the fresh hub shows.
        hub.drop(hub.of(lost.id)!!.id)
        assertNull(ServerRestoreHub(c).of(lost.id))
        hub.pickLost(other)
        // Once the old restore is dropped, the pick is accepted and the message is cleared.
        assertEquals(other.id to "", hub.lostId to hub.message)
    }
}
