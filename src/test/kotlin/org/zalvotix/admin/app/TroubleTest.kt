/*
 * Builds a controller over a fake network and a LibreVault transport that always answers, then
 * checks three trouble paths. Wake-on-LAN packets and their targets are recorded, TCP probes are
 * recorded and answered, and a disk password read through LibreVault is checked against
 * savedUnlock.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Net
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.VaultTransport
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** A server in trouble: the wake-up call, the internet check of the get-back-in look, a kept disk password. */
class TroubleTest {
    /**
     * Each wake call appends its packet and broadcast targets here.
     */
    private val wakes = mutableListOf<Pair<ByteArray, List<String>>>()
    /**
     * Every TCP probe is recorded, whether it answers or not.
     */
    private val probed = mutableListOf<Pair<String, Int>>()
    private val net = object : Net {
        override fun tcpOpen(host: String, port: Int, timeoutMs: Int) = (host to port).also { probed += it } == ("127.0.0.1" to 8443)
        override fun wake(packet: ByteArray, targets: List<String>, port: Int) = true.also { wakes += packet to targets }
    }
    /**
     * Each method gets an unlocked, ready reply, and only the "disk" method carries a secret.
     */
    private val vault = object : VaultTransport {
        override fun present() = true
        override fun openUnlock(why: String) = false
        override fun ask(method: String, request: VaultRequest) =
            VaultReply(ok = true, hasVault = true, unlocked = true, ready = true, secret = if (method == "disk") "pw" else null)
    }
    /**
     * Server secrets go through LibreVaultSecrets over the fake vault, so disk passwords come from
     * that transport.
     */
    private val c = Controller(Platform(
        crypto = JvmCrypto, http = DemoHttp, net = net, secrets = DemoSecrets(),
        storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
        files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
        io = InPlace(), local = DemoLocal, notifier = DemoNotifier,
        serverSecrets = LibreVaultSecrets(vault, System::currentTimeMillis),
    ))

    @Test
    fun `wake sends the magic packet for the server's card address`() {
        // The MAC is written with dashes here; the next assertion compares against the colon form.
        c.wake(Server("w", "Box", host = "192.168.1.20", wakeMac = "aa-bb-cc-dd-ee-ff"))
        val (packet, targets) = wakes.single()
        assertArrayEquals(Wake.packet(Wake.parse("aa:bb:cc:dd:ee:ff")!!), packet)
        assertEquals(listOf("255.255.255.255", "192.168.1.255"), targets)
    }

    @Test
    fun `the internet check asks only where the setting points`() {
        c.updateSettings(c.settings.copy(internetCheck = listOf("127.0.0.1:8443")))
        assertEquals(true, LookFacts(Server("x", "X"), c.backIn).facts().internet)
        assertEquals(listOf("127.0.0.1" to 8443), probed)
    }

    @Test
    fun `a disk password LibreVault hands over counts as kept`() {
        // The returned value is ignored; the read through LibreVault happens before savedUnlock is
        // asked.
        c.p.serverSecrets.get(SecretKind.DISK_PASSWORD, "srv")
        assertTrue(c.savedUnlock(Server("srv", "S")))
    }
}
