/*
 * Runs the controller with a hand-driven clock and a captured log to check reconnect backoff and
 * address failover for paired servers. The fake HTTP client wraps DemoHttp. It refuses any URL
 * that starts with `down`, answers the capabilities path with a fixed admin role and server id,
 * and passes every other request through. Both tests judge behaviour only by counting or filtering
 * log lines.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoData
import org.zalvotix.admin.demo.DemoFiles
import org.zalvotix.admin.demo.DemoHttp
import org.zalvotix.admin.demo.DemoLauncher
import org.zalvotix.admin.demo.DemoLocal
import org.zalvotix.admin.demo.DemoNet
import org.zalvotix.admin.demo.DemoNotifier
import org.zalvotix.admin.demo.DemoSecrets
import org.zalvotix.admin.demo.DemoSshConfig
import org.zalvotix.admin.demo.DemoStorage
import org.zalvotix.admin.demo.InPlace
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.Platform

/** G-reach: a server that doesn't answer is probed again less and less often. */
class ReconnectTest {
    /**
     * The clock in milliseconds that Platform reads through `now`. It moves only when a test
     * advances it.
     */
    private var now = 0L
    /**
     * Every log line is kept and never cleared in the first test, so probe counts there add up
     * over time.
     */
    private val log = mutableListOf<String>()
    /** Addresses starting with this refuse connections. */
    private var down: String? = null
    private val http = object : Http by DemoHttp {
        // The server id in the capabilities answer equals the `serverId` of the paired record in
        // the second test, so a probe that reaches an address is accepted.
        override fun request(method: String, url: String, headers: Map<String, String>, body: String, timeoutMs: Int) =
            if (down != null && url.startsWith(down!!)) throw java.net.ConnectException("refused")
            else if (url.endsWith("/lp/app/v1/capabilities")) HttpResult(200, """{"role":"admin","server":{"id":"0123456789abcdef"}}""")
            else DemoHttp.request(method, url, headers, body, timeoutMs)
    }
    /**
     * `demo` is true only while seeding and is turned off afterwards, so the ticks and probes run
     * with demo off.
     */
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = http, net = DemoNet, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier, now = { now }, log = { log += it },
    )).also { it.demo = true; DemoData.seed(it); it.demo = false }

    @Test
    fun `an unanswering server is probed at once, then after a doubling wait, not every tick`() {
        val home = c.servers.first { it.id == "demo" }
        // Each simulated second moves the clock 1000 ms, marks the server UNREACHABLE again so an
        // earlier probe can't leave it online, then runs one tick. The count returned is the total
        // since the test began.
        fun probesAfter(seconds: Int): Int {
            repeat(seconds) { now += 1000; c.reach[home.id] = Reach.UNREACHABLE; c.reconnectTick() }
            return log.count { it.startsWith("check ${home.name} probe=") }
        }
        // The first tick, at t = 1 s, probes at once.
        assertEquals(1, probesAfter(1))
        // By t = 101 s no second probe has run, because it is due 120 s after the first, at t =
        // 121 s.
        assertEquals(1, probesAfter(100))
        // 60 s status interval: the second probe 120 s after the first, the third 240 s after that.
        assertEquals(2, probesAfter(30))
        // t = 360 s is one second short of the third probe.
        assertEquals(2, probesAfter(229))
        // t = 380 s is past 361 s, so the third probe has run.
        assertEquals(3, probesAfter(20))
    }

    @Test
    fun `a paired server whose remembered address stops answering is reached through its next one`() {
        // The addresses are tried in list order, so the first one is the remembered address.
        val s = c.servers.first { it.id == "demo" }.copy(paired = Paired(serverId = "0123456789abcdef",
            addresses = listOf("http://127.0.0.3:3673", "http://127.0.0.4:3673"), deviceId = "d1", role = "admin"))
        c.upsert(s)
        // Stores a device secret under the paired server id so that the probe has one for this
        // server.
        c.p.secrets.put("lpdevice:0123456789abcdef", "lpd_test")
        // With both addresses answering, the probe succeeds through the first.
        assertEquals(Reach.ONLINE, c.pair.probe(s))
        // From here on every request to the first address is refused with a ConnectException.
        down = "http://127.0.0.3"
        log.clear()
        assertEquals(Reach.ONLINE, c.pair.probe(s))
        // Each address line ends in "ms " followed by its outcome. The refused first address logs
        // "no answer" before the second logs "ok", which shows the fallback order.
        assertEquals(listOf("no answer", "ok"), log.filter { it.startsWith("check ${s.name} addr=") }.map { it.substringAfter("ms ") })
    }
}
