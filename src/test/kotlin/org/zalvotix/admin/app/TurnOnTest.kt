/*
 * Drives turnOn for a seeded demo server against a fake network that stays silent for three probes
 * and then opens the unlock port. Each probe records the server's busy verb, so the test can show
 * the verb first read Starting and later read Waiting to be unlocked, with the unlock panel opened
 * for the server.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoData
import org.zalvotix.admin.demo.DemoFiles
import org.zalvotix.admin.demo.DemoHttp
import org.zalvotix.admin.demo.DemoLauncher
import org.zalvotix.admin.demo.DemoLocal
import org.zalvotix.admin.demo.DemoNotifier
import org.zalvotix.admin.demo.DemoSecrets
import org.zalvotix.admin.demo.DemoSshConfig
import org.zalvotix.admin.demo.DemoStorage
import org.zalvotix.admin.demo.InPlace
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Net
import org.zalvotix.admin.platform.Platform

/** Turning a server on: a wake-up call, Starting while it boots, then its disk password asked for. */
class TurnOnTest {
    /**
     * Counts direct probes; it is reset after setup.
     */
    private var looks = 0
    /**
     * Holds the busy verb read at the moment of each direct probe.
     */
    private val seen = mutableListOf<String?>()
    private var woken = false
    /**
     * The net callbacks read the controller, so it is set after the net object is built.
     */
    private lateinit var c: Controller
    // Nothing answers for the first three looks; then the early-boot unlock port does.
    private val net = object : Net {
        // Plain TCP checks never succeed, so only direct probes can report the server.
        override fun tcpOpen(host: String, port: Int, timeoutMs: Int) = false
        override fun tcpOpenDirect(host: String, port: Int, timeoutMs: Int): Boolean {
            seen += c.busyVerb(c.servers.first { it.id == "demo" })
            // The result turns true only from the fourth probe on, and only for port 2222.
            return ++looks > 3 && port == 2222
        }
        override fun wake(packet: ByteArray, targets: List<String>, port: Int): Boolean { woken = true; return true }
    }

    @Test
    fun `a woken server shows Starting until it waits for its disk password, which is then asked for`() {
        // DemoData.seed runs while demo is true; the rest of the test runs with demo set back to
        // false.
        c = Controller(Platform(
            crypto = JvmCrypto, http = DemoHttp, net = net, secrets = DemoSecrets(),
            storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
            files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
        )).also { it.demo = true; DemoData.seed(it); it.demo = false }
        // Gives the demo server a wake address and an unlock host so turnOn has a way to wake and
        // unlock it.
        val s = c.servers.first { it.id == "demo" }.copy(wakeMac = "52:54:00:28:0a:16", unlock = Unlock(host = "10.99.0.5"))
        c.upsert(s)
        c.reach.remove(s.id)
        // Clears anything setup recorded, so the first entry in seen comes from turnOn.
        seen.clear(); looks = 0
        // The !! requires turnOnWay to offer a way for this server when given null.
        c.turnOn(s, c.turnOnWay(s, null)!!, null)
        assertTrue(woken)
        assertEquals("Starting", seen.first())
        assertEquals("Waiting to be unlocked", c.busyVerb(s))
        // The unlock panel ends up open for this server's id.
        assertEquals(s.id, c.unlockPanel?.serverId)
    }
}
