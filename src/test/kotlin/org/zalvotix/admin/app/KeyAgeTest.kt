/*
 * Tests the SSH key age rules in sshRefresh and the VPN key refresh. dev builds an enrolled device
 * whose creation time and last SSH key change lie a given number of days before the controller's
 * clock, with 0 leaving the time unset. The VPN tests save a device with peers and keep its
 * private key or keys before the refresh or sync runs. The last test builds its own controller
 * whose network engine records the specs it is given.
 */
package org.zalvotix.admin.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.*
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.NetEngine
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.VpnDevice

class KeyAgeTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val r = c.sshRefresh
    /**
     * One day in milliseconds; dev multiplies its day counts by it.
     */
    private val day = 86_400_000L

    /**
     * made and changed are days back from c.p.now(). A count of 0 leaves the stored time at 0.
     */
    private fun dev(id: String, made: Long, changed: Long = 0) = EnrolledDevice(id, id, "linux",
        at = if (made > 0) c.p.now() - made * day else 0, sshChangedAt = if (changed > 0) c.p.now() - changed * day else 0)

    @Test
    fun `an ssh key is due past the chosen age, counted from its last change`() {
        // With no setting, the refresh age is 90 days.
        assertEquals(90, r.days())
        assertTrue(r.due(dev("a", 91)))
        // A device made 400 days ago but changed 89 days ago is not due: the age counts from the
        // last change.
        assertFalse(r.due(dev("b", 400, changed = 89)))
        // A device with no creation time is never due.
        assertFalse(r.due(dev("c", 0)))
        // Setting 30 makes a 31-day-old key due.
        c.updateSettings(c.settings.copy(keyRefreshDays = 30))
        assertTrue(r.due(dev("d", 31)))
        c.updateSettings(c.settings.copy(keyRefreshDays = 45))
        // After the setting is changed to 45, days() reads 90 again, so 45 is not taken as an age.
        assertEquals(90, r.days())
    }

    @Test
    fun `an automatic device replaces its key itself after a year, a manual one is shown as due`() {
        val young = dev("e", 200)
        // Automatic replacement is due only after a year, so 366 days qualifies and 200 does not.
        assertTrue(r.autoDue(dev("f", 366)))
        assertFalse(r.autoDue(young))
        // Seen at 200 days, while still in automatic mode, the key reads "6 months".
        assertEquals("Made 6 months ago, not refreshed since", r.status(young))
        r.setMode(young, StepMode.MANUAL)
        // Once the device is manual, the same key is shown as due.
        assertEquals("Due for a refresh", r.status(young))
        // A manual device is never auto-due, not even at 400 days.
        assertFalse(r.autoDue(young.copy(at = c.p.now() - 400 * day)))
    }

    @Test
    fun `a vpn key refresh is refused while a server knows this device only through the app`() {
        // The "mail" peer is marked via "app", which the expected message says blocks the refresh.
        val me = VpnDevice("me", "laptop", "linux", "pub", deviceId = c.enroll.deviceId(), peers = listOf(
            DevicePeer("shop", "laptop", "", "spk", allowedIps = ""),
            DevicePeer("mail", "laptop", "", "spk", allowedIps = "", via = "app")))
        c.devices.save(listOf(me))
        c.devices.keepPrivateKey(me, "priv")
        // The refresh returns the refusal text, and the expected text says nothing was changed.
        assertEquals("Some servers know this device only through the app and would keep the old key, so nothing was changed.",
            runBlocking { c.keyRefresh.refresh(me) })
    }

    @Test
    fun `a network whose server confirmed a key refresh still under way runs on the new key`() {
        // Holds the last list of network specs the engine was asked to apply.
        var applied = emptyList<NetSpec>()
        val engine = DemoNetEngine("linux")
        val c = Controller(Platform(
            crypto = JvmCrypto, http = DemoHttp, net = DemoNet, secrets = DemoSecrets(),
            storage = DemoStorage(DemoData.libraryJson()), sshConfig = DemoSshConfig, launcher = DemoLauncher(emptySet()),
            files = DemoFiles, legacy = object : LegacyKeys { override fun ovhConsoleKeys() = null },
            io = InPlace(), local = DemoLocal, notifier = DemoNotifier, ssh = DemoSsh,
            networks = object : NetEngine by engine {
                // The call goes through to the demo engine unchanged; only the specs are recorded.
                override fun apply(nets: List<NetSpec>, upstream: List<String>) = engine.apply(nets, upstream).also { applied = nets }
            },
        )).also { DemoData.seed(it) }
        val me = VpnDevice("me", "laptop", "linux", "pub", deviceId = c.enroll.deviceId(), peers = listOf(
            DevicePeer("shop", "laptop", "", "spk", allowedIps = "", newKey = true),
            DevicePeer("mail", "laptop", "", "spk", allowedIps = "")))
        c.devices.save(listOf(me))
        c.devices.keepPrivateKey(me, "old")
        // The old and the new private key are both kept. The sync uses the new key for the flagged
        // peer and the old one for the other.
        c.devices.keepNewKey(me, "new")
        runBlocking { c.networks.syncNow() }
        // Network ids are "srv-" plus the server id, so the map pairs each server with the key its
        // network runs on.
        assertEquals(mapOf("srv-shop" to "new", "srv-mail" to "old"), applied.associate { it.id to it.privateKey })
    }
}
