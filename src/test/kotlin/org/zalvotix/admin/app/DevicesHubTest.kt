/*
 * Tests DevicesHub on a demo controller. Adding a device runs as an AddFlow whose rows report each
 * chosen server, and the device is kept only where a server took it. A duplicate name or an empty
 * server list fails at once. A device whose peers point at no known server shows as unlinked and
 * can be removed.
 */
package org.zalvotix.admin.app

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice

/** G37: VPN devices are kept only where a server took them, and leave once every server let them go. */
class DevicesHubTest {
    private val c = DemoPlatform.controller(JvmCrypto, Device())
    private val hub = c.devices
    /**
     * Its only peer names server "gone", which the demo controller does not hold, so the device
     * counts as unlinked.
     */
    private val phone = VpnDevice("d1", "anns-phone", "android", "pub",
        peers = listOf(DevicePeer("gone", "anns-phone", "", "spk", allowedIps = "")))

    /**
     * Polls every 20 ms until the flow says done or five seconds pass, and returns the flow either
     * way.
     */
    private fun finished(f: AddFlow): AddFlow {
        val end = System.currentTimeMillis() + 5_000
        while (!f.done && System.currentTimeMillis() < end) Thread.sleep(20)
        return f
    }

    @Test
    fun `a device no chosen server can take is not kept, and its row says why`() {
        hub.add("Ann's Laptop", "linux", listOf("demo"))
        val f = finished(hub.flow!!)
        // The typed name is lowercased, the apostrophe dropped and the space turned into a dash.
        assertEquals("anns-laptop", f.name)
        assertEquals(RowState.SKIPPED, f.rows.single().state)
        assertEquals(f.rows.single().message, f.failed)
        assertTrue(f.failed.isNotBlank())
        assertTrue(hub.devices.isEmpty())
    }

    @Test
    fun `a name already held or no server picked stops the add at once`() {
        hub.save(listOf(phone))
        // The curly apostrophe and the ! are dropped too, so this name collides with the saved
        // anns-phone.
        hub.add("Ann’s Phone!", "android", listOf("demo"))
        assertEquals("You already have a device called anns-phone.", hub.flow!!.failed)
        hub.add("Other", "android", emptyList())
        assertEquals("Pick at least one server.", hub.flow!!.failed)
        // An early failure leaves the flow already marked done.
        assertTrue(hub.flow!!.done)
    }

    @Test
    fun `a device whose server is gone is unlinked, and removing it drops it from the settings`() {
        hub.save(listOf(phone))
        assertEquals(listOf(phone), hub.unlinked())
        assertTrue(hub.devicesOf(c.servers.first()).isEmpty())
        // remove reports through a callback, and the future waits up to five seconds for it.
        val done = CompletableFuture<DevicesHub.Revoke>()
        hub.remove(phone) { done.complete(it) }
        assertTrue(done.get(5, TimeUnit.SECONDS).failed.isEmpty())
        assertTrue(hub.devices.isEmpty())
    }
}
